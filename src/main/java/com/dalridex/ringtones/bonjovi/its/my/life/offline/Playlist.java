/*
 * Holds an ordered list of tracks with a current position, a shuffle order and repeat settings,
 * and moves through them for playback. In SHUFFLE mode, stepOf and positionAt translate between
 * list positions and steps in the order permutation, so previous and advance walk the shuffled
 * sequence while currentIndex stays a list position. PlaylistBuilder assembles the tracks from
 * resource arrays and expands .m3u entries. PlaylistLoader saves a playlist to an app-private JSON
 * file and rebuilds it from there.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a shuffle order and a repeat
 * mode. Indexes are list positions; -1 means no track.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	/** Why the playlist moves on: the user asked, or the track ended. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * This generator is shared by every playlist, so successive shuffles continue one random
	 * sequence until resetSequence replaces it.
	 */
	private static Random sequence = new Random();

	public String id;
	public String title;
	/** The asset folder of the tracks: the playlist's id. */
	public String folder;
	public String ownerClassName;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/** When the tracks were built from the resources (epoch ms). */
	public long timestamp;

	private final List<AudioItem> items;
	/** The shuffled play order, a permutation of the list positions. */
	private List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;

	/**
	 * Starts with the identity play order 0 to size-1, no current track, and the folder set to the
	 * id. The given list is held, not copied.
	 */
	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.folder = id;
		this.items = items;
		for (int i = 0; i < items.size(); i++)
			order.add(i);
	}

	/** Starts a new random sequence for the shuffles that follow. */
	public static void resetSequence() {
		sequence = new Random();
	}

	/** True when one of the track types is a PLAYLIST to expand at run time. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		for (String type : res.getStringArray(typesResId)) {
			// Stops at the first PLAYLIST entry. A type name that is not a StreamType makes
			// valueOf throw IllegalArgumentException.
			if (StreamType.valueOf(type) == StreamType.PLAYLIST)
				return true;
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first match in list order, not play order, or -1 when no track has the
			// uri.
			if (items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An index out of range, such as 5 in a 3-track list, clears the current track to -1
		// instead of throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check keeps "no current track" from matching a query for -1.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** A new random play order. */
	public void shuffle() {
		// Only the play order changes; list positions and currentIndex are untouched, so the
		// current track stays current.
		Collections.shuffle(order, sequence);
	}

	/** Steps to the track before the current one in play order, wrapping. */
	public void previous() {
		if (items.isEmpty())
			return;
		// Example, 4 sequential tracks: from position 0 the step is 0, so it wraps to step 3, the
		// last track. With no current track (-1) it also lands on the last step. In SHUFFLE mode,
		// positionAt turns that step back into a list position.
		int step = stepOf(currentIndex);
		currentIndex = positionAt(step <= 0 ? items.size() - 1 : step - 1);
	}

	/**
	 * Steps to the next track in play order. A completed track repeats with
	 * ONE_TRACK, and the end wraps unless a completed track ends the list with OFF.
	 * Returns false when there is no track to go on with.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		// One-track repeat keeps currentIndex unchanged only after the track completes by itself;
		// a manual skip still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		// With no current track, stepOf gives -1 (in SHUFFLE, order.indexOf(-1) is also -1), so
		// playback starts at step 0.
		int step = stepOf(currentIndex) + 1;
		if (step >= items.size()) {
			// Only a track ending by itself with repeat OFF stops at the end, leaving currentIndex
			// on the last track. A manual skip, or ALL_TRACKS, wraps to step 0.
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF)
				return false;
			step = 0;
		}
		currentIndex = positionAt(step);
		return true;
	}

	private int stepOf(int position) {
		// order.indexOf scans the permutation, so each step takes time linear in the playlist
		// size.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(position) : position;
	}

	private int positionAt(int step) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(step) : step;
	}

	public boolean isSamePlaylist(Playlist other) {
		// Identity is by id alone, so a playlist with a null id never matches.
		return other != null && id != null && id.equals(other.id);
	}

	/** Same playlist, tracks and current track. */
	public boolean isEqualTo(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Playlist))
			return false;
		Playlist other = (Playlist) o;
		// The shuffle order and the modes are not compared.
		return isSamePlaylist(other) && items.equals(other.items) && currentIndex == other.currentIndex;
	}

	/** Same tracks in the same play order. */
	public boolean hasSameTracks(Playlist other) {
		// The stored order is compared even in SEQUENTIAL mode, where stepping does not use it.
		return other != null && items.equals(other.items) && order.equals(other.order);
	}

	/**
	 * Builds a Playlist from the track arrays of a screen, replacing each
	 * PLAYLIST entry with the tracks of the .m3u list it names.
	 */
	public static class PlaylistBuilder {

		/**
		 * PENDING until tracks are first added. FAILED and CANCELLED make build return null. After
		 * any state other than RUNNING, addTracks adds nothing.
		 */
		private enum BuildState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public String id;
		public String title;
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * The field is volatile so that a cancel() from another thread is seen by the loops, which
		 * stop before the next track or .m3u line.
		 */
		private volatile BuildState state = BuildState.PENDING;

		public PlaylistBuilder(Context context) {
			// With only a context, the id stays null and the title is the simple name of the
			// context's class.
			this(null, context.getClass().getSimpleName());
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			// The four arrays run in parallel: entry i of each describes one track. Each array
			// must therefore be at least as long as the files array.
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only the first call moves PENDING to RUNNING, and the loop below runs only while
			// RUNNING.
			if (state == BuildState.PENDING)
				state = BuildState.RUNNING;
			for (int i = 0; i < files.length && state == BuildState.RUNNING; i++) {
				StreamType type = StreamType.valueOf(types[i]);
				if (type != StreamType.PLAYLIST) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					continue;
				}
				try {
					addM3uTracks(files[i], descriptions[i]);
				} catch (IOException e) {
					e.printStackTrace();
					// One unreadable .m3u list fails the whole build, and the loop stops at once.
					state = BuildState.FAILED;
				}
			}
			return this;
		}

		/** Reads an .m3u list (an asset in the folder, or a URL) and adds its entries. */
		private void addM3uTracks(String file, String description) throws IOException {
			// A file with no scheme is an asset under the builder's id folder; with id "rock", for
			// example, "list.m3u" opens rock/list.m3u. Anything else is fetched from its URL.
			InputStream in = Uri.parse(file).getScheme() == null
					? AndromoApplication.getInstance().getAssets().open(id + "/" + file)
					: new URL(file).openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String line, entryTitle = null;
				while ((line = reader.readLine()) != null && state == BuildState.RUNNING) {
					line = line.trim();
					// An #EXTINF line carries a title after its first comma; for example,
					// "#EXTINF:123,Song" gives "Song". The title applies to the next uri line
					// only.
					if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1) {
						entryTitle = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Every entry becomes a FILE track. Without a preceding #EXTINF title, its
						// uri doubles as the title.
						items.add(new AudioItem(line, entryTitle != null ? entryTitle : line,
								description, StreamType.FILE));
						entryTitle = null;
					}
				}
			} finally {
				reader.close();
			}
		}

		/** The playlist, or null when adding tracks failed or was cancelled. */
		public Playlist build() {
			if (state == BuildState.FAILED || state == BuildState.CANCELLED)
				return null;
			state = BuildState.DONE;
			// The builder's list is copied into the new playlist.
			Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.timestamp = System.currentTimeMillis();
			// A SHUFFLE playlist starts with a fresh random order drawn from the shared sequence.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		public void cancel() {
			state = BuildState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == BuildState.CANCELLED;
		}

		public boolean isRunning() {
			return state == BuildState.RUNNING;
		}

		public boolean isPending() {
			return state == BuildState.PENDING;
		}
	}

	/**
	 * Saves a playlist to, and loads it from, an app-private JSON file.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * The state is public and volatile so another thread can set CANCELLED and the read loop
		 * in load sees it.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** The playlist's build time, kept in the file. */
		public long timestamp;

		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			try {
				json = toJson(playlist);
				timestamp = playlist.timestamp;
			} catch (JSONException e) {
				// A playlist that can't be turned into JSON leaves json null, so a later save
				// throws before touching the file.
				state = LoaderState.FAILED;
			}
		}

		public void load(Context context, String filename) throws IOException {
			if (state == LoaderState.CANCELLED)
				return;
			state = LoaderState.LOADING;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				// Cancellation is checked between 8 KB reads. A cancelled load returns without
				// parsing and leaves json as it was.
				while ((n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED)
					bytes.write(buffer, 0, n);
				if (state == LoaderState.CANCELLED)
					return;
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp key also throws JSONException and marks the load
				// FAILED.
				timestamp = json.getLong("timestamp");
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				// JSON errors are rethrown as IOException so callers handle a single exception
				// type. The state is already FAILED when it is thrown.
				throw new IOException("Malformed playlist file " + filename, e);
			} finally {
				in.close();
			}
		}

		public Playlist getPlaylist(Context context) throws IOException {
			try {
				// This needs json from the Playlist constructor or from a completed load; after
				// the no-argument constructor alone, json is null.
				JSONArray tracks = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					// uri, title and streamType are required. When absent, description defaults to
					// empty and artist, album and year to null.
					AudioItem item = new AudioItem(t.getString("uri"), t.getString("title"),
							t.optString("description", ""), StreamType.valueOf(t.getString("streamType")));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					items.add(item);
				}
				Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null), items);
				playlist.folder = json.getString("folder");
				playlist.ownerClassName = json.optString("ownerClassName", null);
				playlist.source = PlaylistSource.valueOf(json.getString("source"));
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				playlist.timestamp = timestamp;
				JSONArray order = json.getJSONArray("order");
				// The saved order replaces the identity order the constructor built, so a shuffled
				// sequence resumes where it left off.
				playlist.order.clear();
				for (int i = 0; i < order.length(); i++)
					playlist.order.add(order.getInt(i));
				// setCurrentIndex turns a stored -1, or an index out of range for the loaded
				// tracks, into no current track.
				playlist.setCurrentIndex(json.getInt("currentIndex"));
				return playlist;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Malformed playlist", e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			if (json == null)
				throw new IOException("No playlist to save");
			state = LoaderState.SAVING;
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
				// DONE is set only after the whole text is written. If the write fails, the state
				// stays SAVING and the exception propagates after the stream closes.
				state = LoaderState.DONE;
			} finally {
				out.close();
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("streamType", item.streamType.name())
						.put("artist", item.artist).put("album", item.album).put("year", item.year));
			}
			// JSONObject.put with a null value removes the key, so a null title, ownerClassName,
			// artist, album or year is simply absent and reads back as null through optString. The
			// playerState field is not written.
			return new JSONObject().put("timestamp", playlist.timestamp).put("id", playlist.id)
					.put("title", playlist.title).put("folder", playlist.folder)
					.put("ownerClassName", playlist.ownerClassName).put("source", playlist.source.name())
					.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
					.put("currentIndex", playlist.currentIndex).put("order", new JSONArray(playlist.order))
					.put("items", tracks);
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isRunning() {
			return state == LoaderState.LOADING || state == LoaderState.SAVING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}
	}
}
