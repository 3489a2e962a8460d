package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the playlist's folder (a uri with no
 * scheme), a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.FILE);

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public StreamType streamType;

	public AudioItem(String uri, String title, String description, StreamType streamType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.streamType = streamType;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when the track ships in the app's assets. */
	public boolean isAsset() {
		return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
	}

	/** True when the track lives on a server, so it can be downloaded. */
	public boolean isDownloadable() {
		return uri != null && uri.length() > 0 && !isAsset();
	}

	/** True when sharing the track should carry its link. */
	public boolean isLinkShared() {
		return isDownloadable();
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && equal(uri, other.uri) && equal(title, other.title)
				&& streamType == other.streamType;
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AudioItem && isSameAs((AudioItem) o);
	}

	@Override
	public int hashCode() {
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(streamType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					StreamType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
