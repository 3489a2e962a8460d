/*
 * Shows one fixed audio playlist as a scrolling list under a player bar, and lets the user play
 * tracks, share them, or install one as a ringtone, notification sound or alarm sound. Playback
 * runs in a bound AudioService. The activity drives it with start-service intents, and
 * AudioServiceReceiver turns the service's broadcasts into title, seek bar and button updates. The
 * playlist is either built straight from resource arrays or loaded, expanded and saved by
 * Audio320233_PlaylistManager, which hands it over through a static current-playlist slot plus a
 * PLAYLIST_* broadcast. onStart binds both services, registers the receivers and refreshes the
 * controls; onStop saves an expandable playlist, unbinds, unregisters and drops the cached title
 * and seek bar views.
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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
 * Serves as the click listener for the player buttons and as both adapter callbacks. refreshList
 * passes this instance three times to AudioListAdapter, so row taps arrive at onItemClick and long
 * presses build their menu in onCreateContextMenu.
 */
public class Audio320233 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable consults
     * it.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone-set and ringtone-error actions and unregistered
         * in onStop; neither branch changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * The loaded and expanded handlers take the new playlist from
         * Audio320233_PlaylistManager.getCurrentPlaylist, not from the intent, so the static slot
         * must already hold it when the broadcast arrives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old activity
                // playlist. It is true when a service is bound and that service has no playlist or
                // holds this one. It is false when no service is bound or the service is on a
                // different list.
                boolean sameAsService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameAsService = false;
                }

                // The persisted shuffle and repeat modes override whatever the loaded file
                // carried, so the user's last toggle survives a reload.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio320233_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist, the list and the controls untouched.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Moves the service's current track and player state onto the new object and,
                    // when the service is on the same list, hands it the new object; refreshList
                    // then rebinds the adapter to it.
                    mergePlaylistState(playlist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Writes the merged playlist straight back through the manager's SAVE action,
                    // after the static slot has been pointed at it.
                    savePlaylist();
                    // Also taken when the service had no playlist, so a freshly bound service
                    // receives this list with its start index reset to 0.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();

                    // Restoring into a paused session restarts the blinking of the elapsed-time
                    // text, as the Paused state broadcast does.
                    if (audioService != null && isPlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }


            } else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored copy was usable, so the list is rebuilt from the resource arrays; the
                // answer comes back as PLAYLIST_EXPANDED or as an ERROR with an expanding status.
                expandPlaylist();

            } else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same adoption steps as PLAYLIST_LOADED but neither saves nor
                // refreshes the controls here; the expand intent already carries
                // SAVE_AFTER_EXPANDING.
                boolean sameAsService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameAsService = false;
                }

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio320233_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    mergePlaylistState(playlist);

                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist was adopted, so the refresh spinner started by
                // expandPlaylist comes down either way.
                hideRefreshProgress();

            } else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name. PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know, while a missing extra
                // skips the switch entirely.
                String statusName = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only a failed expand changes the screen, by removing the refresh
                        // spinner; save and load errors leave it as it is.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Yields "audio_event", the lower-cased word followed by the suffix; user actions call it
     * together with getActivityTitleForAnalytics.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the bound service is playing this activity's playlist,
            // so playback started from another list does not move these controls.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.STATE");
                intent.getIntExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an AudioService.PlayerState name. valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException when
                // the name is unknown.
                switch (AudioService.PlayerState.valueOf(stateName)) {

                    // A new track is starting: the title comes from the service, the pause button
                    // shows, blinking stops with the time left visible, and the elapsed time
                    // restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // refreshControls sets the seek bar range and position from the service and
                    // posts progressUpdater, which keeps the bar moving once a second while
                    // playing.
                    case Playing:
                        refreshControls();

                        updatePlayButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the elapsed-time text
                    // through blinker.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                        // the next refreshControls looks the view up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it is already blank. A null statusText or
                        // the no_track text stays as it is, while for example "Listening to X"
                        // becomes the empty string.
                        boolean isBlank = false;
                        if (statusText == null) {
                            isBlank = true;
                        } else if (statusText.equals(Audio320233.this.getString(R.string.no_track))) {
                            isBlank = true;
                        }
                        if (!isBlank) {
                            setTrackTitle("");
                        }
                        break;

                }

                // Every state change rebinds all rows so each row can show the new player state;
                // recyclerView is assigned in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same scale as the bar's maximum, which refreshControls
                    // takes from audioService.getDuration, and the same value is formatted for the
                    // elapsed-time label.
                    int newPosition = intent.getIntExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }

            } else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String songTitle = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.NOW_PLAYING_TEXT");
                // A missing or empty title becomes the no_track text. A non-empty one becomes the
                // empty string when the service is stopped and the label currently shows something
                // other than no_track, matching the Stopped case above.
                if (songTitle == null || songTitle.length() == 0) {
                    songTitle = Audio320233.this.getString(R.string.no_track);

                } else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        boolean isBlank = false;
                        if (statusText == null) {
                            isBlank = true;
                        } else if (statusText.equals(Audio320233.this.getString(R.string.no_track))) {
                            isBlank = true;
                        }
                        if (!isBlank) {
                            songTitle = "";
                        }
                    }
                }
                setTrackTitle(songTitle);

            } else if (!"com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Compares each playlist track with the cache service on a background thread and reports
     * whether any cache entry changed. The activity field must be assigned before execute, because
     * doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio320233 activity = null;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist and a connected cache service there is nothing to compare, and
            // the result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean mediaCacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadTracks = CachePreferences.isAutoDownloadEnabled();

                // With a bound service the pass also syncs play states; inUse records whether the
                // service is playing this same playlist.
                if (activity.audioService != null) {
                    boolean inUse = false;
                    AudioItem currentAudioItem;
                    if (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
                        inUse = true;
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        // A placeholder, so isSameAs has an item to compare against when this
                        // playlist is not the one playing.
                        currentAudioItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        // Checked on every track, so cancel(true) from onStop ends the pass early;
                        // entries updated before the cancel stay updated.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String fileId = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);

                            // Tracks the cache service does not know skip the download checks but
                            // can still receive a play state below.
                            if (activity.cacheService.contains(fileId)) {
                                CacheItem fileItem = activity.cacheService.getItem(fileId);

                                if (fileItem.downloaded) {
                                    // Sanity check for file already evicted from the cache
                                    boolean fileExists = mediaCacheEnabled
                                            && activity.cacheService != null
                                            && fileId != null
                                            && fileId.length() > 0
                                            && new File(activity.cacheService.getFilePath(fileId)).exists();

                                    // Marks the entry as not downloaded when its file is gone.
                                    // With caching disabled fileExists is false, so every
                                    // downloaded entry is reset: a ten-track list with three
                                    // downloads gives three setDownloaded(false) calls and changed
                                    // = true.
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(fileId, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = fileItem.state;
                                // With auto-download on, a QUEUED track goes to download with both
                                // flags false, the same call that context-menu group 12 makes.
                                // Live streams and tracks that are not downloadable stay queued.
                                if (autoDownloadTracks && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Track can be streamed so queue it for background download
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!inUse || !isCurrentAudioItem) {
                                        activity.cacheService.setStatus(fileId, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Runs after the reset above, so the current item ends the pass as
                            // STREAMING, PLAYING or PAUSED according to the service. A stopped
                            // service leaves the entry's state as the cache had it.
                            if (inUse && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fileId, CacheItem.CacheState.STREAMING);
                                        changed = true;

                                    } else {
                                        activity.cacheService.setStatus(fileId, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fileId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the missing-file check runs.
                    int trackCount = activity.playlist.size();
                    for (int playlistIndex = 0; playlistIndex < trackCount; playlistIndex++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            String fileId = audioItem.uri;
                            if (activity.cacheService.contains(fileId)) {
                                CacheItem fileItem = activity.cacheService.getItem(fileId);
                                if (fileItem.downloaded) {
                                    // Sanity check for file already evicted from the cache
                                    boolean fileExists = mediaCacheEnabled
                                            && activity.cacheService != null
                                            && fileId != null
                                            && fileId.length() > 0
                                            && new File(activity.cacheService.getFilePath(fileId)).exists();

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(fileId, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // Runs on the UI thread, which is why the adapter refresh happens here rather than in
            // doInBackground. A cancelled task or an unchanged cache leaves the list alone.
            Boolean result = (Boolean) resultObject;
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the share text for one track. The title is followed by whichever of album, artist and
     * year are non-empty, in parentheses: "Song (Album, Artist, 1999)", or "Song (Artist)" with
     * only an artist. The result is then formatted with the listening_to string.
     */
    private String buildTrackText(AudioItem audioItem) {
        String audioText = "";

        if (audioItem != null) {
            String nameValue = audioItem.title;
            if (nameValue != null && nameValue.length() > 0) {
                audioText = nameValue;

                String albumValue = audioItem.album;
                String artistValue = audioItem.artist;
                String yearValue = audioItem.year;

                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;

                if (albumValue != null && albumValue.length() > 0) {
                    haveAlbum = true;
                }

                if (artistValue != null && artistValue.length() > 0) {
                    haveArtist = true;
                }

                if (yearValue != null && yearValue.length() > 0) {
                    haveYear = true;
                }

                if (haveAlbum || haveArtist || haveYear) {
                    audioText += " (";

                    if (haveAlbum) {
                        audioText += albumValue;
                        if (haveArtist) {
                            audioText += ", " + artistValue;
                        }
                        if (haveYear) {
                            audioText += ", " + yearValue;
                        }

                    } else {
                        if (haveArtist) {
                            audioText += artistValue;
                            if (haveYear) {
                                audioText += ", " + yearValue;
                            }

                        } else {
                            if (haveYear) {
                                audioText += yearValue;
                            }
                        }
                    }

                    audioText += ")";
                }

                // A link-shared item appends its uri after a space. This happens only in the
                // titled branch, since an untitled item already shows its uri.
                if (audioItem.isLinkShared()) {
                    if (audioText.length() > 0) {
                        audioText += " ";
                    }
                    audioText += audioItem.uri;
                }

            } else {
                // Without a title the uri stands in. With neither, the text stays empty, and a
                // null item also gives an empty audioText before formatting.
                String fileId = audioItem.uri;
                if (fileId != null && fileId.length() > 0) {
                    audioText = audioItem.uri;
                }
            }
        }

        String playingString = getString(R.string.listening_to, audioText);
        return playingString;
    }

    /**
     * From API 23 (M) write-settings access is checked at run time through
     * Settings.System.canWrite; on earlier versions this method returns true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    // A device without a telephony manager is treated as a phone
    private boolean hasPhoneService() {
        // Used to hide the ringtone context entry and to refuse sound type 1 in setItemAsSound.
        // Any phone type other than PHONE_TYPE_NONE counts as a phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the parent screen is reachable depends on the shared themeChecker finding the
     * "material" theme for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isThemeAvailable(this, "material");
    }

    /**
     * Reads the parent class names from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Both analytics values are fixed for this activity: its title resource and the literal
     * "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320233_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * An actionBarColor of -1 means no toolbar color was extracted, and the control bar keeps its
     * background. Text colors are applied either way, with -1 telling applyThemeColors to fall
     * back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int textColor) {
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * The last text given to setTrackTitle. It is compared with the no_track string to tell
     * whether the title is already blank, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Most callers check it for
     * null, because clicks and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True once bindService for the cache service succeeded, even before the connection callback;
     * onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for the track-info dialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog; captured on save and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG_ID) and
     * saved across recreation, so onCreate knows a fetch was in flight.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    FetchTrackInfoTask infoTask;
    /**
     * Compared against a stream uri by isNewStatus. Being volatile, a write on one thread is
     * visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the manager service builds the playlist; onRestart uses it to decide on a reload and
     * onStop on a save.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection starts track 0 and then clears it.
     */
    private boolean needsReload;
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Set while the instance is retained across a configuration change and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * A spinner requested before the refresh menu item exists. onCreateOptionsMenu applies it, and
     * the flag survives recreation.
     */
    private boolean showRefreshSpinner;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheLoader pendingLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app label, used in share text when a track supplies none; resolved
     * once in onCreate.
     */
    int fallbackSourceId = -1;

    /**
     * The pending sound request: pendingType is context-menu group 1 to 3 and pendingIndex the
     * playlist position. Both are -1 when nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused toast, created the first time showToast needs it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both start equal and are replaced in applyThemeColors. The active color tints the transport
     * buttons and enabled modes; the inactive color tints shuffle and repeat when they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * bindRequested blocks a second bindService while a bind is pending, and serviceBound turns
     * true in onServiceConnected. onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates a context-menu entry and its handler.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share action sits in the toolbar with an icon; when false, it is removed from
     * the menu.
     */
    private boolean shareInToolbar = true;
    /**
     * The current phase of the elapsed-time blink, flipped on every blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on
     * that thread; showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * True only for a non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewStatus(String url) {
        boolean newError = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                newError = true;
            }
        }
        return newError;
    }

    // Shows a confirmation dialog whose buttons share one click listener
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to the same listener, which tells them apart by its which argument.
        // Dismissing with back goes to cancelListener, which callers use to clear the pending
        // request.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Blank text is ignored. Reusing one toast lets a quick second toggle replace the visible
     * message instead of queueing behind it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * First step when write-settings access is missing. It records the request, and the positive
     * button opens the system write-settings screen with request code 50, which onActivityResult
     * turns into the storage-permission step.
     */
    private void requestSettingsPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;

        String permissionDescription = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri selects this app's entry on the write-settings screen.
                        intent.setData(Uri.parse("package:com.dalridex.ringtones.bonjovi.its.my.life.offline"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    // The negative button, or any other button, drops the pending request so a
                    // later result cannot act on it.
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showConfirmDialog(permissionDescription, listener, cancelListener);
    }

    /**
     * Second step, which needs external-storage write permission. If it is already granted, the
     * sound is set at once. Otherwise the permission is requested, with a rationale dialog first
     * when the platform asks for one, and onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String permissionDescription = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending menu group, so
                                // onRequestPermissionsResult can switch on 1, 2 or 3 and use
                                // pendingIndex.
                                ActivityCompat.requestPermissions(Audio320233.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showConfirmDialog(permissionDescription, listener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {
            // Menu groups map to sound types: 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4
            // (alarm), the only values getSoundTypeName accepts.
            switch (type) {
                case 1:
                    setItemAsSound(position, 1);
                    break;
                case 2:
                    setItemAsSound(position, 2);
                    break;
                case 3:
                    setItemAsSound(position, 4);
                    break;
            }
            // Cleared after acting, so a later permission result does not repeat the request.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager service to load the saved playlist file, with maxAge in milliseconds.
        // The outcome comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent loadIntent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager.action.LOAD", null, this, Audio320233_PlaylistManager.class);
        loadIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", "Audio320233_playlist.json");
        loadIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the saved state and the blank
        // checks still see it. The view is looked up once and cached until onStop or playTrack
        // drops it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setItemAsSound(int position, int type) {
        // Checks run in order: mounted external storage, a playlist, a valid index, then not a
        // live stream, and each failure shows its own long toast. Ringtone type 1 also needs a
        // phone; notification and alarm types do not.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null) {
                    StreamType streamType = selectedItem.streamType;
                    if (streamType.isLive()) {
                        // A type outside 1, 2 and 4 would throw from getSoundTypeName here or in
                        // the storage message below.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                    } else {
                        // Check if it is a phone, and not a WiFi-only tablet or other media device
                        if (hasPhoneService() || type != 1) {
                            // The actual write happens in SetRingtoneService, which receives the
                            // item, the playlist folder and the sound type as extras.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            ringtoneIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String timeValue) {
        // Found once and cached; if the layout has no such view, the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeValue);
        }
    }

    private void setTotalTime(String timeValue) {
        // Same lazy lookup for the total-time label; a missing view makes the call do nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeValue);
        }
    }

    private void applyThemeColors(int textColor) {
        // A textColor of -1 means the toolbar swatch supplied no text color. The toolbar theme's
        // primary text color is then used, or activeColor keeps its earlier value when the theme
        // attribute is absent.
        if (textColor == -1) {
            int defaultThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (defaultThemeId != 0) {
                activeColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemeStyle(this, defaultThemeId));
            }
        } else {
            activeColor = textColor;
        }

        // The inactive color starts as the active color. When a toolbar theme exists it becomes
        // the theme's secondary text color, with activeColor passed in as the fallback.
        inactiveColor = activeColor;
        int defaultThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (defaultThemeId != 0) {
            inactiveColor = ThemeUtils.getTextColorSecondary(ThemeUtils.getThemeStyle(this, defaultThemeId), activeColor);
        }

        // These locals shadow the cached view fields, so the caches are not filled here. Shuffle
        // and repeat start inactive until updateShuffleIcon and updateRepeatIcon recolor them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Only 1, 2 and 4 have names; anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName = null;
        switch (type) {
            case 1:
                soundTypeName = getString(R.string.ringtone);
                break;
            case 2:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case 4:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio320233_PlaylistManager.class);

        // An empty playlist is placed in the manager's static slot before the request. It has the
        // same id that onCreate uses, the saved shuffle and repeat modes, and this class as owner.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio320233/playlist_792606_671848_320233";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist emptyPlaylist = builder.build();
        Audio320233_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        // The four resource arrays are passed by id, so the manager reads the same files, titles,
        // descriptions and types that the synchronous path in onCreate uses.
        loadIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320233_track_files);
        loadIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320233_track_titles);
        loadIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320233_track_descriptions);
        loadIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320233_track_types);
        loadIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", "Audio320233_playlist.json");
        // The filename and SAVE_AFTER_EXPANDING point the manager at the same file that
        // loadPlaylist reads.
        loadIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);
        // The spinner comes down again when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        showRefreshProgress();
    }

    private void refreshList() {
        // Returns early when called before onCreate has set up the recycler view.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once. Later calls only swap its playlist, which keeps the same
        // adapter and layout manager.
        if (recyclerView.getAdapter() == null) {
            Playlist listPlaylist = playlist;
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, listPlaylist, R.layout.audio_list_row_audio320233));

        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the top row that savePlaylistState stored under listIndex. These are the
        // activity's own preferences, separate from the named file that getPrefs returns.
        SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
        if (listPrefs != null) {
            int previousIndex = listPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(previousIndex);
            }
        }

        // A pending reload starts track 0 when the service is stopped, or when it is paused on a
        // different playlist; a paused session of this list, or any playing one, is left alone.
        if (needsReload && playlist != null && audioService != null) {
            boolean inUse = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean restartAudio = false;
            if (audioService.isStopped()) {
                restartAudio = true;

            } else if (audioService.isPaused()) {
                if (!inUse) {
                    restartAudio = true;
                }
            }

            if (restartAudio) {
                playTrack(0);
            }
            needsReload = false;
        }
    }

    /**
     * The named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, or SEQUENTIAL when nothing was stored. The playlist, service and
     * SEQUENTIAL fallbacks apply only when no preferences object is available. A stored name that
     * is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode savedState = null;

        if (prefs != null) {
            String savedModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            savedState = Playlist.ShuffleMode.valueOf(savedModeName);
        }

        if (savedState == null) {
            if (playlist != null) {
                savedState = playlist.shuffleMode;

            } else if (audioService != null) {
                savedState = audioService.getShuffleMode();

            } else {
                savedState = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedState;
    }

    /**
     * The same lookup as getSavedShuffleMode, for REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode savedState = null;

        if (prefs != null) {
            String savedModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            savedState = Playlist.RepeatMode.valueOf(savedModeName);
        }

        if (savedState == null) {
            if (playlist != null) {
                savedState = playlist.repeatMode;

            } else if (audioService != null) {
                savedState = audioService.getRepeatMode();

            } else {
                savedState = Playlist.RepeatMode.OFF;
            }
        }
        return savedState;
    }

    // Indicate to the user that the playlist is expanding
    private void showRefreshProgress() {
        // If the menu item does not exist yet, the flag stays true so onCreateOptionsMenu can
        // apply the spinner later; once the spinner is applied, the flag is cleared.
        showRefreshSpinner = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            showRefreshSpinner = false;
        }
    }

    // Hide the view state that the playlist is expanding
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        showRefreshSpinner = false;
    }

    /**
     * Applies the mode to the service, the playlist and the icon, then persists it with commit,
     * which writes synchronously. A null or empty text shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    // Carry the service's current track and player state over to a newly loaded playlist
    private void mergePlaylistState(Playlist newPlaylist) {
        // Nothing happens without a service. When the service holds no playlist, the new one is
        // simply handed over with start index 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.resetSequence runs whenever the service has a playlist, before any
                // comparison.
                Playlist.resetSequence();
                // At both call sites playlist already refers to newPlaylist, so this compares the
                // service's list with the new one. Equal lists skip the index search; a list with
                // a different identity returns before the service is touched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if the item there is its current item.
                    // Example: index 3 after the list was reordered falls back to finding the
                    // current item in the new list, first as an item and then by uri, say at index
                    // 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentIndex = newPlaylist.indexOf(currentAudioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or any index outside the list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied so the new playlist reports the same playing, paused
                // or stopped state as the service.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylist() {
        // The manager reads the playlist from its static slot, which is why the slot is set before
        // the SAVE request starts.
        Intent saveIntent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager.action.SAVE", null, this, Audio320233_PlaylistManager.class);
        saveIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", "Audio320233_playlist.json");

        Audio320233_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Save the current position of the list and other light-weight state info
    private void savePlaylistState() {
        if (layoutManager != null) {

            // A -1 from the layout manager, meaning no row is fully visible, is stored as 0.
            int topVisiblePosition = -1;
            topVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topVisiblePosition == -1) {
                topVisiblePosition = 0;
            }

            SharedPreferences savedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (savedPrefs != null) {
                SharedPreferences.Editor savedPrefsEditor = savedPrefs.edit();
                if (savedPrefsEditor != null) {
                    savedPrefsEditor.putInt("listIndex", topVisiblePosition);

                    // The player state name and current index are saved next to the list position.
                    if (playlist != null) {
                        savedPrefsEditor.putString("playerState", playlist.playerState.name());
                        savedPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    savedPrefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // True only when a service is bound and its playlist is the same as this activity's. It
        // gates the service receiver, seeking, the pause button and the routing of prev and next.
        if (audioService == null || playlist == null) {
            return false;
        }

        boolean inUse = playlist.isSamePlaylist(audioService.getPlaylist());
        return inUse;
    }

    // Toggle the visibility of the play and pause buttons based on the status
    private void updatePlayButtons(boolean showPause) {
        // Only show the pause button when the playlist is active
        boolean usePauseButton = showPause;
        if (usePauseButton) {
            if (!isPlaylistActive()) {
                usePauseButton = false;
            }
        }

        // Play and pause share one slot; once both views are found, exactly one of them is
        // visible.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshControls() {
        // Looked up on every call because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The bar is disabled whenever this playlist is not the service's, so drags cannot seek
        // another list.
        if (audioService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);
        boolean serviceInUse = false;
        // hasTrack decides whether there is anything to measure; the bar's range is the service's
        // duration.
        serviceInUse = audioService.hasTrack();
        if (serviceInUse) {
            seekBar.setMax(audioService.getDuration());
            // trackTitleView is null after onStop or playTrack, so the next refresh takes the
            // title from the service's now-playing text.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            // A -1 from getPosition or getDuration shows 0:00 instead of a formatted time.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                String timecode = TimeFormatter.format(seekPosition);
                setCurrentTime(timecode);
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }

            // Starts the once-a-second progress loop, which stops re-posting itself when playback
            // ends.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener replaces the previous one on every refresh.
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
        // Reached only with a bound service and an active playlist, so the button pair follows
        // isPlaying.
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Selects the index in the playlist, then asks the service to play that index. The adapter
     * must already exist, because the item is read from it. Without a bound service nothing is
     * sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem playItem = null;
        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if (listAdapter != null) {
            playItem = (AudioItem) listAdapter.getItem(index);
        }

        if (playItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Auto-play is turned off and the start index reset before the play intent, which
                // carries the chosen index, is sent.
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.TRACK_INDEX", index);

                startService(playIntent);
                // Dropping the cached title view makes the next refreshControls pull the new
                // now-playing text.
                trackTitleView = null;

                // With no connection yet, the play intent itself is used to bind, and
                // onServiceConnected refreshes the controls; with a connection, they refresh at
                // once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's ServiceBinder, whose serviceRef holds the service and is
            // unwrapped with get().
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshControls();
            // A service that is already paused resumes the blinking elapsed time.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same identity replaces the activity's
                // object, so both sides share one instance. A missing or empty one receives the
                // activity's playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service playlist if its playlist ID matches the activity
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending reload waits for the connection because playTrack needs the service.
                if (needsReload) {
                    playTrack(0);
                    needsReload = false;
                }
            }

            // The icons come from preferences rather than the service, so they show what the user
            // last chose.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // On connect, the cache service is asked to save to this activity's cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestSave("Audio320233_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingLoader is dropped together with the connection.
            pendingLoader = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time label. Starting with blinkOn false, the first tick hides
     * it and the second shows it. BlinkController delivers the ticks between start and stop.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms while the service is playing. A null service, or a seekBar
     * cleared by onStop, ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timecode = TimeFormatter.format(position);
                    setCurrentTime(timecode);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Shuffles the activity playlist on SHUFFLE, then sets the mode on the service's playlist,
     * reshuffling that one only when it does not already hold the same tracks as the activity
     * playlist. Switching to SEQUENTIAL sets the mode fields without reordering either list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        // Set the saved shuffle mode in the activity's playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply the shuffle mode to the service playlist as well
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean useSameTracks = false;
            if (playlist != null) {
                useSameTracks = servicePlaylist.hasSameTracks(playlist);
            }

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (!useSameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Persisted under PLAYLIST_MODE with a synchronous commit; a blank text shows no toast.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor. Every other mode resets
     * the shuffle drawable and uses inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int iconColor = activeColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable shuffleOff = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleOff);
                    iconColor = inactiveColor;
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iconColor = activeColor;
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable shuffleUnchanged = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleUnchanged);
                    iconColor = inactiveColor;
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
     * ending tinted with activeColor. OFF and any other mode show the plain drawable in
     * inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int iconColor = activeColor;
            switch (repeatMode) {
                case ONE_TRACK:
                    Drawable repeatSingle = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatButton.setImageDrawable(repeatSingle);
                    iconColor = activeColor;
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable repeatAll = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(repeatAll);
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iconColor = activeColor;
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    Drawable repeatOff = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(repeatOff);
                    iconColor = inactiveColor;
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable repeatUnchanged = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(repeatUnchanged);
                    iconColor = inactiveColor;
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the fetch state, then posts the dialog work to handler, so it runs on that
        // handler's thread whichever thread reports the metadata.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it creates and prepares a fresh one.
                    removeDialog(PROGRESS_DIALOG_ID);

                    String detailText = null;
                    // With no metadata, or the shared empty instance, the dialog shows just the
                    // track title and no stream details.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        detailText = "";
                    } else {
                        String stringSeparator = System.getProperty("line.separator");
                        // A stream title goes below a blank line: title "Radio" with stream title
                        // "Song" becomes "Radio", two line separators, then "Song".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + stringSeparator + stringSeparator + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The details list the online status, current of total listeners, peak
                        // listeners, maximum listeners and bitrate, one per line.
                        String onlineString = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        detailText = onlineString + stringSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) + stringSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + stringSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + stringSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and the scroll restarts at the top.
                    trackInfoShoutcast = detailText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points that take the activity explicitly, letting other classes in the package
     * reach its package-private track-info state.
     */
    static void showTrackInfo(Audio320233 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    static void resetTrackInfoScroll(Audio320233 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearTrackInfoItem(Audio320233 audio) {
        audio.pendingItem = null;
    }

    static void clearTrackInfoTask(Audio320233 audio) {
        audio.infoTask = null;
    }

    /**
     * A negative position, meaning no row, is ignored; otherwise the tapped row plays.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);

            // The track-info entry is offered only for an existing item. The ringtone entry also
            // needs a phone; the other entries depend only on their enable flags.
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // Check if it is a phone, and not a WiFi-only tablet or other media device
                if (hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only user drags are acted on. A seek goes to the service only when this playlist is active,
     * but the time label follows the drag either way.
     */
    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        public SeekBarChangeListener() {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isPlaylistActive()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int PROGRESS_DIALOG_ID = 3;
    static final int TRACK_INFO_DIALOG_ID = 2;

    @Override
    protected void onActivityResult(int activityRequest, int resultStatus, Intent data) {
        switch (activityRequest) {
            // 50 is the write-settings request from requestSettingsPermission. If access is now
            // granted and a request is pending, the flow moves on to the storage-permission step;
            // otherwise the request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestRingtonePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        // super runs after the switch, so other request codes still reach the base class.
        super.onActivityResult(activityRequest, resultStatus, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Button clicks reach the service as start-service intents built from its action getters.
        if (view == null) {
            return;
        }

        int nextTrack = 0;

        switch (view.getId()) {
            // Play hands the service this playlist and sends its current index, or 0 when there is
            // no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        nextTrack = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.TRACK_INDEX", nextTrack);
                    playIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // When this list is not the active one, prev and next only move the local selection
            // and rebind the rows, without starting playback.
            case R.id.prev:
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);

                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode and confirms
            // with a toast.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id is the playlist index and the group id the action; an item id of -1 is
        // left to the base class.
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Track info shows the progress dialog, and its onPrepareDialog starts the metadata
            // fetch for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(itemIndex);
                    if (infoItem != null) {
                        infoItem.streamType.isLive();
                        pendingItem = infoItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                break;

            // Each sound entry first needs write-settings access, then storage permission; the
            // group number travels through both steps as pendingType.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemIndex);
                    } else {
                        requestSettingsPermission(1, itemIndex);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemIndex);
                    } else {
                        requestSettingsPermission(2, itemIndex);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemIndex);
                    } else {
                        requestSettingsPermission(3, itemIndex);
                    }
                }

                break;

            // Share sends plain text from buildTrackText, falling back to the app label when that
            // text is empty.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    int resourceId;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemIndex);
                        if (shareItem != null) {
                            String shareContent = buildTrackText(shareItem);
                            if (shareContent.length() == 0) {
                                shareContent = getString(R.string.listening_to, ResourceHelper.getAppLabel(this, fallbackSourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);

                        } else {
                            resourceId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        resourceId = R.string.error_no_playlist;
                        Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download entries use the bound cache service when there is one, and otherwise start
            // a DOWNLOAD intent to AudioCacheService with the same uri. Group 11 asks for autoplay
            // and group 12 does not. Live streams and tracks that cannot be downloaded are
            // skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the tap does
            // nothing.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Delete falls back to a DELETE intent when the cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Pause and stop act only when the selected row is the service's current track on this
            // playlist.
            case 16:
                if (audioService != null) {
                    boolean inUse = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrentIndex(itemIndex)) {
                                inUse = true;
                            }
                        }
                    }

                    if (inUse) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean inUse = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrentIndex(itemIndex)) {
                                inUse = true;
                            }
                        }
                    }

                    if (inUse) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // If the row is playing now, restarting seeks the service to 0 and also resets the
            // cached progress. Otherwise only the cached progress is reset, which needs the cache
            // service. The list rebinds if either path ran.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemIndex)) {
                        // Start from the beginning
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        updated = true;

                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Both play entries start the selected track.
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                // Unknown groups fall through to the base class; handled ones return true.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio320233_activity_title);

        // The control bar is a ViewStub replaced by the music_controls layout; NO_ID lets the
        // inflated root keep its own id.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);

            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler's own size does not depend on its contents; later code in this class relies
        // on recyclerView being assigned here.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackSourceId == -1) {
            fallbackSourceId = ResourceHelper.getAppLabelRes(this);
        }

        boolean deliverResolvedFile = false;
        // Restores the fields written by onSaveInstanceState; the key strings must match exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in flight at recreation makes the load below ask for a max age of 0.
            if (pendingItem != null) {
                deliverResolvedFile = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showRefreshSpinner = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsReload = false;

        // If the manager is not loading or expanding, the playlist is requested now; otherwise the
        // broadcast from that work delivers it.
        if (!Audio320233_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean hasPlaylistFile = Playlist.isExpandable(this, R.array.Audio320233_track_types, R.array.Audio320233_track_files);

            playlistExpandable = hasPlaylistFile;
            if (playlistExpandable) {
                // Make sure the refresh button is present
                needRefreshAction = true;

                // 86400000 ms is 24 hours; restoring an info dialog or a pending fetch passes 0
                // instead.
                long freshtime = 86400000L;
                if (showingTrackInfo || deliverResolvedFile) {
                    freshtime = 0;
                }
                loadPlaylist(freshtime);

            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the same id the expand path uses.
                Playlist autoPlaylist;
                Playlist.PlaylistBuilder autoPlaylistBuilder = new Playlist.PlaylistBuilder(this);
                autoPlaylistBuilder.id = "Audio320233/playlist_792606_671848_320233";

                autoPlaylistBuilder = autoPlaylistBuilder.fromResources(this, R.array.Audio320233_track_files, R.array.Audio320233_track_titles, R.array.Audio320233_track_descriptions, R.array.Audio320233_track_types);
                autoPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                autoPlaylistBuilder.shuffleMode = getSavedShuffleMode();
                autoPlaylistBuilder.repeatMode = getSavedRepeatMode();
                autoPlaylistBuilder.ownerClassName = getClass().getName();
                autoPlaylist = autoPlaylistBuilder.build();

                playlist = autoPlaylist;
                refreshList();
            }

        } else {
            // On a fresh start while the manager is busy, the flags are derived again; with saved
            // state they were restored above.
            if (savedInstanceState == null) {
                boolean hasPlaylistFile = Playlist.isExpandable(this, R.array.Audio320233_track_types, R.array.Audio320233_track_files);
                needRefreshAction = hasPlaylistFile;
                playlistExpandable = hasPlaylistFile;
            }
            // An expand already running shows the spinner at once.
            if (Audio320233_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again later.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colors apply until onToolbarSwatchReady supplies the toolbar's colors.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll; both OK and cancel end showingTrackInfo.
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Cancelling the progress dialog cancels the running metadata task, drops the pending
            // item and removes the dialog; if no task is running, the cancel changes nothing here.
            case PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(Audio320233.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater optionsMenu = getMenuInflater();
        optionsMenu.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon when shareInToolbar is set, and removed
        // otherwise.
        if (shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept when needRefreshAction is set, and a spinner requested earlier
        // is applied now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshSpinner) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(optionsMenu, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and the service reference dropped; the connection itself is
        // unbound in onStop.
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the list position first, so refreshList can scroll back once the
            // rebuilt list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // With a loaded track, the share text is the service's now-playing text unless it is
            // blank or the no_track string, plus the uri for link-shared items. Otherwise it is
            // built from the playlist's current item. An empty result falls back to the app label.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isLinkShared()) {
                            // Include the file location
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += trackItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildTrackText(playlist.getCurrentItem());
                    }
                }

                String resultShare = shareText;
                if (resultShare.length() == 0) {
                    resultShare = getString(R.string.listening_to, ResourceHelper.getAppLabel(this, fallbackSourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, resultShare);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The shuffle entries return false after applying the mode, so the base class also
            // sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Filled each time the dialog is shown. Each optional section's heading, rule and
                // text are visible only when its field is non-empty, and the title falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it applies after the description text has
                            // been laid out.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case PROGRESS_DIALOG_ID:
                // Showing the progress dialog is what starts the metadata fetch for pendingItem.
                AudioItem infoItem = pendingItem;
                if (infoItem != null) {
                    // A live stream goes through LiveStreamMetadataTask when isNewStatus accepts
                    // its uri; otherwise the info dialog opens at once with empty metadata.
                    if (infoItem.streamType.isLive()) {
                        if (isNewStatus(infoItem.uri)) {
                            // If this is a live stream, use the TrackInfoTask
                            pendingItem = infoItem;
                            Audio320233LiveStreamListener liveCallback = new Audio320233LiveStreamListener(this, infoItem);
                            LiveStreamMetadataTask trackInfoTask = new LiveStreamMetadataTask(liveCallback);
                            infoTask = trackInfoTask;
                            trackInfoTask.execute(new String[]{infoItem.uri});
                            return;
                        }
                        showTrackInfo(infoItem, TrackMetadata.empty());
                        return;
                    }

                    pendingItem = infoItem;
                    Audio320233TrackInfoListener fileCallback = new Audio320233TrackInfoListener(this, infoItem);
                    // Asset tracks are read through an asset file descriptor. The path joins the
                    // playlist folder and the uri: folder "tracks" and uri "a.mp3" give
                    // "tracks/a.mp3", and with no folder the path is just "a.mp3".
                    if (infoItem.isAsset()) {
                        AssetMetadataTask trackInfoLoader = new AssetMetadataTask(fileCallback);
                        infoTask = trackInfoLoader;
                        try {
                            String fileSource = infoItem.uri;
                            String baseFolder = playlist.folder;
                            String assetPath = baseFolder != null && !"".equals(baseFolder) ? baseFolder + "/" + fileSource : fileSource;
                            trackInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio320233ItemInfoFallback(this, infoItem));
                            }
                            return;
                        }
                    }

                    // Any other track is handed to RemoteMetadataTask by its uri.
                    RemoteMetadataTask cacheInfoTask = new RemoteMetadataTask(fileCallback);
                    infoTask = cacheInfoTask;
                    cacheInfoTask.execute(new String[]{infoItem.uri});
                    return;
                }
                // With no pending item, Audio320233TrackInfoFailure is posted instead.
                if (handler != null) {
                    handler.post(new Audio320233TrackInfoFailure(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu optionsMenu;
        boolean checkMatching;

        // Checks the submenu entry that matches the saved shuffle mode: SEQUENTIAL checks off, and
        // anything else checks on.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            optionsMenu = shuffleMenu.getSubMenu();
            if (optionsMenu != null) {
                checkMatching = false;
                Playlist.ShuffleMode savedState = getSavedShuffleMode();
                if (savedState == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkMatching = true;
                }
                int selectedId = R.id.shuffle_mode_on;
                if (checkMatching) {
                    selectedId = R.id.shuffle_mode_off;
                }

                MenuItem checkedItem = optionsMenu.findItem(selectedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Repeat submenu: ONE_TRACK checks single, ALL_TRACKS checks all, and anything else checks
        // off.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            optionsMenu = repeatMenu.getSubMenu();
            if (optionsMenu != null) {
                Playlist.RepeatMode savedState = getSavedRepeatMode();
                int selectedId;
                switch (savedState) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = optionsMenu.findItem(selectedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes are the menu groups, and group 3 maps to sound type 4. The pending request
        // is cleared afterwards whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist resets ads. It then re-expands when the manager's
        // stored status is EXPANDED, or reloads with a 24-hour age limit when the status is SAVED.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio320233_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change handoff; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys written here are the ones onCreate reads back.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // field's last value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View infoView = trackInfoView.findViewById(R.id.scrollview);
            if (infoView != null) {
                trackInfoScrollY = infoView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshSpinner);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with a START action intent, and bindRequested prevents a
        // second bind before onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound takes bindService's return value, so a failed bind leaves it false and onStop
        // skips the unbind.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered once per start; onStop unregisters it and sets
        // the field back to null.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        // Refreshed here as well because the service may still be bound from before; without one,
        // the bar is disabled.
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio320233_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Blinking, bindings and receivers end when the screen stops; unbinding the player also
        // covers a bind that is still pending.
        blinker.stop();

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again, which also ends the
        // progressUpdater chain.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
