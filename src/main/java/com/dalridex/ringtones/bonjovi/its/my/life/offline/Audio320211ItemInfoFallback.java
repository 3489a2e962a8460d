/*
 * Closes the progress dialog, clears the owner's pending track-info item and task, and opens the
 * metadata dialog filled only from the item's own title and description.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio320211ItemInfoFallback implements Runnable {
    final Audio320211 owner;
    final AudioItem item;

    Audio320211ItemInfoFallback(Audio320211 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio320211.DIALOG_METADATA_PROGRESS);
        Audio320211.clearTrackInfoItem(owner);
        Audio320211.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // Artist, album, year and stream fields are blanked so values from an earlier track are
        // not shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio320211.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio320211.DIALOG_METADATA);
    }
}
