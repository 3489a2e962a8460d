/*
 * Metadata listener for a live stream item. A successful load is handed to the owner's
 * showTrackInfo together with the item.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

final class Audio313811LiveStreamListener
  implements LiveStreamMetadataTask.Listener
{
  final Audio313811 owner;
  final AudioItem item;
  
  Audio313811LiveStreamListener(Audio313811 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    Audio313811.showTrackInfo(owner, item, metadata);
  }
  
  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 record the failing URL on the owner; any other code leaves lastBadHtml
    // unchanged.
    if ((code != -3) && (code != -1)) {
      return;
    }
    owner.lastBadHtml = url;
  }
}
