package com.dalridex.ringtones.bonjovi.its.my.life.offline;

/**
 * The cache entry of one uri: where its file is, whether it is downloaded,
 * its state and its playback progress.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public String filePath = "";
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
