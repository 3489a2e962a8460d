package com.dalridex.ringtones.bonjovi.its.my.life.offline;

/**
 * A store of cached audio files, keyed by the uri they were downloaded from.
 */
public interface CacheLoader {

	/** Told when the state of a cached item changes. */
	interface Listener {
		void onStatusChanged(String fromUri, CacheItem.CacheState status);
	}

	CacheItem getItem(String fromUri);

	String getCacheDirPath();

	void setListener(Listener listener);

	void setProgress(String fromUri, int progress);

	void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status);

	void setStatus(String fromUri, CacheItem.CacheState status);

	void setFilePath(String fromUri, String filePath);

	void setDownloaded(String fromUri, boolean isDownloaded);

	boolean contains(String fromUri);

	boolean isSaved(String fromUri);

	CacheItem.CacheState getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getPartialPath(String fromUri);

	String createFilePath(String fromUri);
}
