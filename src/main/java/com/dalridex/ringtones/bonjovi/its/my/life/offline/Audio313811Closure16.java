package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio313811Closure16
  implements LiveStreamMetadataTask.Listener
{
  final Audio313811 owner;
  final AudioItem item;
  
  Audio313811Closure16(Audio313811 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    Audio313811.access$3100(owner, item, metadata);
  }
  
  @Override
  public final void onError(String message, int code) {
    if ((code != -3) && (code != -1)) {
      return;
    }
    owner.lastBadHtml = message;
  }
}
