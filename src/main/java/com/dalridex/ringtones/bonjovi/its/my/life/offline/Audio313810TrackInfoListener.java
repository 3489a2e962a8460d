/*
 * Callback that fills the owner's track-info fields from the item's title and description and the
 * received artist, album and year, then closes dialog 3 and opens dialog 2.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio313810TrackInfoListener implements TrackInfoCallback {

	Audio313810TrackInfoListener(Audio313810 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	final Audio313810 owner;

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio313810.clearTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo leaves artist, album and year as empty strings rather than null.
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio313810.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio313810.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
