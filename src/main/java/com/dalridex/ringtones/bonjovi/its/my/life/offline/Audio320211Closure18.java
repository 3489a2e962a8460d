package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio320211Closure18 implements Runnable {
    final Audio320211 owner;
    final AudioItem item;

    Audio320211Closure18(Audio320211 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio320211.access$5100(owner);
        Audio320211.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio320211.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
