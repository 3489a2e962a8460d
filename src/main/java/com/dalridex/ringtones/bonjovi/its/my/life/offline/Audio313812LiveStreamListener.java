/*
 * Metadata listener for a live stream item. A successful load is forwarded to the owner's
 * showTrackInfo together with the item.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio313812LiveStreamListener
  implements LiveStreamMetadataTask.Listener
{
  final Audio313812 owner;
  final AudioItem item;
  
  Audio313812LiveStreamListener(Audio313812 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    Audio313812.showTrackInfo(owner, item, metadata);
  }
  
  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 store the failing URL on the owner; other codes leave lastBadHtml as it
    // was.
    if ((code != -3) && (code != -1)) {
      return;
    }
    owner.lastBadHtml = url;
  }
}
