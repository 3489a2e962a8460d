/*
 * Runs as an intent service that loads a saved playlist from a file, expands the in-memory
 * playlist with tracks read from string-array resources, and saves it back, announcing each
 * outcome by broadcast. Each request reaches onHandleIntent on the service's worker thread, which
 * dispatches on the intent action. A cancel request is caught earlier in onStartCommand on the
 * main thread, which sets flags on the running loader or builder. Progress is written to private
 * shared preferences by setStatus, so the static query methods can read it from any context
 * without a service instance. The current playlist is kept in a static field that outlives the
 * service, so expanding needs a playlist already loaded or set, and a save after expanding writes
 * the expanded result.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dalridex.ringtones.bonjovi.its.my.life.offline.Playlist.PlaylistBuilder;
import com.dalridex.ringtones.bonjovi.its.my.life.offline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class provides methods for loading a saved copy of a playlist, for
 * expanding it and for saving it
 * 
 */
public class Audio313812_PlaylistManager extends IntentService {
	/**
	 * Used as the shared preferences file name; readStatus and setStatus must use the same name
	 * for the stored status to be seen.
	 */
	private static final String NAME = "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager";

	/**
	 * Mirrors the last status written by setStatus; volatile because onDestroy and onStartCommand
	 * read it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that a cancel arriving on the main thread can reach the task the worker
	 * thread is running.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Only ever set to true, by a CANCEL action, so once set it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist survives after the service stops itself once its queue is empty; LOAD
	 * and EXPAND replace it on success.
	 */
	private static Playlist loadedPlaylist;

	public Audio313812_PlaylistManager() {
		super("Audio313812_PlaylistManager");
	}

	/**
	 * 
	 * @return playlist currently loaded in memory
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Attempts to load a saved copy of the playlist. If the saved copy is older
	 * than maxAgeMillis the playlist will be considered stale and will not be
	 * loaded
	 * 
	 * @param filename
	 * @param maxAgeMillis
	 *            maximum allowed age of the saved copy, ignored if not positive
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before loading, so the age is measured from when the
				// request began.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that did not fail sets no status here, leaving LOADING, and
				// returns null; the caller detects the cancellation itself.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the saved copy: start time minus the timestamp the loader read. With
					// the one-day default of 86,400,000 ms, a copy saved two days earlier gives
					// 172,800,000, which exceeds the limit and is marked STALE; a negative age is
					// also stale, and a maxAgeMillis of zero or less skips the check.
					long duration = start - loader.timestamp;
					if (maxAgeMillis > 0L && (duration < 0L || duration > maxAgeMillis)) {
						// Playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Non-null only when the copy loaded without failure or cancellation and passed the age
		// check.
		return playlist;
	}

	/**
	 * Reads the last stored playlist status from the shared preferences
	 * 
	 * @param context
	 *            a context wrapper
	 * @return last known status of the playlist manager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when no status has been stored; a stored name that matches no enum
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * The EXPAND action reads this field as the playlist to extend, so it must be set before an
	 * expand request is handled.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * SavePlaylist uses a PlaylistLoader object with the playlist that needs to
	 * be saved
	 * 
	 * @param p
	 *            the playlist which will be saved
	 * @param filename
	 *            filename where the playlist will be saved
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename is rejected before any write, with an error
		// broadcast that carries the filename only if it is not null.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is stored before writing so that onDestroy sees it and leaves an in-progress
			// save running.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set only after save returns without an IOException, and only then
					// is PLAYLIST_SAVED sent with the filename.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets status in the SharedPreferences
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first, then persisted; commit writes synchronously, so a readStatus
		// call made after this returns sees the new value.
		status = newStatus;

		SharedPreferences sharedPrefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast with the error and the current status
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra reads the current field, so every caller sets the failure status before
		// calling this method.
		broadcastIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * 
	 * @param context
	 *            a context wrapper
	 * @return true if the playlist is in the middle of the expanding process
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status rather than the field, so they work from any
		// component without a running service.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * 
	 * @param context
	 *            a context wrapper
	 * @return true if the playlist is in the middle of the loading or expanding
	 *         process
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * 
	 * @param context
	 *            a context wrapper
	 * @return true if the playlist is in the middle of the saving or expanding
	 *         process
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* 
	 * Se encarga de interrumpir las tareas expander y loader, si se pide terminar el servicio.
	 */
	@Override
	public void onDestroy() {
		// An in-progress save is never cancelled on destroy; a running or pending load is
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so even a fully loaded playlist
					// is discarded and reported as CANCELLED_LOADING if a cancel arrived.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast is sent, so
								// receivers calling getLoadedPlaylist get the new one.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
								// The STATUS extra tells receivers why nothing was loaded, for
								// example STALE, NOT_FOUND or ERROR_LOADING as set by
								// loadPlaylist.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.STATUS", status.name());
								broadcastIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
					}
					} else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.action.EXPAND".equals(action)) {
						setStatus(PlaylistStatus.EXPANDING);
						Playlist playlist = null;
						// A local copy is taken so that a later change to the static field does
						// not affect this expansion.
						Playlist oldPlaylist = loadedPlaylist;
						if (oldPlaylist != null) {
							String oldPlaylistId = oldPlaylist.id;

							// Each extra is a resource id of a string array; the four arrays are
							// passed to addTracks in the order files, titles, descriptions, types.
							int filesRes = intent.getIntExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILES_RES_ID", 0);
							int titlesRes = intent.getIntExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
							int descriptionsRes = intent.getIntExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
							int trackTypesRes = intent.getIntExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
							String filename = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME");

							boolean save = false;
							// Saving is requested only when the filename is not empty; a null
							// filename passes this test, and savePlaylist then reports
							// ERROR_SAVING.
							if (!"".equals(filename))
								save = intent.getBooleanExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

							// A cancel received before building stops the request here with only
							// an error broadcast carrying the old playlist's id.
							if (cancelled) {
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								broadcastError(null, oldPlaylist.id);
								return;
							} else {
								if (oldPlaylist != null) {
									Resources resources = getResources();
									if (resources != null) {
										expander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
										if (expander != null) {
											String[] files = resources.getStringArray(filesRes);
											String[] titles = resources.getStringArray(titlesRes);
											String[] descriptions = resources.getStringArray(descriptionsRes);
											String[] types = resources.getStringArray(trackTypesRes);
											// Source, shuffle, repeat and owner settings are
											// copied from the old playlist so that the expanded
											// one keeps them.
											expander.source = oldPlaylist.source;
											expander.shuffleMode = oldPlaylist.shuffleMode;
											expander.repeatMode = oldPlaylist.repeatMode;
											expander.ownerClassName = oldPlaylist.ownerClassName;

											playlist = expander.addTracks(files, titles, descriptions, types).build();
										}
									}
								}
							}
							// A builder cancelled during addTracks or build is reported as
							// cancelled, even if a playlist was returned.
							if (expander != null && expander.isCancelled()) {
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								broadcastError(null, oldPlaylistId);
							} else {
								if (playlist != null) {
									setStatus(PlaylistStatus.EXPANDED);
									if (playlist != null) {
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// The expanded playlist replaces the static one before
										// PLAYLIST_EXPANDED is broadcast with its id.
										loadedPlaylist = playlist;
										broadcastIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
										sendBroadcast(broadcastIntent);
									}

									// The save runs after the expand broadcast, and its status
									// (SAVED or ERROR_SAVING) overwrites EXPANDED.
									if (save)
										savePlaylist(playlist, filename);
								} else {
									setStatus(PlaylistStatus.ERROR_EXPANDING);
									broadcastError(null, oldPlaylistId);
								}
							}
						} else {
							// With no playlist in memory there is nothing to expand, so the error
							// broadcast carries neither a filename nor an id.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, null);
						}
					} else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.action.SAVE".equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						String filename = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME");
						// Saves whatever playlist is in memory at that moment; with none,
						// savePlaylist reports ERROR_SAVING.
						savePlaylist(loadedPlaylist, filename);
					} else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.action.CANCEL".equals(action)) {
						// Cancelled is handled in onStartCommand
					}
				}
		}

	/*
	 * Cancels the loading and expanding tasks by setting their flags.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, on the main thread, because onHandleIntent runs requests one
			// at a time and would reach it only after the current task ends.
			if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which checks the loader and builder
				// again.
				stopSelf(); // Stops the service
			}
		}

		// The superclass call queues every intent, including CANCEL, which then reaches
		// onHandleIntent and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
