/*
 * Reads the track, an optional asset folder and the sound type from extras under the P prefix,
 * then picks the target folder. The file is stored one of two ways, depending on the SDK level,
 * before the default URI is set. A result broadcast goes out whether the work succeeds or fails.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets an asset track as the default ringtone, notification or alarm sound:
 * copies it into the public folder of its sound type, adds it to the
 * MediaStore and makes it the default, then broadcasts RINGTONE_SET, or ERROR
 * on failure.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Prefix for both the extra keys and the result actions, so receivers listen for P +
	 * "RINGTONE_SET" or P + "ERROR".
	 */
	private static final String P = "com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
		String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
		// Without this extra, the sound is treated as a ringtone.
		int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = P + "RINGTONE_SET";
		try {
			// A null or empty folder leaves the asset path as item.uri; folder "sounds" with uri
			// "a.mp3" gives "sounds/a.mp3", and "a.mp3" then names the copy.
			String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
			String name = new File(path).getName();
			// Only TYPE_ALARM and TYPE_NOTIFICATION get their own folder; any other value,
			// combined flags included, falls to the ringtones folder.
			String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Guessed from the file extension; it is null when the extension is not known.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			InputStream in = getAssets().open(path);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The MediaStore writes the file into the public folder.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, getContentResolver().openOutputStream(uri));
			} else {
				File publicFolder = Environment.getExternalStoragePublicDirectory(dir);
				publicFolder.mkdirs();
				File file = new File(publicFolder, name);
				copy(in, new FileOutputStream(file));
				Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				// Drops any earlier MediaStore row for the same path, so repeated runs don't leave
				// duplicate entries for one file.
				getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(table, values);
			}
			// uri is the content URI of the row inserted in whichever branch ran.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			e.printStackTrace();
			result = P + "ERROR";
		}
		Intent done = new Intent(result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(done);
	}

	/**
	 * Copies in 16 KB chunks until read returns -1, then closes both streams, which this method
	 * takes ownership of.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[16384];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		} finally {
			out.close();
			in.close();
		}
	}
}
