package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio313810$17 implements TrackInfoCallback {

	Audio313810$17(Audio313810 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	final Audio313810 owner;

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio313810.access$5100(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio313810.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio313810.access$5300(owner);
		owner.showDialog(2);
	}
}
