/*
 * Receives looked-up track info for an item, then closes the progress dialog, clears the pending
 * item and fills the owner's metadata fields. Artist, album and year come from the info, while
 * title and description come from the item. It then opens the metadata dialog.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio320211TrackInfoListener implements TrackInfoCallback {
    final Audio320211 owner;
    final AudioItem item;

    Audio320211TrackInfoListener(Audio320211 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audio320211.DIALOG_METADATA_PROGRESS);
        Audio320211.clearTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year left empty.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio320211.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // The pending task is cleared only after all fields are set, just before the dialog opens.
        Audio320211.clearTrackInfoTask(owner);
        owner.showDialog(Audio320211.DIALOG_METADATA);
    }
}
