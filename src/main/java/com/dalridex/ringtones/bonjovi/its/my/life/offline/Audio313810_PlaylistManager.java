package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class loads and saves playlist files, as well as expanding a playlist
 * with the track lists held in string array resources. This is done
 * <i>asynchronously</i>, and the results are reported back via broadcasts.<br/><br/>
 * 
 * The broadcasts we send are as follows:<br/><br/>
 * 
 * PLAYLIST_LOADED - when PlaylistManager successfully loads a playlist<br/>
 * PLAYLIST_NOT_LOADED - when a playlist could not be loaded or is stale<br/>
 * PLAYLIST_EXPANDED - when PlaylistManager has expanded a playlist<br/>
 * PLAYLIST_SAVED - when PlaylistManager has saved a playlist<br/>
 * ERROR - if we have trouble loading, expanding or saving a playlist<br/>
 * 
 * To make a request of PlaylistManager, we use the following actions:<br/><br/>
 * 
 * LOAD - load an existing playlist<br/>
 * EXPAND - expand the playlist currently held in memory<br/>
 * SAVE - save the playlist currently held in memory<br/>
 * CANCEL - cancel any tasks currently in progress<br/>
 */
public class Audio313810_PlaylistManager extends IntentService {

	/**
	 * The playlist expander.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * The playlist loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Whether the playlist manager was cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The current status of the playlist, also stored in the shared preferences
	 * so that it can be read without an instance of this service.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * The current Playlist that can be retrieved with a call to getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;

	/**
	 * Constructor.
	 */
	public Audio313810_PlaylistManager() {
		// IntentService handles intents one at a time on a worker thread with this name.
		super("Audio313810_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader used for saving is left to finish when the service is destroyed; only loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isRunning() 
						|| playlistLoader.isPending())) {
			playlistLoader.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() 
						|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread, so
		// cancellation must be flagged here; if it waited in the queue it would run only after the
		// current work ended.
		if (intent != null 
				&& ACTION_CANCEL_PLAYLIST_PROCESSING
						.equals(intent.getAction())) {
			// Nothing shown resets this flag, so later loads and expansions handled by this
			// instance report cancellation.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day (86400000 ms); a value of zero or less turns off the
				// staleness check.
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, 
							maxAge);
					// Cancellation is checked after loading returns, so a cancel wins even over a
					// successful load and the current playlist is left unchanged.
					if (cancelled || 
							(playlistLoader != null
								&& playlistLoader.isCancelled())
							|| (playlistExpander != null
								&& playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// loaded - notify our listeners
						if (playlist != null) {
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist() see the new one.
							setCurrentPlaylist(playlist);
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcastIntent);
						}
						return;
					} else {
						// problem loading
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here comes from loadPlaylist, normally STALE, NOT_FOUND or
						// ERROR_LOADING.
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bcastIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so a load must have succeeded
				// earlier in this process; without one, ERROR_EXPANDING is broadcast with no
				// extras.
				final Playlist p = getCurrentPlaylist();
				String playlistId = null;
				boolean saveAfter;
				String filename = "";
				if (p != null) {
					playlistId = p.id;
					// Missing resource IDs default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, which is not caught here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int linksResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not "", so saveAfter is still read; savePlaylist
					// then rejects the null path with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					} else {
						saveAfter = false;
					}
					Playlist expanded;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(
									p.id, p.title);
							if (playlistExpander != null) {
								final String[] filesResourceArray = 
										resources.getStringArray(filesResId);
								final String[] titlesResourceArray =
										resources.getStringArray(titlesResId);
								final String[] descriptionsResourceArray =
										resources.getStringArray(linksResId);
								final String[] tracktypesResourceArray =
										resources.getStringArray(trackTypeResId);
								// Source, shuffle, repeat and owner are copied so the expanded
								// playlist keeps the original's settings.
								final Playlist.PlaylistBuilder builder = playlistExpander;
								builder.source = p.source;
								builder.shuffleMode = p.shuffleMode;
								builder.repeatMode = p.repeatMode;
								builder.ownerClassName = p.ownerClassName;
								expanded = 
									builder
									.addTracks(filesResourceArray,
												titlesResourceArray,
												descriptionsResourceArray, 
												tracktypesResourceArray)
									.build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
					// The expander may be cancelled from the main thread during build(); any
					// result is then discarded.
					if (playlistExpander != null 
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						// expanded - notify our listeners
						if (expanded != null) {
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
									expanded.id);
							sendBroadcast(bcastIntent);
						}
						// The save happens after the EXPANDED broadcast, so listeners then get a
						// SAVED or ERROR broadcast as well.
						if (saveAfter) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// The status is set before savePlaylist checks its arguments, so onDestroy already
				// treats the loader as saving.
				setStatus(PlaylistStatus.SAVING);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), 
						filename);
			} else if (ACTION_CANCEL_PLAYLIST_PROCESSING.equals(action)) {
				; // handled in onStartCommand()
			}
		}
	}
	
	/**
	 * The action to load a playlist. The following extras can be specified:
	 * </br></br>
	 * EXTRA_FILENAME - the filename of the playlist<br/>
	 * EXTRA_MAX_AGE_MILLISECS - the maximum age of the file (if it's older
	 * the status becomes STALE and the Playlist is not loaded)<br/><br/>
	 */
	private static final String ACTION_LOAD_PLAYLIST =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313810.PlaylistManager.action.LOAD";
	
	/**
	 * Broadcast to notify any interested clients when PlaylistManager successfully
	 * loads a Playlist.<br/><br/>
	 * 
	 * Intent extras: EXTRA_FILENAME - the name of the Playlist<br/><br/>
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313810.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast to notify any interested clients when PlaylistManager
	 * does not load a Playlist.<br/><br/>
	 * 
	 * Intent extras: EXTRA_STATUS - the status, EXTRA_FILENAME - the name
	 * of the Playlist<br/><br/>
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * The action to cancel PlaylistManager processing.
	 */
	private static final String ACTION_CANCEL_PLAYLIST_PROCESSING =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313810.PlaylistManager.action.CANCEL";
	
	/**
	 * The action to save a playlist. The following extras can be specified:
	 * </br></br>
	 * EXTRA_FILENAME - the filename that the playlist should be saved to<br/><br/>
	 */
	private static final String ACTION_SAVE_PLAYLIST =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313810.PlaylistManager.action.SAVE";
	
	/**
	 * The action to expand a playlist. The following extras can be specified:
	 * </br></br>
	 * EXTRA_FILES_RES_ID - the resource ID of the .files parameter<br/>
	 * EXTRA_TITLES_RES_ID - the resource ID of the .titles parameter<br/>
	 * EXTRA_DESCRIPTIONS_RES_ID - the resource ID of the .descriptions parameter<br/>
	 * EXTRA_TRACK_TYPES_RES_ID - the resource ID of the .tracktypes parameter<br/>
	 * EXTRA_FILENAME - the filename that the playlist should be saved to<br/>
	 * EXTRA_SAVE_AFTER_EXPANDING - Boolean, specifying whether to save the playlist
	 * after expanding it<br/><br/>
	 */
	private static final String ACTION_EXPAND_PLAYLIST =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313810.PlaylistManager.action.EXPAND";
	
	/**
	 * Intent 'extra' specifying the filename of a playlist.
	 */
	private static final String EXTRA_FILENAME =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME";
	
	/**
	 * Broadcast to notify any interested clients when PlaylistManager
	 * runs into an error during a request to load, expand or save a
	 * Playlist. The following 'extra' values are specified:</br></br>
	 * 
	 * EXTRA_STATUS - the error status<br/>
	 * EXTRA_FILENAME - the filename (where applicable for the action)<br/>
	 * EXTRA_PLAYLIST_ID - the playlist ID (where applicable for the action)<br/><br/>
	 */
	private static final String BROADCAST_ERROR =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313810.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Intent 'extra' specifying the status (a string version of the
	 * PlaylistStatus enumeration).
	 */
	private static final String EXTRA_STATUS =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.STATUS";
	
	/**
	 * Intent 'extra' specifying the maximum age (in milliseconds) of a
	 * loaded playlist (older files are treated as stale; one day by default).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Broadcast sent when PlaylistManager has saved a Playlist.<br/><br/>
	 * 
	 * Intent extras: EXTRA_FILENAME - the name of the Playlist<br/><br/>
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313810.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast sent when PlaylistManager has expanded a Playlist.<br/><br/>
	 * 
	 * Intent extras: EXTRA_PLAYLIST_ID - the ID of the Playlist<br/><br/>
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313810.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Intent 'extra' specifying a resource ID (for a .files parameter for a Playlist).
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Intent 'extra' specifying a resource ID (for a .titles parameter for a Playlist).
	 */
	private static final String EXTRA_TITLES_RES_ID =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Intent 'extra' specifying a resource ID (for a .descriptions parameter for a Playlist).
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Intent 'extra' specifying a resource ID (for a .tracktypes parameter for a Playlist).
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Intent 'extra' specifying a playlist ID.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Boolean 'extra' specifying whether the playlist should be saved
	 * after it has been expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Loads a playlist file; returns null if it is stale, missing or
	 * couldn't be read.
	 */
	private Playlist loadPlaylist(
			String playlistPath, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistPath);
				if (playlistLoader.isCancelled()
						|| playlistLoader.hasFailed()) {
					// A cancel without failure leaves the status at LOADING; the caller detects
					// the cancellation itself.
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// The time is taken before the read, so a slow load does not add to the age. A
				// file dated in the future counts as stale, and with the default limit a file 25
				// hours old is stale.
				final long age = now - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0
						&& (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// A stale file is never returned; the caller broadcasts NOT_LOADED with STALE.
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (final FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves a playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String playlistPath) {
		// Stays true unless save() returns normally, so a null playlist, an empty path and an
		// IOException all produce one ERROR_SAVING broadcast.
		boolean failed = true;
		if (playlist != null
				&& playlistPath != null 
				&& !"".equals(playlistPath)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, which onDestroy leaves running while the status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, playlistPath);
					failed = false;
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, playlistPath);
					sendBroadcast(intent);
				} catch (final IOException x) {
					x.printStackTrace();
				}
			}
		}
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistPath, null);
		}
	}
	
	/**
	 * Sets the status and stores it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit() writes synchronously,
		// so readStatus in other components sees the new value at once.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
						SHARED_PREFERENCES, 
						Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String pathOrHTML, String playlistId) {
		final Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the error status before calling, so this extra carries it.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (pathOrHTML != null) {
			bcast.putExtra(EXTRA_FILENAME, pathOrHTML);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bcast);
	}
	
	/**
	 * Static, so it is shared by all instances and outlives the service for as long as the process
	 * lives.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio313810_PlaylistManager.currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving here and as loading below.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the last stored status from the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCES, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(
						prefs.getString(
								STATUS_KEY,
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	private static final String SHARED_PREFERENCES =
			"com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313810.PlaylistManager";
	
	private static final String STATUS_KEY =
			"STATUS";
}
