package com.dalridex.ringtones.bonjovi.its.my.life.offline;

/**
 * Listener that receives the metadata loaded for an audio item; the result
 * of a failed or timed-out request is kept by the activity.
 */
final class Audio313810$16 implements LiveStreamMetadataTask.Listener {

	Audio313810$16(Audio313810 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	final Audio313810 owner;

	final AudioItem item;

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio313810.access$3100(owner, item, metadata);
	}

	@Override
	public final void onError(String result, int status) {
		if (status == -3
					|| status == -1) {
			owner.lastErrorHtml = result;
		}
	}
}
