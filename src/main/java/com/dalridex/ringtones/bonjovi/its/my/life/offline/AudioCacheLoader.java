/*
 * Loads an AudioCacheMap on the IntentService worker thread. onHandleIntent reads the named
 * app-private file as UTF-8 text, parses it with AudioCacheMap.fromJson and broadcasts the map to
 * receivers inside this package. Every reply carries the requested FILENAME back, so a receiver
 * can match it to its request.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads an AudioCacheMap from an app-private file and broadcasts LOADED with it;
 * a missing file loads as an empty map, an unreadable one broadcasts ERROR.
 */
public class AudioCacheLoader extends IntentService {

	private static final String P = "com.dalridex.ringtones.bonjovi.its.my.life.offline.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(P + "extra.FILENAME");
		Intent done = new Intent(P + "AudioCacheLoader.broadcast.LOADED");
		try {
			done.putExtra(P + "extra.AUDIO_CACHE", AudioCacheMap.fromJson(read(fileName)));
		} catch (FileNotFoundException e) {
			// A file that was never written counts as a first run, so LOADED is still sent,
			// carrying an empty map.
			done.putExtra(P + "extra.AUDIO_CACHE", new AudioCacheMap());
		} catch (Exception e) {
			e.printStackTrace();
			// Malformed JSON or a read error turns the same intent into ERROR, with no map extra.
			done.setAction(P + "AudioCacheLoader.broadcast.ERROR");
		}
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.setPackage(getPackageName());
		done.putExtra(P + "extra.FILENAME", fileName);
		sendBroadcast(done);
	}

	private String read(String fileName) throws java.io.IOException {
		InputStream in = openFileInput(fileName);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				bytes.write(buffer, 0, n);
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
