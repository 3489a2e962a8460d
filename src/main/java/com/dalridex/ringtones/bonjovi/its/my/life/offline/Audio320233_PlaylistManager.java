package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * Loads, expands and saves {@link Playlist}s to and from disk.<br>
 * <br>
 * Broadcast events for: <code>xx.PlaylistManager.PLAYLIST_LOADED</code>,
 * <code>xx.PlaylistManager.PLAYLIST_NOT_LOADED</code>,
 * <code>xx.PlaylistManager.PLAYLIST_EXPANDED</code>,
 * <code>xx.PlaylistManager.PLAYLIST_SAVED</code> and
 * <code>xx.PlaylistManager.ERROR</code>.
 * </p>
 * 
 */
public class Audio320233_PlaylistManager extends IntentService {

	/** Intent extra - filename. */
	private static final String EXTRA_FILENAME = "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager" + ".extra.FILENAME";

	/** Intent extra - status. */
	private static final String EXTRA_STATUS = "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager" + ".extra.STATUS";

	/** Intent extra - the playlist's id. */
	private static final String EXTRA_PLAYLIST_ID = "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager" + ".extra.PLAYLIST_ID";

	/** Intent action - load playlist. */
	private static final String ACTION_LOAD = "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager" + ".action.LOAD";

	/** Intent action - save playlist. */
	private static final String ACTION_SAVE = "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager" + ".action.SAVE";

	/** Intent action - expand playlist. */
	private static final String ACTION_EXPAND = "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager"
			+ ".action.EXPAND";

	/** Intent action - cancel loading, expanding or saving playlist. */
	private static final String ACTION_CANCEL = "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager"
			+ ".action.CANCEL";

	/** Intent extra - resource id of the tracks' audio files. */
	private static final String EXTRA_FILES_RES_ID = "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager"
			+ ".extra.FILES_RES_ID";

	/** Intent extra - resource id of the tracks' titles. */
	private static final String EXTRA_TITLES_RES_ID = "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager"
			+ ".extra.TITLES_RES_ID";

	/** Intent extra - resource id of the tracks' descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager"
			+ ".extra.DESCRIPTIONS_RES_ID";

	/** Intent extra - resource id of the tracks' types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager"
			+ ".extra.TRACK_TYPES_RES_ID";

	/** Intent extra - save the playlist after it is expanded. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager"
			+ ".extra.SAVE_AFTER_EXPANDING";

	/** Intent extra - maximum age for a cached playlist. */
	private static final String EXTRA_MAX_AGE = "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";

	/** Intent broadcast - playlist loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager"
			+ ".broadcast.PLAYLIST_LOADED";

	/** Intent broadcast - playlist not loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager"
			+ ".broadcast.PLAYLIST_NOT_LOADED";

	/** Intent broadcast - playlist saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager"
			+ ".broadcast.PLAYLIST_SAVED";

	/** Intent broadcast - playlist expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager"
			+ ".broadcast.PLAYLIST_EXPANDED";

	/** Intent broadcast - error loading, expanding or saving playlist. */
	private static final String BROADCAST_ERROR = "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager"
			+ ".broadcast.ERROR";

	/** The preference file to store and load the status. */
	private static final String NAME = "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager";

	/** The preference key for {@link PlaylistStatus}. */
	private static final String STATUS_KEY = "STATUS";

	/** The currently loaded playlist. */
	private static Playlist currentPlaylist;

	/**
	 * Cancelled loading or expanding.
	 * 
	 * @see #onHandleIntent(Intent)
	 * @see #onStartCommand(Intent, int, int)
	 */
	private volatile boolean cancelled;

	/**
	 * The {@link Playlist.PlaylistLoader} created when loading or saving a
	 * {@link Playlist}.
	 */
	private volatile Playlist.PlaylistLoader store;

	/**
	 * The {@link Playlist.PlaylistBuilder} created when expanding a
	 * {@link Playlist}.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/** The manager's current status. */
	private volatile PlaylistStatus status;

	/** Creates the intent service object with a name. */
	public Audio320233_PlaylistManager() {
		super("Audio320233_PlaylistManager");
		// This in-memory status is not persisted until the first setStatus call, so readStatus can
		// still return an older stored value.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Gets the loaded playlist.
	 * 
	 * @return The loaded {@link Playlist}.
	 */
	static Playlist getCurrentPlaylist() {
		// This field is static, so it is shared by every instance of this service and by callers
		// in the same process. It is null until a load or expansion succeeds or setCurrentPlaylist
		// is called.
		return Audio320233_PlaylistManager.currentPlaylist;
	}

	/**
	 * Load the cached {@link Playlist}.
	 * 
	 * @param filename
	 *            The name of the filename to load the playlist from.
	 * @param maxAge
	 *            The maximum age in msecs for a cached playlist.
	 * @return The cached playlist, or <code>null</code>.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				long now = System.currentTimeMillis();

				store.load(Audio320233_PlaylistManager.this, filename);
				// On cancellation the status stays LOADING here; the caller sets
				// CANCELLED_LOADING.
				if (store.isCancelled() || store.hasFailed()) {
					// store is cancelled or in an error state.
					if (store.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// The age is measured from the time taken before loading. For example, with a
					// timestamp 25 hours old and the default one-day maxAge, age is 90000000 ms,
					// which is more than 86400000, so the result is STALE.
					long age = now - store.timestamp;

					// A maxAge of zero or less turns off the age check. A negative age means the
					// stored timestamp is in the future, and it is treated as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = store.getPlaylist(Audio320233_PlaylistManager.this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads and returns the status of the manager from the preferences
	 * store.
	 * 
	 * @param context
	 *            The application context.
	 * 
	 * @return The {@link PlaylistStatus}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// check the PlaylistManager status.
		SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored name matches no constant.
				// Because the status is persisted by name, renaming PlaylistStatus constants
				// breaks reading older stored values.
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Sets the loaded playlist.
	 * 
	 * @param playlist
	 *            The {@link Playlist} to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio320233_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves a {@link Playlist} to a cache store.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The name of the file to write to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		} else {
			// this playlist is ready to be saved.
			setStatus(PlaylistStatus.SAVING);

			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(Audio320233_PlaylistManager.this, filename);

					setStatus(PlaylistStatus.SAVED);

					// broadcast that the playlist has been saved.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					Audio320233_PlaylistManager.this.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Writes and saves the manager's status to the preferences store.
	 * 
	 * @param status
	 *            The {@link PlaylistStatus}.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// save the PlaylistManager status.
		SharedPreferences sharedPreferences = getSharedPreferences(NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus and the is... checks called from
				// other components see the new status as soon as this returns.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcast the error status to all listeners.
	 * 
	 * @param filename
	 *            The name of the playlist's file, or <code>null</code>.
	 * @param playlistId
	 *            The id of the playlist, or <code>null</code>.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast the error status.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status, so setStatus must always be called before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Checks whether the stored status is EXPANDING.
	 * 
	 * @param context
	 *            The application context.
	 * 
	 * @return <code>True</code> is the status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the stored status is LOADING or EXPANDING.
	 * 
	 * @param context
	 *            The application context.
	 * 
	 * @return <code>True</code> is the status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the stored status is SAVING or EXPANDING.
	 * 
	 * @param context
	 *            The application context.
	 * 
	 * @return <code>True</code> is the status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader that is saving is left to finish so the file on disk is not left half written; only
	 * a pending or running load is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isRunning() || store.isPending()) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// a cached playlist must be loaded.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// case the playlist load was long and cancelled by the user..
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (playlist == null) {
						// either the file wasn't found, error loading playlist or
						// the playlist was not in a fresh state (i.e. stale).
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING, and it lets
						// receivers tell why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					} else if (playlist != null) {
						// broadcast the loaded playlist.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers calling
						// getCurrentPlaylist get the new playlist.
						Audio320233_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// the current playlist needs to be saved.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// This always saves the static currentPlaylist, which is set by the last
				// successful load or expansion, or by setCurrentPlaylist.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// the current playlist needs to be populated with the paths of
				// the new files.
				String newPlaylistId = null;

				Playlist temp = Audio320233_PlaylistManager.currentPlaylist;
				if (temp == null) {
					// there is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
					return;
				}
				if (temp != null) {
					newPlaylistId = temp.id;
				}

				Playlist newPlaylist = null;
				// get the res ids of the new files.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test. savePlaylist then reports ERROR_SAVING
				// after the EXPANDED broadcast has gone out.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					// the playlist needs to be expanded, however user asked to cancel.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, temp.id);
					return;
				} else if (temp != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(temp.id, temp.title);

						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// the currently running playlist needs to be passed
							// to the builder, as only new tracks need to be added
							// to the existing playlist.
							expander.source = temp.source;
							// The playback settings are copied so the expanded playlist keeps the
							// behaviour of the one it replaces.
							expander.shuffleMode = temp.shuffleMode;
							expander.repeatMode = temp.repeatMode;
							expander.ownerClassName = temp.ownerClassName;

							newPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes) // adds the new tracks
									.build(); // expands the playlist.
						}
					}
				}

				// determine if the builder was cancelled.
				if (expander != null && expander.isCancelled()) { // handle the case where the tracks were being added to the playlist.
					// the user cancelled adding tracks to the playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, newPlaylistId);
				} else if (newPlaylist != null) {
					// the playlist has been expanded.
					setStatus(PlaylistStatus.EXPANDED);

					// broadcast that this playlist has been expanded with the new tracks.
					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// As with loading, the static playlist is replaced before receivers are
						// notified.
						Audio320233_PlaylistManager.currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						sendBroadcast(broadcast);
					}

					// Saving comes after the EXPANDED broadcast, so a save failure does not undo
					// the expansion.
					if (save) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					// error has occurred
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, newPlaylistId);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Cancellation is handled here rather than in onHandleIntent because IntentService runs
	 * intents one at a time on its worker thread. A queued ACTION_CANCEL would only be seen after
	 * the load or expansion it targets had finished. This method runs on the main thread, so it
	 * can flag the running work at once; that is why the shared fields are volatile.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// when the playlist is set to expand, and the user cancels loading
		// or expanding in the loading dialog.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Nothing resets this flag, so it stays set for the rest of this service instance.
				cancelled = true;

				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
