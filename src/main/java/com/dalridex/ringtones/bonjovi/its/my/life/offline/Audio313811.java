/*
 * Shows a track playlist in a RecyclerView, controls a bound AudioService through start intents
 * and mirrors its broadcast state on a seek bar, time labels, title and play/pause buttons. The
 * playlist is built from resource arrays in onCreate, or, when expandable, arrives from
 * Audio313811_PlaylistManager through load, expand and save broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers three
 * receivers; onStop reverses that and saves the playlist. Context menus open a track info dialog
 * filled by a background metadata task, or set a track as ringtone, notification or alarm after
 * permission checks. Shuffle and repeat modes persist in shared preferences.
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
 * Handles control-button taps, row taps and row context menus itself, so the adapter and every
 * control view share this one listener. Row indexes from the adapter are used directly as playlist
 * indexes.
 */
public class Audio313811 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared across instances; isParentReachable asks it whether the "material" theme is
     * available.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Toolbar background swatch, also painted behind the music controls by onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it survives
     * onSaveInstanceState. AudioServiceReceiver compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart and again by cacheConnection, so it can be
     * true before onServiceConnected has delivered cacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so a running pass does not report back after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's ScrollView, saved and restored across recreation
     * and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog sections; a null or empty value hides that section's
     * heading, divider and text in onPrepareDialog. showTrackInfo sets artist, album and year to
     * empty strings, so a fresh fetch can only show title, stream details and description.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; saved as a
     * parcelable so a recreated activity can start the fetch again.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    FetchTrackInfoTask fetchTask;
    /**
     * URL compared by differsFromLastBad; a live item whose uri equals it skips the metadata fetch
     * and shows empty stream details. Saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track-type and file resource arrays need the playlist manager to expand them;
     * the playlist is then loaded or expanded asynchronously, saved in onStop and reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are ready; consumed and
     * cleared by whichever of onServiceConnected or setupAdapter sees both first.
     */
    private boolean pendingPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True when the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh menu item in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing; cleared by its OK button or by cancel. When
     * true at recreation and the playlist gets loaded, onCreate passes a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource of the app label used for fallback share text; -1 until onCreate resolves
     * it.
     */
    int sourceLabelRes = -1;
    /**
     * Sound request carried across the write-settings screen and permission dialogs: pendingType
     * is 1, 2 or 3 for ringtone, notification or alarm, pendingIndex is the playlist row, and both
     * are -1 when nothing is pending. The type doubles as the permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Reloaded from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a new message replaces the text of the shown one instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and text, replaced in applyThemeColor; secondaryColor tints the
     * shuffle and repeat indicators when inactive.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound means connected, serviceBinding means bindService was called. onStart skips
     * binding while either is set and onStop unbinds when either is set, so a bind still in
     * progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the ringtone, notification, alarm and share entries of the row context menu and the
     * share action in the toolbar.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Visibility phase of the current-time label while paused; flipped on each blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread, and used to move
     * metadata callbacks back there before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * Connection to AudioService. On connect it wires up the seek bar and reconciles which
     * playlist the service holds; on disconnect it only clears serviceBound and leaves
     * audioService set.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance, so later calls go straight
            // to that object in this process.
            Audio313811.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio313811.this.serviceBound = true;
            Audio313811.this.setupSeekBar();
            // A service already paused at bind time gets the blinking time label, the same as a
            // Paused broadcast would give it.
            if(Audio313811.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio313811.this.blinkController != null) {
                Audio313811.this.blinkController.start();
            }

            // Reconciles playlists: a service with no tracks receives this screen's playlist
            // without autoplay; a service holding the same playlist has its instance adopted here
            // so list and service share current index and player state; a service playing some
            // other playlist is left alone.
            if(Audio313811.this.playlist != null && Audio313811.this.audioService != null) {
                Playlist servicePlaylist = Audio313811.this.audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio313811.this.audioService.setPlaylist(Audio313811.this.playlist);
                    Audio313811.this.audioService.startIndex = 0;
                    Audio313811.this.audioService.setAutoPlay(false);
                } else if(Audio313811.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio313811.this.playlist = servicePlaylist;
                    Audio313811.this.audioService.startIndex = 0;
                    Audio313811.this.audioService.setAutoPlay(false);
                    // The adapter must point at the adopted instance too, or rows would show the
                    // stale local copy's state.
                    AudioListAdapter adapter = (AudioListAdapter)Audio313811.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending play starts row 0 now that the service exists.
                if(Audio313811.this.pendingPlay) {
                    Audio313811.this.playTrack(0);
                    Audio313811.this.pendingPlay = false;
                }
            }

            // Icons follow the stored preferences rather than either playlist.
            Audio313811.this.updateShuffleIcon(Audio313811.this.getShuffleMode());
            Audio313811.this.updateRepeatIcon(Audio313811.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio313811.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it asks the service to save its state to
     * Audio313811_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio313811.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio313811.this.cacheBound = true;
            Audio313811.this.cacheService.requestSave("Audio313811_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio313811.this.cacheBound = false;
            // Drops the cache loader along with the lost connection.
            Audio313811.this.cacheLoader = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible; it is started when
     * playback pauses and stopped on play, prepare, stop and in onStop.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if(Audio313811.this.currentTimeView != null) {
                if(Audio313811.this.blinkOn) {
                    Audio313811.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio313811.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio313811.this.blinkOn = !Audio313811.this.blinkOn;
            }

        }
    });
    /**
     * Refreshes the seek bar and time label once a second. It reposts itself only while the
     * service reports playing, so the chain ends on pause or stop, or once onStop has set seekBar
     * to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio313811.this.audioService != null && Audio313811.this.seekBar != null) {
                int position = Audio313811.this.audioService.getPosition();
                // A position of -1 means the service has none; the label then shows 0:00.
                if(position != -1) {
                    Audio313811.this.seekBar.setProgress(position);
                    Audio313811.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio313811.this.seekBar.setProgress(position);
                    Audio313811.this.setCurrentTime("0:00");
                }

                if(Audio313811.this.audioService.isPlaying()) {
                    Audio313811.this.seekBar.postDelayed(Audio313811.this.progressUpdater, 1000L);
                }
            }

        }
    };

    /**
     * Builds the share text for an item. With a title it appends whichever of album, artist and
     * year exist, comma separated in brackets: title Song, no album, artist Band, year 1999 gives
     * Song (Band, 1999); only a year gives Song (1999). Without a title the uri is used. The
     * result always goes through the listening_to format string, even when empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasDetails = true;
                // Brackets are added only when at least one detail exists, so no empty pair
                // appears after the title.
                if(!hasAlbum && !hasArtist && !hasYear) {
                    hasDetails = false;
                }

                if(hasDetails) {
                    title = title + " (";
                    StringBuilder builder;
                    if(hasAlbum) {
                        String details = title + album;
                        if(hasArtist) {
                            details = details + ", " + artist;
                        }

                        if(hasYear) {
                            builder = new StringBuilder();
                            details = details + ", ";
                            title = builder.append(details).append(year).toString();
                        } else {
                            title = details;
                        }
                    } else if(!hasArtist) {
                        if(hasYear) {
                            builder = new StringBuilder();
                            title = builder.append(title).append(year).toString();
                        }
                    } else {
                        title = title + artist;
                        if(hasYear) {
                            builder = new StringBuilder();
                            title = title + ", ";
                            title = builder.append(title).append(year).toString();
                        }
                    }

                    title = title + ")";
                }

                text = title;
                // Link-shared items carry their uri so the recipient gets a link; the separating
                // space is skipped when the title part is empty.
                if(item.isLinkShared()) {
                    if(title.length() > 0) {
                        text = title + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after the write-settings check. Records the request; without
     * storage permission it shows a rationale dialog whose OK requests the permission, or requests
     * it directly, using the type as request code so onRequestPermissionsResult can pick the slot.
     * With permission it sets the sound at once. Type 1 is ringtone, 2 notification, 3 alarm;
     * other values set nothing but still clear the request.
     */
    private void setRingtoneWithPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Cancel, and any other button, drop the pending request so a later
                            // result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio313811.this.pendingType = -1;
                                Audio313811.this.pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is the request code, so the grant result comes back
                                // as 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio313811.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio313811.this.pendingType);
                                return;
                            default:
                                Audio313811.this.pendingType = -1;
                                Audio313811.this.pendingIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio313811.this.pendingType = -1;
                        Audio313811.this.pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch(type) {
                case 1:
                    this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            }

            this.pendingType = -1;
            this.pendingIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the allowed age
     * in milliseconds. Callers pass 86400000 (one day: 24 × 60 × 60 × 1000) or 0. The outcome
     * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.action.LOAD", (Uri)null, this, Audio313811_PlaylistManager.class);
        intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", "Audio313811_playlist.json");
        intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Final step of the info fetch. Clears the fetch state at once, then posts the dialog work to
     * the main-thread handler because callers include metadata task callbacks. The posted work
     * closes the progress dialog, fills the info fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.fetchTask = null;
        this.gettingTrackInfo = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio313811.this.removeDialog(3);
                    String shoutcastText;
                    // The sentinel from TrackMetadata.empty() is recognised by reference, so only
                    // real metadata adds stream details.
                    if(metadata != null && metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A stream title goes below the item title after a blank line: Radio and
                        // Song A give Radio, an empty line, then Song A.
                        if(metadata.getStreamTitle().length() > 0) {
                            Audio313811.this.trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
                        } else {
                            Audio313811.this.trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        int statusRes;
                        // Any nonzero online value counts as online.
                        if(metadata.online != 0) {
                            statusRes = R.string.metadata_status_online;
                        } else {
                            statusRes = R.string.metadata_status_offline;
                        }

                        // Five lines: status, current of total listeners, peak listeners, maximum
                        // listeners and bitrate, each from its own format string.
                        shoutcastText = builder.append(Audio313811.this.getString(statusRes)).append(separator).append(Audio313811.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners)).append(separator).append(Audio313811.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator).append(Audio313811.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator).append(Audio313811.this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
                    } else {
                        Audio313811.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio313811.this.trackInfoShoutcast = shoutcastText;
                    // Clearing these hides the artist, album and year sections in onPrepareDialog.
                    Audio313811.this.trackInfoArtist = "";
                    Audio313811.this.trackInfoAlbum = "";
                    Audio313811.this.trackInfoYear = "";
                    Audio313811.this.trackInfoDescription = item.description;
                    // A new info dialog always starts scrolled to the top.
                    Audio313811.this.trackInfoScrollY = 0;
                    Audio313811.this.showingTrackInfo = true;
                    Audio313811.this.showDialog(2);
                    Audio313811.this.differsFromLastBad(item.uri);
                }
            });
        }

    }

    /**
     * Tints the shuffle indicator: primary color when shuffling, secondary otherwise. Does nothing
     * while the controls are not inflated.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies a shuffle mode to the local playlist, the service playlist, the indicator and the
     * PLAYLIST_MODE preference, then shows the optional message. Switching to SHUFFLE reorders the
     * local list right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service list is shuffled only when hasSameTracks reports it differs from the local
        // one; if both fields hold one object, as after onServiceConnected adopts the service's
        // list, the shuffle above has already reordered it.
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle;
                if(this.playlist != null) {
                    shouldShuffle = !servicePlaylist.hasSameTracks(this.playlist);
                } else {
                    shouldShuffle = true;
                }

                if(shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value immediately
                // afterwards.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; ONE_TRACK and
     * ALL_TRACKS get the primary tint, OFF the secondary one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            switch(mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the REPEAT_MODE
     * preference, then shows the optional message. Either the service or the playlist may be
     * missing; the preference is still written.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share clickListener, so callers tell them apart by the which argument;
     * cancelListener handles back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when playing and this screen's playlist is the one the service holds;
     * otherwise play is shown, so playback of another list shows a play button here. The buttons
     * are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False when the cache service is not bound or the url is null or empty; otherwise checks
     * whether the file the cache service maps the url to exists.
     */
    private boolean cachedFileExists(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * True only for a non-null url different from lastBadHtml; a null uri counts as matching, so
     * such a live item skips its fetch.
     */
    private boolean differsFromLastBad(String url) {
        boolean differs;
        if(url != null && !url.equals(this.lastBadHtml)) {
            differs = true;
        } else {
            differs = false;
        }

        return differs;
    }

    /**
     * First step of setting a sound on API 23 and later, where changing system sounds needs the
     * write-settings grant. Records the request and explains; OK opens the system write-settings
     * screen for this package with request code 50, handled in onActivityResult, while cancel
     * clears the request.
     */
    private void requestWriteSettings(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio313811.this.pendingType = -1;
                        Audio313811.this.pendingIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalridex.ringtones.bonjovi.its.my.life.offline"));
                        Audio313811.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio313811.this.pendingType = -1;
                        Audio313811.this.pendingIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio313811.this.pendingType = -1;
                Audio313811.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Package-level static entry points that let code outside this class show the info dialog and
     * reset the fetch state held in these fields.
     */
    static void showTrackInfo(Audio313811 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    static void resetTrackInfoScroll(Audio313811 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearTrackInfoItem(Audio313811 audio) {
        audio.gettingTrackInfo = null;
    }

    static void clearTrackInfoTask(Audio313811 audio) {
        audio.fetchTask = null;
    }

    // Hands the loaded playlist to the service, keeping the current track when both lists match.
    private void syncServicePlaylist(Playlist loaded) {
        if(this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.resetSequence();
                // When the service already holds exactly this screen's playlist no index recovery
                // is needed; when it holds an unrelated playlist the method returns and the
                // service keeps its own list.
                if(!servicePlaylist.isEqualTo((Object)this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    // Reuses the service's current index only if it still names the item the
                    // service is playing; otherwise looks that item up in the new list, first as
                    // an item, then by uri. Example: index 4 names another track while the playing
                    // one sits at row 2 of the loaded list, so row 2 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            index = loaded.indexOf(current);
                            if(index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 leaves the loaded list's own current index untouched.
                    if(loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // Copies the service's player state so rows can show whether their track is
                // playing or paused.
                loaded.playerState = this.audioService.getPlayerState();
            }

            // Also reached when the service has no playlist, which then simply receives the loaded
            // one.
            this.audioService.setPlaylist(loaded);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages. The single Toast is created once and only its text changes
     * afterwards.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Sets primaryColor and secondaryColor and tints the controls. A color of -1 means none given:
     * the primary comes from the toolbar theme's primary text color, or stays as it was when that
     * theme attribute is missing. Opaque white is also -1 as an int, so it cannot be passed
     * explicitly. The secondary color is derived from the toolbar theme when present, else equals
     * the primary.
     */
    private void applyThemeColor(int color) {
        if(color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                color = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemeStyle(this, themeResId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getTextColorSecondary(ThemeUtils.getThemeStyle(this, toolbarTheme), this.primaryColor);
        }

        // Play, pause, previous, next, title and both time labels take the primary color; the
        // shuffle and repeat indicators take the secondary one, the tint of their inactive state.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

    }

    /**
     * Starts SetRingtoneService for one row after checks that each end with a long toast: external
     * storage mounted, a playlist, a valid index and item, not a live stream, and, for the
     * ringtone type only, a device with phone service. The service receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item;
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if(item != null) {
                    // A live stream has no fixed file that could become a sound.
                    if(item.streamType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without a phone radio can still take notification and alarm sounds.
                    if(!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Finds the total-time label on first use and caches it.
     */
    private void setTotalTime(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Starts a row: marks it current locally, reads the item from the adapter, and only if both
     * item and service exist hands the whole playlist to the service and sends a play intent
     * carrying the row index. With no adapter or no service nothing plays.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        } else {
            item = null;
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes setupSeekBar fetch the service's now-playing
            // text again.
            this.trackTitleView = null;
            // If not bound yet, binds with the same play intent; otherwise the controls are
            // refreshed right away.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.setupSeekBar();
            }
        }

    }

    private void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelRes;
        if(ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch(ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            labelRes = R.string.alarm_sound;
        }

        return this.getString(labelRes);
    }

    /**
     * Records the text even when the title view cannot be found.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A shell playlist
     * with the same id as the built-in one, the stored modes and this class as owner is handed
     * over through the manager's static setPlaylist, and the manager saves the result after
     * expanding. Completion arrives as PLAYLIST_EXPANDED, which stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio313811_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio313811/playlist_792606_671848_313811";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio313811_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio313811_track_files);
        intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio313811_track_titles);
        intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio313811_track_descriptions);
        intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio313811_track_types);
        intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", "Audio313811_playlist.json");
        intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list: creates the adapter on the first call and afterwards
     * swaps its playlist. Then scrolls to the row saved by savePosition and honours a pending
     * play.
     */
    private void setupAdapter() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio313811));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.pendingPlay && this.playlist != null && this.audioService != null) {
                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // A pending play starts row 0 when the service is stopped, or paused on another
                // playlist; && binds tighter than ||, so a stopped service always qualifies while
                // a paused one on this same playlist keeps its track.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrack(0);
                }

                this.pendingPlay = false;
            }
        }

    }

    /**
     * Named preferences file for shuffle and repeat modes; the list position lives in the
     * activity's own preferences from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored REPEAT_MODE, OFF when never stored. The playlist and service are
     * consulted only when no preferences object exists. A stored name that is not an enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode;
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode;
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current track. A
     * missing row (-1, as in an empty list) is saved as 0, the same position setupAdapter falls
     * back to.
     */
    private void savePosition() {
        if(this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist matches with
     * this screen's; it gates seeking, previous/next routing, the pause button and every
     * AudioServiceReceiver update.
     */
    private boolean isCurrentPlaylist() {
        boolean current;
        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            current = true;
        } else {
            current = false;
        }

        return current;
    }

    /**
     * Below API 23 (M) the write-settings grant comes with installation, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone;
        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        } else {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. Before the options menu exists
     * the item is null, so the flag is set and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean deferred;
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            deferred = false;
        } else {
            deferred = true;
        }

        this.refreshAnimating = deferred;
    }

    /**
     * Syncs the seek bar with the service; it is looked up anew each call since onStop sets it to
     * null. It stays disabled unless the service is bound and holds this playlist; otherwise max
     * becomes the duration, position and both labels are set (-1 shown as 0:00), the progress
     * updater runs while playing, a drag listener is attached and play/pause buttons update.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService == null || !this.isCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is set only when the cached view was cleared, so text from
                    // broadcasts is not overwritten on every call.
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String timeText;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTime(timeText);
                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }

                    this.setTotalTime(timeText);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this screen's playlist is still
                        // current; the time label follows the thumb in every case.
                        if(fromUser && Audio313811.this.audioService != null) {
                            if(Audio313811.this.isCurrentPlaylist()) {
                                Audio313811.this.audioService.seekTo(progress);
                            }

                            Audio313811.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }

    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to write
     * Audio313811_playlist.json; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.action.SAVE", (Uri)null, this, Audio313811_PlaylistManager.class);
        intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", "Audio313811_playlist.json");
        Audio313811_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative indexes, such as a row without a position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if(index >= 0) {
            this.playTrack(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row index that
     * onContextItemSelected reads back. An invalid index yields an empty menu; the ringtone entry
     * also needs phone service.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.showRingtoneItem && this.hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.showNotificationItem) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.showAlarmItem) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.showShareItem) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio313811_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen counts as reachable only when the "material" theme is available.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isThemeAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen. Its result code is not used; the grant is checked
     * directly, and if given, a pending request with both fields set continues to the storage
     * permission step, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingType != -1 && this.pendingIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and plays its current
     * row, 0 without a playlist; pause and stop just send the action. Previous and next go to the
     * service when it plays this playlist, else they only move the local selection and redraw
     * rows. Shuffle toggles SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    int trackIndex;
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // isCurrentPlaylist being true also guarantees audioService is non-null for the
                // intent.
                if(this.isCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Handles row context menu choices, reading the row index from the item id. Groups 1 to 3
     * start the sound flow, straight at the storage step when write settings is allowed; 4 shares
     * the row text; 6 opens the info fetch; 11 to 19 download, cancel, play, pause, stop, restart
     * or delete. Unknown groups and item id -1 go to the superclass; all other groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if(itemId != -1) {
            int groupId = menuItem.getGroupId();
            if(groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                outer:
                switch(groupId) {
                    case 1:
                        if(this.showRingtoneItem) {
                            if(this.canWriteSettings()) {
                                this.setRingtoneWithPermission(1, itemId);
                                return true;
                            }

                            this.requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if(this.showNotificationItem) {
                            if(this.canWriteSettings()) {
                                this.setRingtoneWithPermission(2, itemId);
                                return true;
                            }

                            this.requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if(this.showAlarmItem) {
                            if(this.canWriteSettings()) {
                                this.setRingtoneWithPermission(3, itemId);
                                return true;
                            }

                            this.requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if(this.showShareItem) {
                            if(this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if(item != null) {
                                    String text = this.getNowPlayingText(item);
                                    // An empty text falls back to listening_to with the app label.
                                    String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ResourceHelper.getAppLabel(this, this.sourceLabelRes)) : text;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if(shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch(groupId) {
                            case 11:
                                if(this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    // Only downloadable, non-live items are fetched. With the
                                    // cache service bound it is called directly; otherwise a
                                    // DOWNLOAD intent starts it. Group 11 asks for autoplay, group
                                    // 12 does not.
                                    if(item != null && item.isDownloadable() && !item.streamType.isLive()) {
                                        if(this.cacheService != null) {
                                            this.cacheService.download(item.uri, false, true);
                                            break;
                                        }

                                        Intent intent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.AUTOPLAY", true);
                                        this.startService(intent);
                                        break;
                                    }
                                }
                                break outer;
                            case 12:
                                if(this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if(item != null && item.isDownloadable() && !item.streamType.isLive()) {
                                        if(this.cacheService != null) {
                                            this.cacheService.download(item.uri, false, false);
                                            return true;
                                        }

                                        Intent intent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                        return true;
                                    }
                                }
                                break outer;
                            case 13:
                                if(this.playlist != null && this.cacheService != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if(item != null) {
                                        this.cacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop apply only when the row is the service's current
                                // track on this same playlist; otherwise nothing is sent.
                                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            case 17:
                                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            case 18:
                                // Restart seeks the playing track to 0 and resets its saved
                                // progress; for any other row it only resets saved progress, which
                                // needs the cache service. Rows redraw when something changed.
                                if(this.audioService != null && this.playlist != null) {
                                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if(this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }

                                        changed = true;
                                    } else if(this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }

                                    if(changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if(adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            case 19:
                                if(this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if(item != null) {
                                        if(this.cacheService != null) {
                                            this.cacheService.deleteDownload(item.uri);
                                            return true;
                                        }

                                        Intent intent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI", item.uri);
                                        this.startService(intent);
                                        return true;
                                    }
                                }
                                break outer;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }

                        // Reached only after a plain break from groups 11, 14 and 15; every other
                        // group returns or leaves through break outer.
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                }
            } else if(this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if(item != null) {
                    item.streamType.isLive();
                    this.gettingTrackInfo = item;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the controls, wires listeners and the list, restores saved state, then obtains a
     * playlist, routes volume keys to the music stream, loads the banner and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.setToolbarTitle(R.string.Audio313811_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Tells the list its own size does not change with adapter contents, so item changes do
        // not force a relayout of the list itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.sourceLabelRes == -1) {
            this.sourceLabelRes = ResourceHelper.getAppLabelRes(this);
        }

        boolean restoringTrackInfo;
        // Restores the info dialog state; a saved gettingTrackInfo also counts as restoring info,
        // since the fetch restarts when the managed progress dialog is restored.
        if(savedState != null) {
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if(this.gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            // A saved title is shown at once, before the service connects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimating = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        this.pendingPlay = false;
        // When the manager is not already loading or expanding, the playlist is requested or built
        // now. Expandable lists load asynchronously with a one-day age limit, or 0 while info
        // dialog state is being restored; fixed lists are built from the resource arrays and bound
        // straight away.
        if(!Audio313811_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio313811_track_types, R.array.Audio313811_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                if(!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio313811/playlist_792606_671848_313811";
                builder = builder.fromResources(this, R.array.Audio313811_track_files, R.array.Audio313811_track_titles, R.array.Audio313811_track_descriptions, R.array.Audio313811_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.setupAdapter();
            }
        } else {
            // A load or expand is still running from before recreation, so none is started; only a
            // fresh start recomputes expandability, and an expand in progress gets its animation
            // back.
            if(savedState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio313811_track_types, R.array.Audio313811_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio313811_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take colors from the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog whose OK and cancel clear showingTrackInfo; 3 is
     * the indeterminate progress dialog shown during a fetch. Cancelling 3 stops the task, clears
     * the fetch state and removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio313811.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio313811.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio313811.this.fetchTask != null) {
                            Audio313811.this.fetchTask.cancel(true);
                            Audio313811.this.fetchTask = null;
                            Audio313811.this.gettingTrackInfo = null;
                            Audio313811.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as an always-visible action or removes it, and keeps the refresh item only when
     * needRefreshAction is set; a refresh animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if(this.showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any metadata fetch and drops references to the fetched item and the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.fetchTask != null) {
            this.fetchTask.cancel(true);
            this.fetchTask = null;
        }

        this.gettingTrackInfo = null;
        this.audioService = null;
    }

    /**
     * Handles toolbar items. Refresh saves the list position and re-expands the playlist; repeat
     * items need a playlist. Share prefers the service's now-playing text, skipping the no_track
     * placeholder and adding the uri of link-shared items, then the local current item, then the
     * app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch(menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String text = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if(current != null && current.isLinkShared()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + current.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = text;
                if(text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ResourceHelper.getAppLabel(this, this.sourceLabelRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they show, including when the activity restores them.
     * For 2, each section's heading, divider and text appear only for a non-empty value, with a
     * placeholder for a missing title. For 3, it starts the metadata fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    String title;
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(title);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so the saved offset applies after the dialog has
                        // laid out the new text.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio313811.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Live streams use LiveStreamMetadataTask unless their uri matches lastBadHtml, in
            // which case empty metadata is shown straight away. Other items use AssetMetadataTask
            // for bundled assets and RemoteMetadataTask otherwise; each task gets a listener built
            // with this activity and the item.
            AudioItem item = this.gettingTrackInfo;
            if(item != null) {
                if(item.streamType.isLive()) {
                    if(this.differsFromLastBad(item.uri)) {
                        this.gettingTrackInfo = item;
                        Audio313811LiveStreamListener liveCallback = new Audio313811LiveStreamListener(this, item);
                        LiveStreamMetadataTask liveTask = new LiveStreamMetadataTask(liveCallback);
                        this.fetchTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.gettingTrackInfo = item;
                    Audio313811TrackInfoListener callback = new Audio313811TrackInfoListener(this, item);
                    if(item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        this.fetchTask = assetTask;

                        try {
                            String path = item.uri;
                            String folder = this.playlist.folder;
                            // Asset paths are prefixed with the playlist folder when one is set:
                            // folder tones and uri a.mp3 open tones/a.mp3.
                            if(folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.fetchTask = null;
                            this.gettingTrackInfo = null;
                            if(this.handler != null) {
                                this.handler.post(new Audio313811ItemInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        this.fetchTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Audio313811TrackInfoFailure(this));
            }
        }

    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; repeat defaults
     * to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if(menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem;
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkedItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                }

                menuItem = subMenu.findItem(checkedId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending sound type set by setRingtoneWithPermission. On a grant the
     * pending row is set for that slot; on denial nothing happens. The pending request is cleared
     * in every case, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Returning from the background re-runs the last playlist step for expandable lists: an
     * EXPANDED status expands again, a SAVED one reloads with a one-day age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio313811_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch item, info dialog texts, refresh state, expandability and title text for
     * onCreate. The scroll offset is read from the live view and saved only while the dialog
     * shows; otherwise none is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Refreshes the player type, binds the player service with a START action unless already bound
     * or binding, binds the cache service, registers the three receivers and syncs the seek bar.
     * The null checks keep a receiver from being registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // The service may already be bound from before, so the bar is synced here as well as in
        // onServiceConnected.
        this.setupSeekBar();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is saving or expanding,
     * cancels the cache sync, stops blinking, unbinds both services, unregisters the receivers and
     * drops cached views and the refresh animation. The flags are reset so the next onStart binds
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio313811_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        this.blinkController.stop();
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these cached views makes the next setupSeekBar and setTrackTitle look them up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Restores the plain refresh item and clears the deferred-start flag.
     */
    private void stopRefreshAnimation() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.refreshAnimating = false;
    }

    /**
     * A background of -1 means no swatch and leaves the controls' background unchanged; the
     * foreground color, possibly -1, goes to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout for this screen, supplied to the base activity's setup.
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass reconciling cache records with the playlist. With the service bound, per
     * row: a downloaded flag is cleared when caching is off or the file is gone; queued rows
     * download when auto-download is on; rows marked playing or streaming that are not the current
     * item become STOPPED; the current item takes STREAMING, PLAYING or PAUSED. Without the
     * service only downloaded flags are checked.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio313811 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if(playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this list is not the service's, every row is compared with an empty
                    // item.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked before each row, so onStop ends the loop early.
                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if(item != null) {
                            String url = item.uri;
                            boolean isSameItem = item.isSameAs(currentItem);
                            if(activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Example: a downloaded row while caching is disabled is cleared
                                // even if its file still exists.
                                if(cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if(queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.streamType.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isSameItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if(isCurrent && isSameItem) {
                                CacheItem.CacheState playState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped service sets no state for its current row.
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if(item != null) {
                            String url = item.uri;
                            if(activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded && !(cacheEnabled && activity.cachedFileExists(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows redraw only for an uncancelled pass that changed something.
            if(!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Mirrors service broadcasts on the controls, ignoring all of them unless this screen's
     * playlist is the service's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio313811.this.isCurrentPlaylist()) {
                if("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.STATE_CHANGED".equals(action)) {
                    // Paused starts the blinking time; Stopped resets bar, time and title; Playing
                    // resyncs the seek bar, which restarts the progress updater; Preparing shows
                    // the new title with a zeroed bar. Rows redraw afterwards for every state.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.STATE"));
                    intent.getIntExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.PLAYER_TYPE", 0);
                    switch(state) {
                        case Paused:
                            Audio313811.this.updatePlayPauseButtons(false);
                            if(Audio313811.this.blinkController != null) {
                                Audio313811.this.blinkController.start();
                            }
                            break;
                        case Stopped:
                            if(Audio313811.this.seekBar == null) {
                                Audio313811.this.seekBar = (SeekBar)Audio313811.this.findViewById(R.id.seekbar);
                            }

                            if(Audio313811.this.seekBar != null) {
                                Audio313811.this.seekBar.setProgress(0);
                            }

                            Audio313811.this.setCurrentTime("0:00");
                            Audio313811.this.updatePlayPauseButtons(false);
                            // Blinking may have left the label hidden, so it is forced visible
                            // when blinking stops.
                            if(Audio313811.this.blinkController != null && Audio313811.this.currentTimeView != null) {
                                Audio313811.this.blinkController.stop();
                                Audio313811.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked unless it already shows the no_track text.
                            if(Audio313811.this.statusText != null && !Audio313811.this.statusText.equals(Audio313811.this.getString(R.string.no_track))) {
                                Audio313811.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio313811.this.setupSeekBar();
                            Audio313811.this.updatePlayPauseButtons(true);
                            if(Audio313811.this.blinkController != null && Audio313811.this.currentTimeView != null) {
                                Audio313811.this.blinkController.stop();
                                Audio313811.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if(Audio313811.this.audioService != null) {
                                Audio313811.this.setTrackTitle(Audio313811.this.audioService.getNowPlayingText());
                            }

                            Audio313811.this.updatePlayPauseButtons(true);
                            if(Audio313811.this.blinkController != null && Audio313811.this.currentTimeView != null) {
                                Audio313811.this.blinkController.stop();
                                Audio313811.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Audio313811.this.seekBar != null) {
                                Audio313811.this.seekBar.setProgress(0);
                            }

                            Audio313811.this.setCurrentTime("0:00");
                    }

                    RecyclerView.Adapter adapter = Audio313811.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio313811.this.seekBar != null) {
                        int position = intent.getIntExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.SEEK_POSITION", 0);
                        Audio313811.this.seekBar.setProgress(position);
                        Audio313811.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; text arriving while stopped, with a
                    // title other than no_track, is replaced by empty text.
                    if(nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Audio313811.this.getString(R.string.no_track);
                    } else if(Audio313811.this.audioService != null && Audio313811.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio313811.this.statusText != null && !Audio313811.this.statusText.equals(Audio313811.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }

                    Audio313811.this.setTrackTitle(nowPlaying);
                } else if(!"com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.ERROR".equals(action)) {
                    // Error broadcasts show their message in the title line; TRACK_CHANGED is
                    // ignored.
                    String errorMessage = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio313811.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's playlist with
     * the stored modes, resync the service and rebind list and icons; NOT_LOADED falls back to
     * expanding; ERROR with ERROR_EXPANDING stops the refresh animation; SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceFollows;
                // Decided before the local playlist is replaced: the service follows the new list
                // if it has none or held the same playlist as the old local one.
                if(Audio313811.this.audioService != null && (Audio313811.this.audioService.getPlaylist() == null || Audio313811.this.audioService.getPlaylist().isSamePlaylist(Audio313811.this.playlist))) {
                    serviceFollows = true;
                } else {
                    serviceFollows = false;
                }

                Playlist.RepeatMode repeatMode = Audio313811.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio313811.this.getShuffleMode();
                Playlist loaded = Audio313811_PlaylistManager.getPlaylist();
                if(loaded != null) {
                    Audio313811.this.playlist = loaded;
                    Audio313811.this.playlist.repeatMode = repeatMode;
                    Audio313811.this.playlist.shuffleMode = shuffleMode;
                    Audio313811.this.syncServicePlaylist(Audio313811.this.playlist);
                    Audio313811.this.setupAdapter();
                    Audio313811.this.updateShuffleIcon(Audio313811.this.getShuffleMode());
                    Audio313811.this.updateRepeatIcon(Audio313811.this.getRepeatMode());
                    // The loaded list is written back at once; the expanded branch skips this
                    // because expandPlaylist asks the manager to save after expanding.
                    Audio313811.this.savePlaylist();
                    if(serviceFollows) {
                        Audio313811.this.audioService.setPlaylist(Audio313811.this.playlist);
                        Audio313811.this.audioService.startIndex = 0;
                    }

                    Audio313811.this.setupSeekBar();
                    // A service paused on this playlist gets the blinking time label.
                    if(Audio313811.this.audioService != null && Audio313811.this.isCurrentPlaylist() && Audio313811.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio313811.this.blinkController != null) {
                        Audio313811.this.blinkController.start();
                    }
                }
            } else if("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the resource arrays are expanded instead.
                Audio313811.this.expandPlaylist();
            } else if("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceFollows;
                if(Audio313811.this.audioService != null && (Audio313811.this.audioService.getPlaylist() == null || Audio313811.this.audioService.getPlaylist().isSamePlaylist(Audio313811.this.playlist))) {
                    serviceFollows = true;
                } else {
                    serviceFollows = false;
                }

                Playlist.RepeatMode repeatMode = Audio313811.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio313811.this.getShuffleMode();
                Playlist expanded = Audio313811_PlaylistManager.getPlaylist();
                if(expanded != null) {
                    Audio313811.this.playlist = expanded;
                    Audio313811.this.playlist.repeatMode = repeatMode;
                    Audio313811.this.playlist.shuffleMode = shuffleMode;
                    Audio313811.this.syncServicePlaylist(Audio313811.this.playlist);
                    Audio313811.this.setupAdapter();
                    Audio313811.this.updateShuffleIcon(Audio313811.this.getShuffleMode());
                    Audio313811.this.updateRepeatIcon(Audio313811.this.getRepeatMode());
                    if(serviceFollows) {
                        Audio313811.this.audioService.setPlaylist(Audio313811.this.playlist);
                        Audio313811.this.audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no playlist came back.
                Audio313811.this.stopRefreshAnimation();
            } else if(!"com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the refresh animation; loading and saving errors
                // change nothing here.
                String statusName = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio313811.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }
}
