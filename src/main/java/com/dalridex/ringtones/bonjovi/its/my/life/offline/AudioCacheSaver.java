/*
 * Writes the AudioCacheMap from the intent's AUDIO_CACHE extra to the named app-private file as
 * UTF-8 JSON, on the worker thread, replacing any earlier contents. It then broadcasts SAVED or
 * ERROR within this package, with FILENAME echoed back.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;

/**
 * Writes an AudioCacheMap to an app-private file and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	private static final String P = "com.dalridex.ringtones.bonjovi.its.my.life.offline.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(P + "extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra(P + "extra.AUDIO_CACHE");
		String result = "SAVED";
		try {
			OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(cache.toJson().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, from a missing extra to a write error, turns the reply into ERROR.
			result = "ERROR";
		}
		Intent done = new Intent(P + "AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.setPackage(getPackageName());
		done.putExtra(P + "extra.FILENAME", fileName);
		sendBroadcast(done);
	}
}
