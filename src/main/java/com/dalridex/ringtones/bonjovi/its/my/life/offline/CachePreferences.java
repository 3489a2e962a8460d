package com.dalridex.ringtones.bonjovi.its.my.life.offline;

/**
 * The app's audio cache settings, from its bool resources.
 */
public class CachePreferences {

	/** Whether downloaded tracks are kept in the cache. */
	public static boolean isCacheEnabled() {
		return AndromoApplication.getInstance().getResources().getBoolean(R.bool.audio_cache_enabled);
	}

	/** Whether queued tracks are downloaded without being asked. */
	public static boolean isAutoDownloadEnabled() {
		return AndromoApplication.getInstance().getResources().getBoolean(R.bool.audio_cache_auto_download);
	}
}
