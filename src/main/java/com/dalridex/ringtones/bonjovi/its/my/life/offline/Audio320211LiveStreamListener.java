/*
 * Passes a live stream's status-page metadata to Audio320211.showTrackInfo for one item and, on a
 * read (-1) or parse (-3) failure, keeps the url in the owner's lastBadHtml.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio320211LiveStreamListener implements LiveStreamMetadataTask.Listener {
    final Audio320211 owner;
    final AudioItem item;

    Audio320211LiveStreamListener(Audio320211 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata track) {
        Audio320211.showTrackInfo(owner, item, track);
    }

    /**
     * Called from the task's background thread, not the UI thread.
     */
    @Override
    public final void onError(String url, int code) {
        if (code == -3  ||  code == -1) {
            owner.lastBadHtml = url;
        }
    }
}
