package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file.
 */
public class TrackInfo {

	public String artist;
	public String album;
	public String year;

	/** Reads the tags the retriever holds, then releases it. */
	static TrackInfo read(MediaMetadataRetriever retriever) throws java.io.IOException {
		try {
			TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		} finally {
			retriever.release();
		}
	}
}
