/*
 * Tracks the download and playback state of audio files per source uri in an in-memory map,
 * implementing CacheLoader. Setters create an entry on first use through entry(), while getters
 * fall back to CacheItem.empty(), so reads never add keys. Of the setters, only setStatus notifies
 * the listener. The whole map round-trips through toJson and fromJson, which both the Parcelable
 * code and the cache loader and saver services rely on.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries by uri, kept in the app's cache folder. It travels to the
 * saver and from the loader as a Parcelable, and is stored as JSON.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private Listener listener;

	public AudioCacheMap() {
	}

	/**
	 * Returns the uri's entry, adding a fresh CacheItem with state NONE when there is none. Every
	 * setter goes through here, so setting any field makes contains() true for that uri.
	 */
	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// A missing uri reads as the shared empty item: not downloaded, state NONE and progress 0.
		// No entry is added.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		// Tracks are kept in an "audio" subfolder of the application's cache directory.
		return new File(AndromoApplication.getInstance().getCacheDir(), "audio").getPath();
	}

	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		entry(fromUri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
		// Progress is set before the status, so a listener told of the new status already sees the
		// new progress.
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(String fromUri, CacheItem.CacheState status) {
		entry(fromUri).state = status;
		// Only status changes reach the listener; changes to progress, path or the downloaded flag
		// are silent.
		if (listener != null)
			listener.onStatusChanged(fromUri, status);
	}

	@Override
	public void setFilePath(String fromUri, String filePath) {
		entry(fromUri).filePath = filePath;
	}

	@Override
	public void setDownloaded(String fromUri, boolean isDownloaded) {
		entry(fromUri).downloaded = isDownloaded;
	}

	@Override
	public boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isSaved(String fromUri) {
		return getItem(fromUri).downloaded;
	}

	@Override
	public CacheItem.CacheState getStatus(String fromUri) {
		return getItem(fromUri).state;
	}

	@Override
	public String getFilePath(String fromUri) {
		return getItem(fromUri).filePath;
	}

	@Override
	public String getPartialPath(String fromUri) {
		// The in-progress download sits beside the final file, under the same name with a .part
		// suffix.
		return getFilePath(fromUri) + ".part";
	}

	/** A file in the cache folder named by the digest of the uri. */
	@Override
	public String createFilePath(String fromUri) {
		try {
			// The MD5 digest, read as an unsigned BigInteger and formatted as 32 zero-padded hex
			// digits, gives each uri a fixed-length file name. The same uri always maps to the
			// same file.
			byte[] digest = MessageDigest.getInstance("MD5").digest(fromUri.getBytes("UTF-8"));
			return new File(getCacheDirPath(), String.format("%032x", new BigInteger(1, digest))).getPath();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			// MD5 and UTF-8 are both required on every Java platform, so this branch is treated as
			// impossible.
			throw new IllegalStateException(e);
		}
	}

	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			// Each uri becomes a key holding an object with the four fields. The state is stored
			// by enum name, so that fromJson can restore it with valueOf.
			json.put(e.getKey(), new JSONObject().put("downloaded", item.downloaded)
					.put("state", item.state.name()).put("filePath", item.filePath).put("progress", item.progress));
		}
		return json.toString();
	}

	public static AudioCacheMap fromJson(String text) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONObject json = new JSONObject(text);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String uri = keys.next();
			JSONObject o = json.getJSONObject(uri);
			CacheItem item = map.entry(uri);
			item.downloaded = o.getBoolean("downloaded");
			// valueOf throws IllegalArgumentException for a name that is not a CacheState.
			item.state = CacheItem.CacheState.valueOf(o.getString("state"));
			item.filePath = o.getString("filePath");
			item.progress = o.getInt("progress");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		try {
			// The map is parcelled as a single JSON string, and CREATOR rebuilds it through
			// fromJson. The listener is not carried across.
			out.writeString(toJson());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return fromJson(in.readString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
