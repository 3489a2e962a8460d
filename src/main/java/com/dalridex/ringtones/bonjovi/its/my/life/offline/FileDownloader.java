/*
 * Runs HTTP downloads on the IntentService worker thread, so requests are handled one after
 * another in arrival order. A CANCEL intent skips the queue in onStartCommand and stores its uri
 * in the volatile cancelledUri field, which copy() checks between buffers of the running download.
 * Each outcome is broadcast within this package with FROM_URI, TO_PATH and AUTOPLAY echoed from
 * the request, so receivers can tell downloads apart.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The CANCEL
 * action stops the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

	private static final String P = "com.dalridex.ringtones.bonjovi.its.my.life.offline.";

	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (P + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			cancelledUri = intent.getStringExtra(P + "extra.FROM_URI");
			// Returning here keeps the cancel out of the work queue, so it takes effect at once
			// rather than waiting behind the download it targets.
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(P + "extra.FROM_URI");
		String toPath = intent.getStringExtra(P + "extra.TO_PATH");
		File file = new File(toPath);
		// An existing target counts as already downloaded unless OVERWRITE is set, and no
		// connection is made.
		if (file.exists() && !intent.getBooleanExtra(P + "extra.OVERWRITE", false)) {
			broadcast("DOWNLOADED", intent, null);
			return;
		}
		// Each new download clears any earlier cancel mark, so only a cancel arriving during this
		// download stops it.
		cancelledUri = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(P + "extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			try {
				// Integer division keeps the status class: 200 to 299 give 2, while a code such as
				// 404 gives 4 and fails.
				if (connection.getResponseCode() / 100 != 2)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
				String type = connection.getContentType();
				ArrayList<String> refused = intent.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
				// Only the media type is compared, trimmed and lower-cased, so "Audio/MPEG;
				// charset=x" is checked as "audio/mpeg". The refused entries must therefore be
				// lower-case to match.
				if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
					throw new IOException("Unacceptable content type " + type + " for " + fromUri);
				broadcast("DOWNLOADING", intent, null);
				if (!copy(connection.getInputStream(), file, fromUri)) {
					// A cancelled copy leaves a partial file, so it is deleted before CANCELLED is
					// sent.
					file.delete();
					broadcast("CANCELLED", intent, null);
					return;
				}
			} finally {
				connection.disconnect();
			}
			broadcast("DOWNLOADED", intent, null);
		} catch (IOException e) {
			// Any I/O failure, including the status and content-type checks thrown above, removes
			// the possibly partial file and reports ERROR with the exception message.
			file.delete();
			broadcast("ERROR", intent, e.getMessage());
		}
	}

	/** Copies the stream to the file; false when the download was cancelled. */
	private boolean copy(InputStream in, File file, String fromUri) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[16384];
			for (int n; (n = in.read(buffer)) != -1; ) {
				if (fromUri.equals(cancelledUri))
					return false;
				out.write(buffer, 0, n);
			}
			return true;
		} finally {
			out.close();
			in.close();
		}
	}

	private void broadcast(String what, Intent request, String errorMessage) {
		Intent intent = new Intent(P + "FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra(P + "extra.FROM_URI", request.getStringExtra(P + "extra.FROM_URI"));
		intent.putExtra(P + "extra.TO_PATH", request.getStringExtra(P + "extra.TO_PATH"));
		intent.putExtra(P + "extra.AUTOPLAY", request.getBooleanExtra(P + "extra.AUTOPLAY", false));
		if (errorMessage != null)
			intent.putExtra(P + "extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}
}
