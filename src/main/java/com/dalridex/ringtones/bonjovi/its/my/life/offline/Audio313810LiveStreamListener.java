package com.dalridex.ringtones.bonjovi.its.my.life.offline;

/**
 * Listener that receives the metadata loaded for an audio item; the result
 * of a failed or timed-out request is kept by the activity.
 */
final class Audio313810LiveStreamListener implements LiveStreamMetadataTask.Listener {

	Audio313810LiveStreamListener(Audio313810 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	final Audio313810 owner;

	final AudioItem item;

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio313810.showTrackInfo(owner, item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the url; a later such error overwrites it, others are
		// ignored.
		if (code == -3
					|| code == -1) {
			owner.lastBadHtml = url;
		}
	}
}
