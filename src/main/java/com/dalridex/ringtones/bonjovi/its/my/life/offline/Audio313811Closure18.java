package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio313811Closure18 implements java.lang.Runnable
{
  final Audio313811 owner;
  final AudioItem item;
  
  Audio313811Closure18(Audio313811 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    
    Audio313811.access$5100(owner);
    Audio313811.access$5300(owner);
    
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    Audio313811.access$4900(owner);
    
    owner.showingTrackInfo = true;

    owner.showDialog(2);
  }
}
