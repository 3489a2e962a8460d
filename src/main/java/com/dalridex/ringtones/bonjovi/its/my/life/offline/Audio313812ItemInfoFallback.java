/*
 * Runnable that opens the track info dialog (id 2) for an item using only its title and
 * description. It first removes dialog 3 and clears the owner's pending track-info item and task.
 * It then blanks artist, album, year and shoutcast, resets the scroll and sets the showing flag
 * before the dialog opens.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio313812ItemInfoFallback
  implements Runnable
{
  final Audio313812 owner;
  final AudioItem item;
  
  Audio313812ItemInfoFallback(Audio313812 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    
    Audio313812.clearTrackInfoItem(owner);
    Audio313812.clearTrackInfoTask(owner);
    
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    Audio313812.resetTrackInfoScroll(owner);
    
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
