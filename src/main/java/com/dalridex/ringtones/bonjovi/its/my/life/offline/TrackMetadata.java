/*
 * Strips HTML tags from a status page, splits the rest into seven comma fields and fills a new
 * instance. Pages that don't fit yield null, while empty() returns one shared blank instance.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

/**
 * What a SHOUTcast server's status page (/7.html) says of its stream:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class TrackMetadata {

	/**
	 * Shared by every empty() caller, so a change to its public fields would be seen by all of
	 * them.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int currentListeners;
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int totalListeners;
	public int bitrate;
	private String streamTitle = "";

	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** Parses the body of a status page; null when it is not one. */
	static TrackMetadata parse(String page) {
		String body = page.replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps commas in the song title inside the last field; "5,1,9,100,7,128,A,
		// B" gives the title "A, B".
		String[] fields = body.split(",", 7);
		if (fields.length < 7)
			return null;
		try {
			TrackMetadata metadata = new TrackMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.totalListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			metadata.streamTitle = fields[6].trim();
			return metadata;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getStreamTitle() {
		return streamTitle;
	}
}
