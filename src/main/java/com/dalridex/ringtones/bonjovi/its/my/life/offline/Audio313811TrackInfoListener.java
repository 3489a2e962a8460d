/*
 * Callback that fills the owner's track-info fields from a lookup result and the item, then opens
 * dialog 2 after removing dialog 3.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio313811TrackInfoListener
  implements TrackInfoCallback
{
  final Audio313811 owner;
  final AudioItem item;
  
  Audio313811TrackInfoListener(Audio313811 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Audio313811.clearTrackInfoItem(owner);
    
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // rather than left at earlier values.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    Audio313811.resetTrackInfoScroll(owner);
    
    owner.showingTrackInfo = true;

    // Here the pending task is cleared only after the fields are set, just before the dialog
    // opens, whereas the item is cleared at the start.
    Audio313811.clearTrackInfoTask(owner);
    owner.showDialog(2);
  }
}
