/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService
 * for playback and AudioCacheService for downloads, and turns button, row, context-menu and
 * options-menu actions into service calls or intents. The playlist is either built directly from
 * four resource arrays or, when those arrays need expanding, loaded, expanded and saved through
 * Audio320211_PlaylistManager, whose answers arrive as broadcasts. Playback state comes back from
 * the service through broadcasts and drives the seek bar, the play/pause buttons and the blinking
 * time label. Setting a track as a ringtone, notification sound or alarm first passes the
 * WRITE_SETTINGS and storage permission steps, then hands the track to SetRingtoneService. Track
 * info is fetched by async tasks started from the progress dialog and shown in a managed dialog
 * whose contents survive recreation through the saved instance state.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for its own control clicks, row taps and row context menus from AudioListAdapter.
 * Services are bound and receivers registered in onStart and released in onStop, so
 * service-dependent code must tolerate audioService or cacheService being null outside that
 * window.
 */
public class Audio320211 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean sFirstLaunch = true;

	/**
	 * The theme checker to be used for this activity.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	/**
	 * Keys in the activity's private preferences: savePlaybackState writes all three, and
	 * refreshList reads back only the list index to scroll the list.
	 */
	private final static String LIST_INDEX_KEY = "listIndex";
	private final static String PLAYER_STATE_KEY = "playerState";
	private final static String TRACK_EXTRA_KEY = "currentTrack";

	/**
	 * Keys in the named preferences from getAudioPrefs; values are enum constant names, so a
	 * stored name that no longer matches a constant makes valueOf throw in getRepeatMode or
	 * getShuffleMode.
	 */
	private final static String PREFS_REPEAT_MODE = "REPEAT_MODE";
	private final static String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Extras on play intents to the audio service: the index into the playlist handed over just
	 * before, and a player type that this activity sends as 0 wherever it adds it.
	 */
	private final static String TRACK_INDEX_EXTRA = "com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.TRACK_INDEX";
	private final static String PLAYER_TYPE_EXTRA = "com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.PLAYER_TYPE";

	/**
	 * Ids of the two managed dialogs: onCreateDialog builds them, onPrepareDialog fills the info
	 * dialog and makes the progress dialog start the metadata fetch.
	 */
	final static int DIALOG_METADATA = 2;
	final static int DIALOG_METADATA_PROGRESS = 3;

	/**
	 * Permission request codes; requestStorageAndSet and onRequestPermissionsResult each map 1, 2
	 * and 3 to the ringtone, notification and alarm types of RingtoneManager.
	 */
	private final static int REQUEST_WRITE_RINGTONE = 1;
	private final static int REQUEST_WRITE_NOTIFICATION = 2;
	private final static int REQUEST_WRITE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult picks the pending set-as
	 * request back up when that screen returns.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids; onContextItemSelected switches on the group and reads the track
	 * index from the item id. onCreateContextMenu adds only the track info, ringtone,
	 * notification, alarm and share groups.
	 */
	private final static int CONTEXT_GROUP_RINGTONE = 1;
	private final static int CONTEXT_GROUP_NOTIFICATION = 2;
	private final static int CONTEXT_GROUP_ALARM = 3;
	private final static int CONTEXT_GROUP_SHARE = 4;
	private final static int CONTEXT_GROUP_TRACK_INFO = 6;
	private final static int CONTEXT_GROUP_DOWNLOAD_FOR_OFFLINE = 11;
	private final static int CONTEXT_GROUP_DOWNLOAD = 12;
	private final static int CONTEXT_GROUP_CANCEL = 13;
	private final static int CONTEXT_GROUP_PLAY = 14;
	private final static int CONTEXT_GROUP_PLAY_TRACK = 15;
	private final static int CONTEXT_GROUP_PAUSE = 16;
	private final static int CONTEXT_GROUP_STOP = 17;
	private final static int CONTEXT_GROUP_RESET_PROGRESS = 18;
	private final static int CONTEXT_GROUP_DELETE = 19;

	/**
	 * Max age handed to loadPlaylist: 24 * 60 * 60 * 1000 = 86400000.
	 */
	private final static long ONE_DAY = 86400000L;	// milliseconds.

	/**
	 * Swatch colour from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; saved in the instance state and compared with the no_track
	 * string to decide when the title may be blanked.
	 */
	String statusText;

	// The service.
	private AudioService audioService;
	/**
	 * Receivers exist only between onStart and onStop; a null field means not registered, which
	 * both methods use as their guard.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True while the cache service is bound; onStart stores bindService's result here and onStop
	 * unbinds only when it is set.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Task for synchronizing the playlist with the cache state.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;

	/**
	 * Inflated once in onCreateDialog; onPrepareDialog and onSaveInstanceState look up the
	 * dialog's child views through it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description, saved while the dialog shows and reapplied
	 * in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the info dialog sections, written by setTrackInfo and carried through the saved
	 * instance state; an empty or null value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; saved as a parcelable, and onPrepareDialog for the
	 * progress dialog reads it to choose the fetch task.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	FetchTrackInfoTask trackInfoTask;
	/**
	 * URI that isDifferentBadHtml checks against; a live stream with this URI gets empty metadata
	 * instead of a fetch. Declared volatile, so a write from any thread is visible to later reads.
	 */
	volatile String lastBadHtml;

	/**
	 * Result of Playlist.isExpandable for the resource arrays; decides whether onCreate, onRestart
	 * and onStop go through the playlist manager.
	 */
	private boolean playlistExpandable;

	/**
	 * Set when the first track is to be played once the service is bound.
	 */
	private boolean refreshPending;

	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Looked up in onCreate; several handlers call getAdapter on it without a null check, so the
	 * layout must contain the recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action from the options menu, present only when needRefreshAction is set; while it
	 * is null the refresh animation is deferred.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
	 * it once the item is found. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; true for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Cleared by both the OK button and cancelling of the info dialog, and saved across
	 * recreation.
	 */
	boolean showingTrackInfo;	// if true, the track info dialog is showing.

	/**
	 * The activity's playlist.
	 */
	private Playlist playlist;

	private CacheLoader cacheLoader;

	/**
	 * Views are found lazily; onStop clears seekBar and trackTitleView so they are looked up again
	 * after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Only one of the two is visible at a time; updatePlayPauseButtons swaps them.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Fallback title to use on the Share menu if there is no track title.
	 */
	int fallbackTitleRes = -1;

	/**
	 * Request code and track index remembered while permissions are being requested.
	 */
	private int pendingRequestCode = -1;
	/**
	 * -1 means no set-as request is pending; every path that finishes or abandons a request resets
	 * both pending fields together.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one already
	 * created.
	 */
	private Toast toast = null;
	/**
	 * Tints for the controls, recomputed by applyThemeColors; the mode indicators use activeColor
	 * when their mode is on and inactiveColor when off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Together these keep onStart from binding twice; onStop unbinds when either is set and resets
	 * both.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBindRequested = false;

	/**
	 * Gate both the context menu entries added in onCreateContextMenu and the handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Current blink phase; each tick of blinkTimer shows or hides the time and flips this.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; used to move dialog
	 * work off background callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Called when the player service binding completes: it stores the service, refreshes the seek
	 * bar, starts blinking when paused and reconciles which playlist instance both sides use.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceConnected = true;

			// Update the SeekBar in case we are playing.
			updateSeekBar();
			isLoggingEnabled();
			// A paused player is shown by a blinking time label.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// Prefer the service's playlist instance when it matches the activity's one.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A non-empty service list that isSamePlaylist as the activity's replaces the
				// activity's instance and the adapter's, so both share one object and its current
				// index. A missing or empty service list is instead given the activity's list.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						// In this class startIndex is reset to 0 each time a playlist is handed to
						// the service.
						audioService.startIndex = 0;
						audioService.setAutoPlay(isAutoPlayEnabled());
						isAutoPlayEnabled();
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isAutoPlayEnabled());
				}
				isAutoPlayEnabled();

				// If a refresh is pending, play the first track now.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Repaints shuffle and repeat from the stored preferences, not from either playlist.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the connected flag is cleared; serviceBindRequested stays set, so onStart does
			// not bind again until onStop has unbound.
			serviceConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Takes the service instance from the binder and passes it this activity's cache file
			// name.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.requestSave("Audio320211_cache.dat");
			isAutoPlayEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Drops the loader along with the binding flag, so nothing keeps using state from the
			// lost service.
			cacheBound = false;
			cacheLoader = null;
			isAutoPlayEnabled();
		}
	};

	/**
	 * Toggles the visibility of the current time while playback is paused.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Whatever phase the timer stops in, stopBlinking forces the label visible again.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// getPosition returns -1 when there is no position; the label then shows 0:00.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reschedules itself only while playing, so the chain ends on pause or stop;
					// updateSeekBar posts the first run.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio320211.this.progressUpdater, 1000L);
					}
					return;
				}
				isLoggingEnabled();
			}
		}
	};

	/**
	 * Builds "audio_event": the lowercased activity type followed by a fixed suffix.
	 */
	private final static String getAnalyticsEventName() {
		String result = "Audio".toLowerCase() + "_event";
		return result;
	}

	private static boolean isLoggingEnabled() {
		return false;
	}

	/**
	 * Always false, so onServiceConnected always passes false to setAutoPlay.
	 */
	private static boolean isAutoPlayEnabled() {
		return false;
	}

	private static boolean isProgressUpdateEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Static bridges that act on the given activity instance; showTrackInfo posts the dialog work
	 * to that activity's handler.
	 */
	static void showTrackInfo(Audio320211 activity, AudioItem item, TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	static void resetTrackInfoScroll(Audio320211 activity) {
		activity.trackInfoScrollY = 0;
	}

	static void clearTrackInfoItem(Audio320211 activity) {
		activity.pendingTrackItem = null;
	}

	static void clearTrackInfoTask(Audio320211 activity) {
		activity.trackInfoTask = null;
	}

	/**
	 * Builds the text used to share a track: title (artist, album, year) followed by the link.
	 */
	private String describeItem(AudioItem track) {
		String description = "";
		if (track != null) {
			String title = track.title;
			String artist = track.artist;
			String album = track.album;
			String year = track.year;
			if (title != null && title.length() > 0) {
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// Worked cases for title T: artist A, album B, year C gives "T (A, B, C)"; no
				// artist but album B and year C gives "T (B, C)"; only year C gives "T (C)"; with
				// none of the three the title stays "T".
				if (haveArtist || haveAlbum || haveYear) {
					String tagged = title + " (";
					if (haveArtist) {
						tagged += artist;
						if (haveAlbum) {
							tagged += (", " + album);
						}
						if (haveYear) {
							tagged += (", " + year);
						}
					} else if (!haveAlbum) {
						if (haveYear) {
							tagged += year;
						}
					} else {
						tagged += album;
						if (haveYear) {
							tagged += (", " + year);
						}
					}
					title = tagged + ")";
				}

				// Link sharing appends the URI after a space, e.g. "T (A) " followed by the URI.
				if (track.isLinkShared()) {
					description = (title.length() > 0 ? title + " " : title) + track.uri;
				} else {
					description = title;
				}
			} else {
				// Just use URI.
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					description = track.uri;
				}
			}
		}
		// Even a null track, or one with neither title nor URI, yields listening_to formatted with
		// an empty description.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound, asking for the
	 * WRITE_EXTERNAL_STORAGE permission first if it is not granted yet.
	 */
	private final void requestStorageAndSet(int requestCode, int trackIndex) {
		// Stored first because the permission answer arrives later in onRequestPermissionsResult,
		// which reads pendingTrackIndex to know which track to set.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android reports that an explanation should be shown, the confirm dialog comes
			// first: OK requests the permission with the remembered code, while Cancel, any other
			// button or backing out clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio320211.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
				return;
			}
			// No explanation needed: ask directly; the pending pair stays set until
			// onRequestPermissionsResult uses and clears it.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// We already have the permission -- just do it.
		switch (requestCode) {
			case REQUEST_WRITE_RINGTONE:		setItemAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);				break;
			case REQUEST_WRITE_NOTIFICATION:	setItemAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);			break;
			case REQUEST_WRITE_ALARM:			setItemAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);					break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file.
	 *
	 * @param maxAgeMillis
	 */
	private final void loadPlaylist(long maxAgeMillis) {
		// Asks the manager service to read the saved JSON playlist with the given max age; the
		// PlaylistManagerReceiver registered in onStart handles its LOADED and NOT_LOADED
		// broadcasts, and NOT_LOADED falls back to expandPlaylist.
		Intent intent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.action.LOAD", null, this, Audio320211_PlaylistManager.class);
		intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", "Audio320211_playlist.json");
		intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Stores the track information that is shown in the track info dialog.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcast;
		// Compared by identity with the shared empty instance. Otherwise a non-empty stream title
		// goes under the item title after two line separators, e.g. "Song", blank line, "Live",
		// and the listener statistics are built one per line from five string resources.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String br = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getStreamTitle().length() > 0) ? item.title + br + br + metadata.getStreamTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(br)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners))
					.append(br)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(br)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(br)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections
		// for any track set through this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows track information in a dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clears the task and pending item at once so the activity stops treating a fetch as
		// running; the dialog work itself is posted to the main thread, since callers may report
		// from elsewhere.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Close any lingering progress dialogs.
					removeDialog(DIALOG_METADATA_PROGRESS);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_METADATA);
					isDifferentBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the indicator for the current shuffle mode.
	 */
	private final void updateShuffleIndicator(Playlist.ShuffleMode state) {
		// SEQUENTIAL resets the icon and tints it inactive; SHUFFLE only retints it active,
		// keeping whatever icon is set; any other value resets and tints inactive and returns
		// early.
		ImageButton label = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (label != null) {
			int color = 0;
			switch (state) {
				case SEQUENTIAL:
					label.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					label.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					label.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			label.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets shuffle mode on the activity's and the service's playlist and saves it to the preferences
	 * for when the playlist is next loaded.
	 *
	 * @param mode The shuffle mode to use.
	 */
	private final void setShuffleMode(Playlist.ShuffleMode mode, String displayMessage) {

		// Set on the activity's playlist.
		if (playlist != null) {
			// Choosing SHUFFLE always reshuffles the activity's list, even when it was already in
			// shuffle mode.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// And the service's playlist.
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// Only shuffle the service's list when it is not the same as the activity's one.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Persist the mode so that it will be used the next time the playlist is loaded.
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name; getShuffleMode reads it back with valueOf.
				editor.putString(PREFS_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the new mode is stored before the toast appears
				// and before any later getShuffleMode call.
				editor.commit();
			}
		}

		// Show a toast if we were given a display message.
		if (displayMessage != null && displayMessage.length() > 0) {
			showToast(displayMessage);
		}
	}

	/**
	 * Sets the indicator image for the currently selected repeat mode.
	 */
	private final void updateRepeatIndicator(Playlist.RepeatMode state) {
		ImageView label = (ImageView)findViewById(R.id.indicator_repeat);
		if (label != null) {
			int color = 0;
			switch (state) {
				case OFF:
					label.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				// ONE_TRACK swaps to the repeat-one icon; OFF and ALL_TRACKS keep the plain repeat
				// icon and differ in tint.
				case ONE_TRACK:
					label.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					label.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					label.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					label.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					label.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			label.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service and the activity's playlist and saves it to shared
	 * preferences for when the playlist is next loaded.
	 *
	 * @param mode The repeat mode to use.
	 */
	private final void setRepeatMode(Playlist.RepeatMode mode, String displayMessage) {

		// Unlike shuffle, the service gets the repeat mode through its own setter rather than a
		// field of its playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Persist the mode so that it will be used the next time the playlist is loaded.
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		// Show a toast if we were given a display message.
		if (displayMessage != null && displayMessage.length() > 0) {
			showToast(displayMessage);
		}
	}

	private final void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument;
		// dismissing by back or outside touch goes to cancelListener.
		android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		dialog.create().show();
	}

	/**
	 * Updates the play and pause buttons depending on whether the service is playing.
	 */
	private final void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when the service is playing this activity's playlist; playback of
		// another list leaves Play visible here.
		playing = playing && isServiceOnCurrentPlaylist();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the cached copy of the specified URI exists on disk.
	 */
	private boolean isCachedFileOnDisk(String uri) {
		// Short-circuits before building a File, so a missing cache service or a null or empty URI
		// returns false without touching the disk.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * @return True if the specified URI is not the last one that returned bad HTML.
	 */
	private final boolean isDifferentBadHtml(String uri) {
		// A null URI returns false, which sends a live stream straight to empty metadata in
		// onPrepareDialog.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Allows user to grant the WRITE_SETTINGS permission.
	 */
	private final void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
		// Stores the pending pair before the prompt because the settings screen returns through
		// onActivityResult, which passes the pair on to requestStorageAndSet.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// WRITE_SETTINGS can't be requested at runtime, so send the user to the settings screen.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens this app's own page of the write-settings screen.
						intent.setData(Uri.parse("package:com.dalridex.ringtones.bonjovi.its.my.life.offline"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) { pendingRequestCode = -1; pendingTrackIndex = -1; } });
	}

	/**
	 * Makes the service use the newly loaded playlist, keeping the current track in sync.
	 */
	private void syncServicePlaylist(Playlist loaded) {
		// Hands a newly loaded or expanded list to the service while keeping its current track. If
		// the service's list is neither equal to the activity's list nor the same playlist as the
		// loaded one, the method returns without touching the service. With no service list the
		// loaded list is handed over as it is.
		if (audioService != null && loaded != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.resetSequence();

				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(loaded)) {
						return;
					}
					// The service list's current index is trusted only when its item is the
					// service's current track; otherwise that track is looked up in the loaded
					// list, first as an item and then by URI. Example: the service plays a track
					// at index 4 of its list whose copy sits at index 2 of the loaded list, so
					// indexOf gives 2 and the loaded list's current index becomes 2.
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						// Look up the service's current track in the loaded playlist.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loaded.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loaded.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// -1 or an out-of-range index leaves the loaded list's own current index.
					if (loaded.isValidIndex(currentIndex)) {
						loaded.setCurrentIndex(currentIndex);
					}
				}

				// Copies the service's player state, which savePlaybackState later stores for this
				// list.
				loaded.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Displays a quick message to the user.
	 */
	private final void showToast(String message) {
		// Null or empty messages are ignored; the toast is created on first use.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private final void applyThemeColors(int toolbarTextColor) {
		// 0xffffffff, which onCreate passes, takes the primary text colour of the toolbar theme
		// when one is set; any other value is used as the active colour directly. The inactive
		// colour is the theme's secondary text colour, or the active colour when no toolbar theme
		// exists.
		if (toolbarTextColor == 0xffffffff) {
			int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				activeColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemeStyle(this, toolbarThemeRes));
			}
		} else {
			activeColor = toolbarTextColor;
		}
		inactiveColor = activeColor;

		int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			inactiveColor = ThemeUtils.getTextColorSecondary(ThemeUtils.getThemeStyle(this, toolbarThemeRes), activeColor);
		}

		// 1. Play button.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// 2. Pause button.
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// 3. Track title.
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		// 4. Current time.
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		// 5. Previous button.
		ImageView previous = (ImageView)findViewById(R.id.prev);
		if (previous != null) {
			previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// 6. Next button.
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// 7. Shuffle indicator.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		// Both indicators are reset to the inactive colour whatever the mode; updateModeIndicators
		// paints the mode colours.
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// 8. Repeat indicator.
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// 9. Total time.
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	private final void setItemAsRingtone(int track, int whichRingtone) {
		// Checks run in order: storage mounted, playlist present, valid track, not a live stream,
		// and for ringtones a device with telephony; each failure shows its own long toast and
		// stops. Only when all pass is the track sent to SetRingtoneService, whose RINGTONE_SET
		// and ERROR broadcasts SetRingtoneReceiver listens for.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An index that fails isValidIndex becomes null and ends in the could-not-get-item
				// toast.
				AudioItem currentTrack = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
				if (currentTrack != null) {
					if (currentTrack.streamType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(whichRingtone)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && whichRingtone == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The copy is done by SetRingtoneService, away from the activity.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.AUDIO_ITEM", currentTrack);
					intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.RINGTONE_TYPE", whichRingtone);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(whichRingtone)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Updates the player's total time element with the specified text.
	 */
	private final void setTotalTimeText(String timeText) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Play the specified track of the current playlist.
	 *
	 * @param track
	 */
	private final void playTrackAt(int track) {
		// The activity's current index moves first, even when nothing can be played afterwards;
		// playback needs both an adapter item at that position and a bound service.
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(track) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(TRACK_INDEX_EXTRA, track);
			startService(intent);

			// Clearing the cached title view makes updateSeekBar set the title from the service's
			// now-playing text.
			trackTitleView = null;

			// Not connected yet: bind with the same intent; onServiceConnected then calls
			// updateSeekBar.
			if (!serviceConnected) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/**
	 * Updates the player's current time element with the specified text.
	 */
	private final void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Throws IllegalArgumentException for anything but the three RingtoneManager types, so callers
	 * must pass only those.
	 */
	private final String getRingtoneTypeName(int whichRingtone) {
		String result = "";
		switch (whichRingtone) {
			case RingtoneManager.TYPE_RINGTONE: 	result = getString(R.string.ringtone);	break;
			case RingtoneManager.TYPE_NOTIFICATION: result = getString(R.string.notification_sound);	break;
			case RingtoneManager.TYPE_ALARM: 		result = getString(R.string.alarm_sound);	break;
			default: throw new IllegalArgumentException("Invalid type: " + whichRingtone);
		}
		return result;
	}

	/**
	 * Sets the track title text above the progress bar.
	 *
	 * @param message The text to display.
	 */
	private final void setTrackTitle(String message) {
		// statusText keeps the text even when the view is missing, so onSaveInstanceState can save
		// it and onCreate reapply it.
		statusText = message;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private final void expandPlaylist() {
		// Publishes a playlist built only from id, source, stored modes and owner through
		// setCurrentPlaylist, then asks the manager to expand it from the four resource arrays and
		// save it to the JSON file. PlaylistManagerReceiver takes the result from
		// PLAYLIST_EXPANDED and stops the animation started here.
		Intent intent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320211_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio320211/playlist_792606_671848_320211";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio320211_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320211_track_files);
		intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320211_track_titles);
		intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320211_track_descriptions);
		intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320211_track_types);
		intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", "Audio320211_playlist.json");
		intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Gives the playlist to the list adapter and restores the list position.
	 */
	private final void refreshList() {
		// The adapter is created on first use; afterwards only its playlist is swapped, keeping
		// the same adapter on the list.
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320211));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Restore the first visible item's index.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restores the first visible row stored by savePlaybackState, 0 when nothing was
			// stored.
			int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A pending refresh starts track 0 only when the service is stopped, or paused on another
		// playlist; either way the flag is cleared.
		if (refreshPending && playlist != null && audioService != null) {
			boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
				playTrackAt(0);
			}
			refreshPending = false;
		}
	}

	/**
	 * Gets the preferences object that holds the repeat and shuffle modes.
	 */
	private final SharedPreferences getAudioPrefs() {
		// A named preferences file, so the repeat and shuffle modes outlive this activity
		// instance.
		return getSharedPreferences("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Loads the player's current repeat mode from the preferences.
	 *
	 * @return Current repeat mode specified by the user in the player.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// The fallback chain (playlist, then service, then OFF) runs only when prefs is null,
		// because valueOf returns a constant or throws; an unknown stored name throws
		// IllegalArgumentException.
		SharedPreferences prefs = getAudioPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Loads the player's current shuffle mode from the preferences.
	 *
	 * @return Current shuffle mode specified by the user in the player.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the final
		// fallback.
		SharedPreferences prefs = getAudioPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the list position and the playback state in the activity's preferences.
	 */
	private final void savePlaybackState() {
		if (layoutManager != null) {
			// -1, meaning no row is fully visible (for example an empty list), is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, listIndex);
					// Player state and current index are written only when there is a playlist;
					// refreshList reads back only the list index.
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt(TRACK_EXTRA_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * @return True if the activity and service are on the same playlist.
	 */
	private final boolean isServiceOnCurrentPlaylist() {
		// False whenever the service or the playlist is missing; otherwise isSamePlaylist decides.
		// AudioServiceReceiver and the seek bar and button updates all depend on this check.
		return audioService == null ? false : playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void stopBlinking() {
		// Forces the label visible so a stop during a hidden phase doesn't leave the time blank.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 the system grants WRITE_SETTINGS at install time, so the check is only
		// needed from M on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasTelephony() {
		// Decides both whether the ringtone menu entry appears and whether setItemAsRingtone
		// accepts the ringtone type.
		TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// No TelephonyManager or a phone type other than NONE counts as telephony.
		boolean hasTelephony = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	private final void startRefreshAnimation() {
		boolean startLater;
		// Before onCreateOptionsMenu has found the refresh item, the request is kept in
		// startProgressWhenReady and replayed when the menu is built.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	private void resetSeekBar() {
		// Resets the bar to 0 and the label to 0:00 when the player stops.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private final void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Removing the action view brings back the item's normal icon; the deferred request is
			// dropped too.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates the seek bar to be in proportion to the service's current playing position.
	 */
	private final void updateSeekBar() {
		// Always looked up again, because onStop clears the field. With the service on this
		// playlist it sets the maximum, progress and both time labels, posts the updater while
		// playing, installs the drag listener and syncs the buttons; otherwise it only disables
		// the bar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServiceOnCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String formatted = null;
					if (position != -1) {
						seekBar.setProgress(position);
						formatted = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						formatted = "0:00";
					}
					setCurrentTimeText(formatted);
					int totalDuration = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total time.
					setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");
					if (audioService.isPlaying()) {
						// Schedule the progress monitor.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; setProgress calls from the updater and receivers
						// pass fromUser as false, so they never start a seek.
						if (fromUser && audioService != null) {
							// A drag while the service plays another list moves only the label.
							if (isServiceOnCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
		}
	}

	private final void savePlaylist() {
		// The intent carries only the file name, so the list to save is published through
		// setCurrentPlaylist before the service starts.
		Intent intent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.action.SAVE", null, this, Audio320211_PlaylistManager.class);
		intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", "Audio320211_playlist.json");
		Audio320211_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void updateModeIndicators() {
		// Reads both modes from preferences, so the indicators match what the next loaded playlist
		// will use.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// ItemClickListener method.
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// ContextMenuListener method.
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry carries the row position as its item id so onContextItemSelected can recover
		// the track; the group id picks the action. The header falls back to a generic title when
		// the slot holds no item.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem currentTrack = playlist.getItem(position);
			if (currentTrack != null) {
				menu.setHeaderTitle(currentTrack.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both its flag and a device with telephony.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320211_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Up navigation is offered only when the theme checker reports the named theme as available.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isThemeAvailable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with the permission now granted and a request
		// pending, it goes on to the storage permission step; without it the request is dropped.
		// super sees every request code.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					// Permission was denied.
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Play hands the activity's list to the service and starts at its current index, or 0 with
		// no playlist. Previous and next go to the service when it is on this list; otherwise they
		// only move this list's current index and redraw the rows.
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(TRACK_INDEX_EXTRA, (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra(PLAYER_TYPE_EXTRA, 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isServiceOnCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServiceOnCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Toggles between the two shuffle modes and confirms with a toast.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
				switch (mode) {
					case OFF:			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));	break;
					case ONE_TRACK:		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));		break;
					case ALL_TRACKS:	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index set in onCreateContextMenu; -1 goes straight to
		// super.
		int track = item.getItemId();

		if (track != -1) {
			int groupId = item.getGroupId();
			if (groupId != CONTEXT_GROUP_TRACK_INFO) {
				switch (groupId) {
					case CONTEXT_GROUP_RINGTONE:
						if (ringtoneMenuEnabled) {
							// Setting a sound needs WRITE_SETTINGS first; if it is missing the
							// user is sent to the settings screen and onActivityResult continues
							// with the storage step.
							if (canWriteSettings()) {
								requestStorageAndSet(REQUEST_WRITE_RINGTONE, track);
							} else {
								requestWriteSettingsAndSet(REQUEST_WRITE_RINGTONE, track);
							}
						}
						break;

					case CONTEXT_GROUP_NOTIFICATION:
						if (notificationMenuEnabled) {
							if (canWriteSettings()) {
								requestStorageAndSet(REQUEST_WRITE_NOTIFICATION, track);
							} else {
								requestWriteSettingsAndSet(REQUEST_WRITE_NOTIFICATION, track);
							}
						}
						break;

					case CONTEXT_GROUP_ALARM:
						if (alarmMenuEnabled) {
							if (canWriteSettings()) {
								requestStorageAndSet(REQUEST_WRITE_ALARM, track);
							} else {
								requestWriteSettingsAndSet(REQUEST_WRITE_ALARM, track);
							}
						}
						break;

					case CONTEXT_GROUP_SHARE:
						if (shareMenuEnabled) {
							Intent intent = null;
							if (playlist != null) {
								AudioItem currentTrack = playlist.getItem(track);
								if (currentTrack != null) {
									String description = describeItem(currentTrack);
									// An empty description falls back to listening_to with the app
									// label.
									if (description.length() == 0) {
										description = getString(R.string.listening_to, ResourceHelper.getAppLabel(this, fallbackTitleRes));
									}

									intent = new Intent(android.content.Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, description);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;

					case CONTEXT_GROUP_DOWNLOAD_FOR_OFFLINE:
						if (playlist != null) {
							AudioItem currentTrack = playlist.getItem(track);
							if (currentTrack != null && currentTrack.isDownloadable() && !currentTrack.streamType.isLive()) {
								if (cacheService != null) {
									// With no bound cache service the same request goes out as a
									// DOWNLOAD intent with AUTOPLAY true.
									cacheService.download(currentTrack.uri, false, true);	// and start.
								} else {
									Intent intent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI", currentTrack.uri);
									intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.AUTOPLAY", true);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
						break;

					case CONTEXT_GROUP_DOWNLOAD:
						if (playlist != null) {
							AudioItem currentTrack = playlist.getItem(track);
							if (currentTrack != null && currentTrack.isDownloadable() && !currentTrack.streamType.isLive()) {
								if (cacheService != null) {
									// Plain download without autoplay; the intent fallback sets
									// AUTOPLAY to false.
									cacheService.download(currentTrack.uri, false, false);
								} else {
									Intent intent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI", currentTrack.uri);
									intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
						break;

					case CONTEXT_GROUP_CANCEL:
						if (playlist != null && cacheService != null) {
							AudioItem currentTrack = playlist.getItem(track);
							if (currentTrack != null) {
								cacheService.cancelDownload(currentTrack.uri);
							}
						}
						break;

					case CONTEXT_GROUP_PLAY:
					case CONTEXT_GROUP_PLAY_TRACK:
						playTrackAt(track);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;

					case CONTEXT_GROUP_PAUSE:
						// Only if the service is on this track.
						if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;

					case CONTEXT_GROUP_STOP:
						// Only if the service is on this track.
						if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;

					case CONTEXT_GROUP_RESET_PROGRESS:
						if (audioService != null && playlist != null) {
							boolean processed = false;
							// When this track is the one playing, the service seeks to 0 and the
							// stored progress is cleared; otherwise only the stored progress is
							// cleared, which needs the cache service. Rows are redrawn only when
							// one of these ran.
							boolean playingThisSong = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track));
							if (playingThisSong) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(track), 0);
								}
								processed = true;
							} else if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(track), 0);
								processed = true;
							}
							if (processed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;

					case CONTEXT_GROUP_DELETE:
						if (playlist != null) {
							AudioItem currentTrack = playlist.getItem(track);
							if (currentTrack != null) {
								if (cacheService != null) {
									cacheService.deleteDownload(currentTrack.uri);
								} else {
									Intent intent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI", currentTrack.uri);
									startService(intent);
								}
							}
						}
						break;

					default:
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				AudioItem currentTrack = playlist.getItem(track);
				if (currentTrack != null) {
					currentTrack.streamType.isLive();
					pendingTrackItem = currentTrack;
					showDialog(DIALOG_METADATA_PROGRESS);
				}
			}
			// Every handled group, including ones whose guards skipped all work, counts as
			// consumed.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls and list, restores dialog, title and refresh state, then sets up the
	 * playlist: an expandable list is loaded from the saved file, another is built straight from
	 * resources, and a manager job already running is left to finish.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio320211_activity_title);

		// Set up the music controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of replacing it with one from the
			// stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setOnClickListener(this);

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setOnClickListener(this);

		// Row changes don't change the size of the RecyclerView itself.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the fallback title as unset; it is resolved once to the app label resource.
		if (fallbackTitleRes == -1) {
			fallbackTitleRes = ResourceHelper.getAppLabelRes(this);
		}

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// A saved pending track item also counts as pending track info, which affects the max
			// age passed to loadPlaylist below.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Set up the playlist.
		refreshPending = false;
		// Only when the manager isn't already loading or expanding: expandable lists are loaded
		// from the saved file and keep the refresh action, while others are built from the four
		// resource arrays and shown at once.
		if (!Audio320211_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio320211_track_types,
				R.array.Audio320211_track_files
			);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio320211/playlist_792606_671848_320211";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
					R.array.Audio320211_track_files,
					R.array.Audio320211_track_titles,
					R.array.Audio320211_track_descriptions,
					R.array.Audio320211_track_types
				);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();

				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// A load or expansion is already running.
			if (savedInstanceState == null) {
				// On a fresh start during a running job, expandability is worked out again and
				// also decides the refresh action.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio320211_track_types,
						R.array.Audio320211_track_files
				);
			}
			// An expansion in progress gets the refresh animation, deferred until the menu exists.
			if (Audio320211_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme-derived colours until onToolbarSwatchReady supplies a text colour.
		applyThemeColors(0xffffffff);
	}

	@Override
	protected Dialog onCreateDialog(int dialog) {
		Dialog result = null;
		switch (dialog) {
			case DIALOG_METADATA:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface d, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface d) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_METADATA_PROGRESS:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);	// show a spinner
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cleanup runs only with a running task; without one the cancel just
						// dismisses the dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackItem = null;

							removeDialog(Audio320211.DIALOG_METADATA_PROGRESS);
						}
					}
				});
				result = progress;
				break;

			default:
				result = super.onCreateDialog(dialog);
				break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the banner into the same container that onCreate used.
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any running fetch and drops the service reference; the binding itself was
		// already released in onStop.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.share:
				// Prefers the service's now-playing text, unless it is the no_track placeholder,
				// plus the URI when link sharing is allowed; without a service track it describes
				// the list's current item. An empty result falls back to the app label.
				String description = "";
				if (audioService != null && audioService.hasTrack()) {
					// There is a current track. Describe it.
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, text);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isLinkShared()) {
						if (description.length() > 0) description += " ";
						description += currentTrack.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						description = describeItem(playlist.getCurrentItem());
					}
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to, ResourceHelper.getAppLabel(this, fallbackTitleRes));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				processed = true;
				break;

			case R.id.refresh:
				// Scroll and player state are stored before the expansion replaces the list.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;

			// processed stays false for both shuffle entries, so super.onOptionsItemSelected also
			// sees them.
			case R.id.shuffle_mode_off:
				// No toast when the shuffle mode is set from the menu.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				// No toast when the shuffle mode is set from the menu.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// The repeat entries act only with a playlist; otherwise they fall through to super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;

			case R.id.goto_current_track:
				// Always answers with the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
		}
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				processed = true;
			}
		}
		return processed;
	}

	@Override
	protected void onPause() {
		// Saves scroll and player state on every pause, so refreshList can scroll back after
		// recreation.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialog, Dialog d) {
		super.onPrepareDialog(dialog, d);

		switch (dialog) {
			case DIALOG_METADATA: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						// An empty or null title shows the track_has_no_title text.
						title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistSeparator != null) {
							artistSeparator.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistSeparator != null) {
							artistSeparator.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumSeparator = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumSeparator != null) {
							albumSeparator.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumSeparator != null) {
							albumSeparator.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearSeparator = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearSeparator != null) {
							yearSeparator.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearSeparator != null) {
							yearSeparator.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastSeparator != null) {
							shoutcastSeparator.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastSeparator != null) {
							shoutcastSeparator.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionSeparator != null) {
							descriptionSeparator.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							// Restore the saved scroll position.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after layout, once the description
								// has its height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionSeparator != null) {
							descriptionSeparator.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_METADATA_PROGRESS: {
				AudioItem currentTrack = pendingTrackItem;
				if (currentTrack != null) {
					if (currentTrack.streamType.isLive()) {
						if (isDifferentBadHtml(currentTrack.uri)) {
							pendingTrackItem = currentTrack;
							// The listener gets the fetched live metadata for this track.
							Audio320211LiveStreamListener liveListener = new Audio320211LiveStreamListener(this, currentTrack);
							LiveStreamMetadataTask liveTask = new LiveStreamMetadataTask(liveListener);
							trackInfoTask = liveTask;
							liveTask.execute(new String[]{currentTrack.uri});
							return;
						}
						showTrackInfo(currentTrack, TrackMetadata.empty());
						return;
					}
					pendingTrackItem = currentTrack;
					Audio320211TrackInfoListener listener = new Audio320211TrackInfoListener(this, currentTrack);
					if (currentTrack.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;
						try {
							String uri = currentTrack.uri;
							String folder = playlist.folder;
							// Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null
							// or empty folder opens "a.mp3" alone.
							String assetFileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
							return;
						} catch (IOException e) {
							// An asset that can't be opened clears the fetch state and posts
							// Audio320211ItemInfoFallback for this track.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio320211ItemInfoFallback(this, currentTrack));
							}
							return;
						}
					}
					RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{currentTrack.uri});
					return;
				}
				// With no pending track the failure runnable is posted to the main thread.
				if (handler != null) {
					handler.post(new Audio320211TrackInfoFailure(this));
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the shuffle submenu item matching the current mode.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleModes = shuffle.getSubMenu();
			if (shuffleModes != null) {
				MenuItem toCheck = shuffleModes.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (toCheck != null) {
					toCheck.setChecked(true);
				}
			}
		}

		// And the repeat submenu item, just like shuffle.
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatModes = repeat.getSubMenu();
			if (repeatModes != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:		id = R.id.repeat_mode_single;	break;
					case ALL_TRACKS:	id = R.id.repeat_mode_all;		break;
					default:											break;
				}
				MenuItem toCheck = repeatModes.findItem(id);
				if (toCheck != null) {
					toCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_RINGTONE:
				// An empty grantResults array, as after an interrupted request, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_WRITE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_WRITE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every request code, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only for expandable playlists: status EXPANDED runs expansion again, SAVED reloads with
		// a one-day max age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audio320211_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a retained configuration change; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the info dialog shows; otherwise
		// onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Capture the scroller location.
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Binds the player and cache services and registers the three receivers, each behind a
		// guard so repeated starts without a stop don't double up; onStop undoes all of it.
		// updateSeekBar runs last so the bar reflects an already connected service.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra(PLAYER_TYPE_EXTRA, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.STATE_CHANGED");
			filter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Saves an expandable list unless the manager is busy with it, cancels the sync task,
		// stops blinking, unbinds both services, unregisters the receivers and stops any refresh
		// animation.
		super.onStop();

		// Save the expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio320211_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		blinkTimer.stop();

		// Unbinds when a bind was only requested too; both flags are reset so the next onStart
		// binds again.
		if (serviceConnected || serviceBindRequested) {
			unbindService(playerConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so the lazy lookups find the views again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch colour; the text colour is applied either way.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The broadcast receiver for getting messages about setting a track as a ringtone,
	 * notification sound, or alarm sound.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * The broadcast receiver for getting messages about loading and refreshing a playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's current playlist with modes from
		 * preferences, sync it to the service and redraw; NOT_LOADED falls back to expansion;
		 * ERROR with ERROR_EXPANDING stops the refresh animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean compareFailed = false;
				// Decided before the list is replaced: the service may be switched only when it
				// has no playlist or is on the old one.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					// Service's playlist is not the expected one -- don't change service's playlist.
					compareFailed = true;
				}

				// Modes from preferences override whatever the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist saved = Audio320211_PlaylistManager.getCurrentPlaylist();
				if (saved != null) {
					playlist = saved;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					// Unlike the expanded branch, the loaded list is written back at once through
					// savePlaylist.
					savePlaylist();

					if (!compareFailed) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isProgressUpdateEnabled();
					updateSeekBar();
					isLoggingEnabled();

					// Resumes blinking when the service is paused on the adopted list.
					if (audioService != null && isServiceOnCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
					isAutoPlayEnabled();
				}
				return;
			}
			if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean compareFailed = false;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					// Service's playlist is not the expected one -- don't change service's playlist.
					compareFailed = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio320211_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					if (!compareFailed) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isAutoPlayEnabled();
				}

				// The animation stops even when the manager had no list to give.
				stopRefreshAnimation();
				return;
			}
			// PLAYLIST_SAVED needs nothing here; for ERROR the status extra names a
			// PlaylistStatus, and valueOf throws on an unknown name.
			if (!"com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// The playlist from resources is still usable.
							stopRefreshAnimation();
							return;

						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoPlayEnabled();
		}
	}

	/**
	 * The broadcast receiver for getting messages from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors service broadcasts into the controls: state changes drive the buttons, blinking
		 * and seek bar and then redraw the rows; position changes move the bar; now-playing text
		 * sets the title; ERROR shows its message as the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore messages about a playlist other than the one shown here.
			if (!isServiceOnCurrentPlaylist()) return;

			if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
				// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
				// name throws IllegalArgumentException.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);	// show Pause while preparing.
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// Stopped clears bar and time, shows Play and stops blinking.
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Blank the title unless it is the "no track" text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						isProgressUpdateEnabled();
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so per-row play state follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra is treated as 0.
					int position = intent.getIntExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
				isLoggingEnabled();
				return;
			}
			if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String nowPlaying = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					// Keep the title blank after the service has stopped.
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					// A null or empty text shows the no_track string.
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			if (!"com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Synchronizes the cache state of the playlist's tracks with the player state.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		/**
		 * Owning activity; must be set before execute, because doInBackground dereferences it at
		 * once.
		 */
		Audio320211 activity;

		/**
		 * Runs on a background thread and reconciles each track's cache entry: a downloaded flag
		 * is cleared unless caching is on and the file exists, queued items are downloaded when
		 * auto-download is on, entries marked playing or streaming that are not current are
		 * stopped, and the current track gets STREAMING, PLAYING or PAUSED from the service.
		 * Returns whether any entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.cacheService != null) {
				boolean keepCached = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean onServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = onServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked for each track, so cancel(true) from onStop ends the
					// walk early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(current);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded && !(keepCached && activity.isCachedFileOnDisk(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.streamType.isLive()) {
										activity.cacheService.download(track.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!onServicePlaylist || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (onServicePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// Neither playing nor paused: the current track's entry is
									// left as it is.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound player service only the downloaded flags are reconciled.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(keepCached && activity.isCachedFileOnDisk(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Runs on the main thread; rows are redrawn only when something changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
