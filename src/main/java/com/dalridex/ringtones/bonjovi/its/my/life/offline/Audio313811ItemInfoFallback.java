/*
 * Runnable that opens the track info dialog (id 2) for an item using only the item's own title and
 * description. It first removes dialog 3 and clears the owner's pending track-info item and task.
 * It then blanks artist, album, year and shoutcast, resets the scroll and sets the showing flag
 * before the dialog opens.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio313811ItemInfoFallback implements Runnable
{
  final Audio313811 owner;
  final AudioItem item;
  
  Audio313811ItemInfoFallback(Audio313811 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    
    Audio313811.clearTrackInfoItem(owner);
    Audio313811.clearTrackInfoTask(owner);
    
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    Audio313811.resetTrackInfoScroll(owner);
    
    owner.showingTrackInfo = true;

    owner.showDialog(2);
  }
}
