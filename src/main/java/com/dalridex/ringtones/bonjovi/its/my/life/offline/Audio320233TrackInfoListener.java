/*
 * Callback that fills the owner's track info fields when a TrackInfo lookup finishes, then shows
 * the track info dialog. Title and description come from the AudioItem, artist, album and year
 * from the TrackInfo, and shoutcast is blanked.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio320233TrackInfoListener implements TrackInfoCallback {
    final Audio320233 owner;
    final AudioItem item;

    Audio320233TrackInfoListener(Audio320233 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audio320233.PROGRESS_DIALOG_ID);
        Audio320233.clearTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;

        if (info != null) {
            // Values are copied as given, so a null field in info stays null here, unlike the
            // empty strings set when info itself is null.
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        // No track info: leave the fields empty
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio320233.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio320233.clearTrackInfoTask(owner);
        owner.showDialog(Audio320233.TRACK_INFO_DIALOG_ID);
    }
}
