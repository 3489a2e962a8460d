package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page. A failure is told to
 * onError(url, code): -1 when the page can't be read, -3 when it is not a
 * status page, else the HTTP status. It always ends with onMetadataLoaded,
 * given the empty metadata on failure, unless cancelled.
 */
public class LiveStreamMetadataTask extends FetchTrackInfoTask<String, TrackMetadata> {

	public interface Listener {
		void onMetadataLoaded(TrackMetadata metadata);

		void onError(String url, int code);
	}

	private final Listener listener;

	public LiveStreamMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			// SHOUTcast serves the status page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					listener.onError(urls[0], connection.getResponseCode());
					return TrackMetadata.empty();
				}
				TrackMetadata metadata = TrackMetadata.parse(read(connection.getInputStream()));
				if (metadata == null)
					listener.onError(urls[0], -3);
				return metadata != null ? metadata : TrackMetadata.empty();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			listener.onError(urls[0], -1);
			return TrackMetadata.empty();
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; )
				bytes.write(buffer, 0, n);
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onMetadataLoaded(metadata);
	}
}
