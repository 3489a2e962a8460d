package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio313812Closure18
  implements java.lang.Runnable
{
  final Audio313812 owner;
  final AudioItem item;
  
  Audio313812Closure18(Audio313812 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    
    Audio313812.access$5100(owner);
    Audio313812.access$5300(owner);
    
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    Audio313812.access$4900(owner);
    
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
