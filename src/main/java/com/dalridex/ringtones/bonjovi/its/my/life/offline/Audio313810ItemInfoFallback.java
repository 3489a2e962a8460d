/*
 * Runnable that fills the owner's track-info fields from the item alone, leaving artist, album,
 * year and shoutcast empty, then closes dialog 3 and opens dialog 2.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio313810ItemInfoFallback implements Runnable {

	Audio313810ItemInfoFallback(Audio313810 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	final Audio313810 owner;

	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio313810.clearTrackInfoItem(owner);
		Audio313810.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio313810.resetTrackInfoScroll(owner);
		// The flag is set before showDialog(2), so it already holds when that call runs.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
