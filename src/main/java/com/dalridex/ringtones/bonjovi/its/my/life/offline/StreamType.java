package com.dalridex.ringtones.bonjovi.its.my.life.offline;

/**
 * The kind of a playlist entry, as named in the *_track_types arrays: a file
 * (asset or URL), a live radio stream, or an .m3u list of further tracks.
 */
public enum StreamType {
	FILE, LIVE, PLAYLIST;

	public boolean isLive() {
		return this == LIVE;
	}
}
