/*
 * Runnable that shows the owner's track info dialog for an AudioItem using only its title and
 * description, with artist, album, year and shoutcast blanked. It first removes the progress
 * dialog, clears the owner's pending item and task, and resets the scroll position.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio320233ItemInfoFallback implements Runnable {
    final Audio320233 owner;
    final AudioItem item;

    Audio320233ItemInfoFallback(Audio320233 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio320233.PROGRESS_DIALOG_ID);
        Audio320233.clearTrackInfoItem(owner);
        Audio320233.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio320233.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio320233.TRACK_INFO_DIALOG_ID);
    }
}
