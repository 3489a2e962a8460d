package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio320211Closure16 implements LiveStreamMetadataTask.Listener {
    final Audio320211 owner;
    final AudioItem item;

    Audio320211Closure16(Audio320211 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata track) {
        Audio320211.access$3100(owner, item, track);
    }

    @Override
    public final void onError(String html, int error) {
        if (error == -3  ||  error == -1) {
            owner.lastBadHtml = html;
        }
    }
}
