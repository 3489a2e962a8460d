/*
 * Opens the first URL with a MediaMetadataRetriever off the UI flow, turns its tags into a
 * TrackInfo, and hands that to the callback in onPostExecute, or null after any exception.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on a server.
 */
public class RemoteMetadataTask extends FetchTrackInfoTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	public RemoteMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// Only urls[0] is read, and an empty header map goes with the request.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
