/*
 * Reads the embedded tags of a track stored as an asset in the background task and passes the
 * resulting TrackInfo, or null on any failure, to the callback from onPostExecute.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track.
 */
public class AssetMetadataTask extends FetchTrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;

	public AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// The descriptor may cover only a slice of a larger packed file, so the start offset
			// and length bound what the retriever reads.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return TrackInfo.read(retriever);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure reaches the callback as a null TrackInfo.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
