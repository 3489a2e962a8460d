package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio320233Closure16 implements LiveStreamMetadataTask.Listener {
    final Audio320233 owner;
    final AudioItem item;

    Audio320233Closure16(Audio320233 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        Audio320233.access$3100(owner, item, metadata);
    }

    @Override
    public final void onError(String pageUrl, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastErrorPage = pageUrl;
        }
    }
}
