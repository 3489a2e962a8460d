/*
 * Runs a one-playlist audio screen. It builds or loads the playlist, lists it in a RecyclerView,
 * binds to AudioService for playback and to AudioCacheService for downloads, and mirrors player
 * state in a control bar. onCreate either builds the playlist from resource arrays or sends a LOAD
 * or EXPAND request to Audio313812_PlaylistManager. onStart binds both services and registers
 * three broadcast receivers, which swap in the loaded playlist and refresh the list, seek bar and
 * buttons. Controls send intents whose actions come from the bound service, and shuffle, repeat
 * and ringtone assignment keep state in SharedPreferences or the pending request fields.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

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
 * Implements click, list-item and context-menu callbacks itself, so the buttons and the
 * AudioListAdapter all send their events back into this one activity.
 */
public class Audio313812 extends AndromoActivity
                  implements View.OnClickListener,
                             AudioListAdapter.ItemClickListener,
                             AudioListAdapter.ContextMenuListener
{
   private static boolean featureEnabled = true;
   /**
    * Static, so one checker serves every instance; isParentReachable asks it whether the
    * "material" theme is available.
    */
   private static AndromoActivity.ThemeChecker themeChecker =
      new AndromoActivity.ThemeChecker();
   /**
    * Last text put in the track-title view. It is saved with the instance state and compared
    * against the no_track string to decide whether to blank the title when playback stops.
    */
   private String statusText;
   /**
    * Swatch color from onToolbarSwatchReady; it becomes the background of the music_controls bar.
    */
   private int toolbarColor;
   /**
    * -1 means not yet resolved. onCreate fills it from ResourceHelper, and share messages use the
    * resolved label when no track text is available.
    */
   int sourceLabelRes = -1;
   /**
    * Set in onServiceConnected and cleared in onDestroy. Most playback controls skip their work
    * while it is null.
    */
   private AudioService audioService;
   /**
    * Playlist shown in the list. It is replaced by the service's instance when both are the same
    * playlist, and by the manager's loaded playlist on LOADED or EXPANDED broadcasts.
    */
   private Playlist playlist;
   /**
    * Re-read from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Looked up again by each updateSeekBar call and set to null in onStop; progressUpdater stops
    * rescheduling itself once it finds this null.
    */
   private SeekBar seekBar;
   private TextView totalTimeView;
   private TextView currentTimeView;
   /**
    * Looked up lazily by setTrackTitle. playTrack and onStop set it to null, which makes the next
    * updateSeekBar refill the title from the service's now-playing text.
    */
   private TextView trackTitleView;
   /**
    * Play and pause share one slot in the bar; updatePlayPauseButtons shows exactly one of them at
    * a time.
    */
   private ImageButton playButton = null;
   private ImageButton pauseButton = null;
   /**
    * Reused by showToast, so a quick run of mode changes updates one toast's text instead of
    * queuing a new toast for each change.
    */
   private Toast toast = null;
   /**
    * Cancelled and set to null in onStop.
    */
   private CacheSyncTask cacheTask;
   /**
    * Tint for play, pause, prev, next and the title and time text. applyThemeColors replaces this
    * starting value with the toolbar theme's primary text color or the swatch text color.
    */
   private int activeColor = 0xDFFFFFFF;
   /**
    * Tint for the shuffle and repeat indicators while those modes are off. applyThemeColors
    * derives it from the toolbar theme's secondary text color.
    */
   private int inactiveColor = 0xDFFFFFFF;
   /**
    * True only between onServiceConnected and either onServiceDisconnected or onStop.
    */
   private boolean serviceBound = false;
   /**
    * Marks that bindService was called, so onStart does not bind twice and onStop unbinds even
    * when the connection never completed.
    */
   private boolean serviceBindRequested = false;
   /**
    * Set when the framework asks for a retained non-configuration instance, and cleared in
    * onPause.
    */
   private boolean retainingInstance;
   /**
    * These flags are private and only read here. Each gates one context-menu entry, or the share
    * action in the options menu.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;
   /**
    * Records a request to show the refresh spinner made before refreshItem existed;
    * onCreateOptionsMenu honours it once the item is found.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps its refresh entry; onCreate sets it only when the playlist is
    * expandable.
    */
   private boolean needRefreshAction;
   /**
    * Refresh menu item whose action view is swapped for a progress spinner. It is null when the
    * menu has no refresh entry.
    */
   private MenuItem refreshItem;
   /**
    * True when Playlist.isExpandable reports that the track resource arrays must go through the
    * playlist manager instead of being built in place.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next service connection or list refresh starts track 0. onCreate resets it to
    * false.
    */
   private boolean scrollPending;
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   /**
    * Non-null exactly while registered. It is registered in onStart and unregistered and nulled in
    * onStop.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheService cacheService;
   /**
    * Set from bindService's return value in onStart and from the connection callbacks; onStop
    * unbinds only when it is true.
    */
   private boolean cacheBound;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * -1 means no pending request. Otherwise it holds the context-menu group (1 ringtone, 2
    * notification, 3 alarm) waiting for a settings or permission result, and pendingTrackIndex
    * holds the list position.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   private CacheLoader loadingHelper;
   /**
    * True while the track-info dialog (id 2) is open. It is saved across recreation so that the
    * dialog text and scroll position can be restored.
    */
   boolean showingTrackInfo;
   /**
    * Content view inflated in onCreateDialog for id 2 and filled in onPrepareDialog.
    */
   private View trackInfoView;
   /**
    * Text shown in the track-info dialog. loadTrackInfo fills these fields, and
    * onSaveInstanceState and onCreate carry them across recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll offset of the info dialog. It is captured on save and reapplied after layout
    * in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * Metadata fetch started when the progress dialog (id 3) is prepared. Cancelling that dialog or
    * onDestroy cancels it, and showTrackInfo clears it when results arrive.
    */
   FetchTrackInfoTask pendingTask;
   /**
    * Item whose info is being fetched. It is saved as a Parcelable, so a recreated activity knows
    * a fetch was under way.
    */
   AudioItem pendingItem;
   /**
    * URL that isNewBadHtml compares against; a live stream whose URL equals it skips the metadata
    * fetch. It is restored from the saved key LastBad7Html.
    */
   volatile String lastBadHtml;
   /**
    * Created on the thread that builds the activity; task callbacks post dialog work through it.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation recorded in onCreate; -1 until a display is found.
    */
   private int lastRotation = -1;
   /**
    * Phase flag for the blinker: each tick applies the current value and then flips it.
    */
   private boolean blinkVisible = false;

   /**
    * On connect, reconciles this screen's playlist with whatever the service already holds, then
    * refreshes the controls.
    */
   private ServiceConnection playbackConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // Takes the service from the binder's weak-style reference; the cast assumes the binder
         // is a ServiceBinder.
         audioService =
            (AudioService)((ServiceBinder)service).serviceRef.get();
         serviceBound = true;
         // Seek bar, time labels and play/pause buttons can be filled now that the service is
         // known.
         updateSeekBar();

         // A paused player gets a blinking time readout; despite its name, stopBlinking is the
         // call that starts the blinker.
         if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
            stopBlinking();

         if ((playlist != null) && (audioService != null))
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            if ((servicePlaylist != null) &&
                (servicePlaylist.size() != 0))
            {
               // The service already has this playlist, so the screen adopts the service's
               // instance and the adapter is pointed at it. Autoplay is turned off so nothing
               // starts by itself.
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  AudioListAdapter adapter =
                     (AudioListAdapter)recyclerView.getAdapter();

                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }

            else
            {
               // The service has no tracks yet, so it receives this playlist with autoplay off and
               // the start index at 0.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // A pending autostart request plays the first track as soon as the service is
            // available.
            if (scrollPending)
            {
               playTrack(0);
               scrollPending = false;
            }
         }

         // Shuffle and repeat icons are redrawn from the stored preferences.
         updateIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // The cache service comes from the same binder type as the playback service.
         cacheService =
            (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;
         // On every connect the service is given this activity's own cache file name to save
         // under.
         cacheService.requestSave("Audio313812_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // loadingHelper is dropped together with the cache service.
         loadingHelper = null;
      }
   };

   /**
    * Each tick flips currentTimeView between visible and invisible, so the time readout blinks
    * while the blinker runs. Ticks do nothing until the view has been looked up.
    */
   private BlinkController progressBlinker = new BlinkController(
      new Runnable()
      {
         @Override
         public final void run()
         {
            if (currentTimeView != null)
            {
               if (blinkVisible)
                  currentTimeView.setVisibility(View.VISIBLE);

               else
                  currentTimeView.setVisibility(View.INVISIBLE);

               blinkVisible = !blinkVisible;
            }
         }
      });

   /**
    * Polls the service position once a second. The runnable reposts itself on the seek bar only
    * while the service is playing, so the loop ends when playback stops, the service is gone, or
    * onStop sets seekBar to null.
    */
   private Runnable progressUpdater =
      new Runnable()
      {
         @Override
         public final void run()
         {
            if (audioService == null)
               return;

            if (seekBar != null)
            {
               int savedProgress;

               savedProgress = audioService.getPosition();

               // getPosition returns -1 when there is no position; the bar still receives -1, but
               // the text shows 0:00 instead of a formatted time.
               if (savedProgress != -1)
               {
                  seekBar.setProgress(savedProgress);
                  setCurrentTimeText(TimeFormatter.format(savedProgress));
               }

               else
               {
                  seekBar.setProgress(savedProgress);
                  setCurrentTimeText("0:00");
               }

               // The next tick is scheduled only while the service reports playing.
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      };

   /**
    * Static entry point for callback classes that hold an Audio313812 reference; it forwards to
    * the private showTrackInfo.
    */
   static void showTrackInfo(Audio313812 audio, AudioItem item, TrackMetadata metadata)
   {
      audio.showTrackInfo(item, metadata);
   }

   /**
    * Lets callback classes reset the saved dialog scroll offset.
    */
   static void resetTrackInfoScroll(Audio313812 audio)
   {
      audio.trackInfoScrollY = 0;
   }

   /**
    * Lets callback classes clear the item whose info was requested.
    */
   static void clearTrackInfoItem(Audio313812 audio)
   {
      audio.pendingItem = null;
   }

   /**
    * Lets callback classes drop the finished or failed metadata task.
    */
   static void clearTrackInfoTask(Audio313812 audio)
   {
      audio.pendingTask = null;
   }

   /**
    * Yields "audio_event": "Audio" is lower-cased to "audio" and "_event" is appended.
    */
   private static String getAnalyticsEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio313812_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Parent navigation is offered only when the theme checker finds a "material" theme.
    */
   @Override
   protected boolean isParentReachable()
   {
      return themeChecker.isThemeAvailable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * A swatch of -1 leaves the control bar's background unchanged, but the text color still goes
    * to applyThemeColors.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor)
   {
      if (swatchColor != -1)
      {
         LinearLayout musicControls;

         toolbarColor = swatchColor;
         musicControls =
            (LinearLayout)findViewById(R.id.music_controls);

         if (musicControls != null)
            musicControls.setBackgroundColor(toolbarColor);
      }

      applyThemeColors(textColor);
   }

   /**
    * Empty override with no super call, so nothing runs when the user leaves.
    */
   @Override
   protected void onUserLeaveHint()
   {
      // Do nothing
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Inflates the control bar, wires the buttons and restores saved dialog and refresh state. It
    * then obtains a playlist: built directly for a plain playlist, requested from the playlist
    * manager for an expandable one, or left to the manager's broadcast when the manager is already
    * busy.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Local copy of the saved ShowingTrackInfo flag. It is also set when a metadata fetch was
      // pending, and it is used only to choose the load age below.
      boolean showingTrackInfo = false;

      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio313812_activity_title);

      // The ViewStub swaps in the music_controls layout. An inflated id of -1 equals View.NO_ID,
      // so the inflated bar keeps the id from its own layout.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(-1);

         // If inflation yields no view, the stub is hidden so that it takes no space.
         if (stub.inflate() == null)
            stub.setVisibility(View.GONE);
      }

      // Each button is fetched only if not cached already; every control then sends its clicks to
      // onClick.
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton btn;

      btn = (ImageButton)findViewById(R.id.prev);

      if (btn != null)
         btn.setOnClickListener(this);

      btn = (ImageButton)findViewById(R.id.next);

      if (btn != null)
         btn.setOnClickListener(this);

      btn = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (btn != null)
         btn.setOnClickListener(this);

      btn = (ImageButton)findViewById(R.id.indicator_repeat);

      if (btn != null)
         btn.setOnClickListener(this);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Fixed size means adapter changes do not trigger a re-measure of the RecyclerView itself.
      recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved once per instance; -1 marks it as not yet looked up.
      if (sourceLabelRes == -1)
         sourceLabelRes = ResourceHelper.getAppLabelRes(this);

      if (savedInstanceState != null)
      {
         this.showingTrackInfo =
            showingTrackInfo =
               savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem =
            (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

         // A fetch in progress counts as showing info for the age choice below, but the field
         // showingTrackInfo keeps its saved value.
         if (pendingItem != null)
            showingTrackInfo = true;

         trackInfoTitle =
            savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum =
            savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist =
            savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear =
            savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast =
            savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription =
            savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY =
            savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");

         // Restored status text goes into the title view at once, before any service connection.
         if (statusText != null)
            setTrackTitle(statusText);

         startProgressWhenReady =
            savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction =
            savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable =
            savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      scrollPending = false;

      // If the playlist manager is idle, this instance decides between expanding through the
      // manager and building the playlist in place. If the manager is loading or expanding, its
      // broadcast will deliver the playlist instead.
      if (!Audio313812_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable =
            Playlist.isExpandable(this,
               R.array.Audio313812_track_types,
               R.array.Audio313812_track_files);

         if (playlistExpandable)
         {
            this.needRefreshAction = true;
            // The age is 86400000 ms (24 hours) on a fresh start. It is 0 after a recreation that
            // was showing track info or had a fetch pending.
            loadPlaylist((showingTrackInfo == false) && (this.showingTrackInfo == false) ?
               86400000L : 0L);
         }

         else
         {
            // A non-expandable playlist is built synchronously from four parallel resource arrays
            // under a fixed id, takes its shuffle and repeat modes from preferences, and is shown
            // at once.
            Playlist.PlaylistBuilder builder =
               new Playlist.PlaylistBuilder(this);

            builder.id = "Audio313812/playlist_792606_671848_313812";

            builder = builder.fromResources(this,
                     R.array.Audio313812_track_files,
                     R.array.Audio313812_track_titles,
                     R.array.Audio313812_track_descriptions,
                     R.array.Audio313812_track_types);

            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = this.getClass().getName();
            playlist = builder.build();
            refreshList();
         }
      }

      else
      {
         // With the manager busy, only a fresh launch recomputes expandability; a recreation keeps
         // the restored values.
         if (savedInstanceState == null)
         {
            playlistExpandable =
               Playlist.isExpandable(this,
                  R.array.Audio313812_track_types,
                  R.array.Audio313812_track_files);
            this.needRefreshAction = playlistExpandable;
         }

         // An expansion in progress shows the spinner now, or marks it to be shown once the menu
         // exists.
         if (Audio313812_PlaylistManager.isExpanding(this))
            showRefreshProgress();
      }

      // Up/Down buttons always affect "Music/media volume"
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      // A null display leaves lastRotation at -1.
      if (display != null)
         lastRotation = display.getRotation();

      // -1 makes applyThemeColors take its colors from the toolbar theme.
      applyThemeColors(-1);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // The flag is set before the base class supplies the retained object.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // 50 is the request code used by requestWriteSettingsThenSet for the system settings page.
      // On return, a granted permission resumes the stored set-as request through the storage
      // check; otherwise the pending request is dropped.
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            // Both pending values must be set; a request cleared by a dialog cancel does not
            // resume.
            if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
               handleStoragePermission(pendingRequestCode, pendingTrackIndex);
         }

         else
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      // The base class sees every result, including code 50.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public void onSaveInstanceState(Bundle state)
   {
      // The keys written here are the ones onCreate reads back, so a renamed key must change in
      // both places.
      super.onSaveInstanceState(state);

      // Written only while a fetch is pending; when absent, onCreate reads back null.
      if (pendingItem != null)
         state.putParcelable("GettingTrackInfo", pendingItem);

      state.putString("LastBad7Html", lastBadHtml);
      state.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is captured only while the info dialog is showing. Otherwise the key is
      // not written and onCreate falls back to 0.
      if ((showingTrackInfo == true) && (trackInfoView != null))
      {
         View scrollView;

         scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            state.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      state.putString("TrackInfoTitle", trackInfoTitle);
      state.putString("TrackInfoAlbum", trackInfoAlbum);
      state.putString("TrackInfoArtist", trackInfoArtist);
      state.putString("TrackInfoYear", trackInfoYear);
      state.putString("TrackInfoShoutcast", trackInfoShoutcast);
      state.putString("TrackInfoDescription", trackInfoDescription);
      state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      state.putBoolean("NeedRefreshAction", needRefreshAction);
      state.putBoolean("PlaylistIsExpandable", playlistExpandable);
      state.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle state)
   {
      super.onRestoreInstanceState(state);
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // The first visible row, player state and current index are persisted on every pause.
      savePlaylistState();
      retainingInstance = false;
   }

   /**
    * For an expandable playlist, coming back to the foreground resets ads and reads the manager's
    * stored status. EXPANDED starts a new expansion, SAVED loads a copy up to 24 hours old, and
    * any other status does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         PlaylistStatus status;

         AdManager.reset();
         status = Audio313812_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }

         if (status == PlaylistStatus.SAVED)
            loadPlaylist(86400000L);
      }
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // A metadata fetch still running is cancelled so its callback does not reach a destroyed
      // activity.
      if (pendingTask != null)
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }

      pendingItem = null;
      audioService = null;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();

      // The inflated menu is then trimmed: share is kept as an always-visible action only when
      // enabled, and refresh only when needed.
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareActionEnabled)
      {
         MenuItem item;

         item = menu.findItem(R.id.share);

         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }

      else
      {
         menu.removeItem(R.id.share);
      }

      // refreshItem is captured here because the spinner methods can only swap its action view
      // once the menu exists.
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);

         // A spinner requested before the menu existed is shown now that refreshItem is known.
         if (startProgressWhenReady)
            showRefreshProgress();
      }

      else
      {
         refreshItem = null;
         // Removing the entry and nulling refreshItem makes the spinner calls fall back to setting
         // startProgressWhenReady.
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the submenu items that match the stored modes. SEQUENTIAL maps to shuffle_mode_off and
    * any other shuffle mode to shuffle_mode_on; repeat starts at off and switches to single or all
    * for ONE_TRACK and ALL_TRACKS.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem sm;

      sm = menu.findItem(R.id.shuffle_mode);

      if (sm != null)
      {
         SubMenu shuffleMenu;

         shuffleMenu = sm.getSubMenu();

         if (shuffleMenu != null)
         {
            MenuItem item;

            item = shuffleMenu.findItem(getShuffleMode() ==
                                        Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

            if (item != null)
               item.setChecked(true);
         }
      }

      sm = menu.findItem(R.id.repeat_mode);

      if (sm != null)
      {
         SubMenu repeatMenu;

         repeatMenu = sm.getSubMenu();

         if (repeatMenu != null)
         {
            MenuItem item;
            int mode;
            Playlist.RepeatMode rm;

            mode = R.id.repeat_mode_off;
            rm = getRepeatMode();

            switch (rm)
            {
               case ONE_TRACK:
               {
                  mode = R.id.repeat_mode_single;
                  break;
               }

               case ALL_TRACKS:
               {
                  mode = R.id.repeat_mode_all;
                  break;
               }

               default:
               {
                  break;
               }
            }

            item = repeatMenu.findItem(mode);

            if (item != null)
               item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Handled items return true. Unhandled ones, including both shuffle choices, fall through to
      // the base class, whose result becomes the return value.
      boolean handled = false;

      switch (item.getItemId())
      {
         // goto_current_track only shows a toast saying there is no current track.
         case R.id.goto_current_track :
         {
            Toast.makeText(this,
                           R.string.no_current_track,
                           Toast.LENGTH_LONG).show();

            handled = true;
            break;
         }

         case R.id.refresh :
         {
            // The list position is saved before a fresh expansion is requested, which also shows
            // the spinner.
            savePlaylistState();
            expandPlaylist();

            {
               String eventName;
               String activity;

               eventName = getAnalyticsEventName();
               activity = getActivityTitleForAnalytics();
            }

            handled = true;
            break;
         }

         // The share text comes from the service's now-playing text when it has a track, else from
         // the local current item, else a generic message with the app label. For example, text
         // "Song" for a link-shared item becomes the listening_to text for "Song", a space, and
         // the item's URI.
         case R.id.share :
         {
            String msg;

            msg = "";

            if ((audioService != null) && (audioService.hasTrack()))
            {
               String s;
               AudioItem currentItem;

               s = audioService.getNowPlayingText();

               // The no_track placeholder is not treated as a title.
               if ((s != null) && (s.length() > 0) &&
                   !s.equals(getString(R.string.no_track)))
               {
                  msg = getString(R.string.listening_to, s);
               }

               currentItem = audioService.getCurrentItem();

               if ((currentItem != null) && (currentItem.isLinkShared()))
               {
                  if (msg.length() > 0)
                     msg = msg + " ";

                  msg = msg + currentItem.uri;
               }
            }

            else
            if ((playlist != null) && (playlist.getCurrentIndex() != -1))
               msg = getNowPlayingText(playlist.getCurrentItem());

            // Any empty result gets the generic listening_to message with the app label.
            if (msg.length() == 0)
            {
               msg = getString(R.string.listening_to,
                               ResourceHelper.getAppLabel(this, sourceLabelRes));
            }

            Intent i;

            i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(i);
            handled = true;
            break;
         }

         case R.id.stop :
         {
            if (audioService != null)
            {
               // Stop is requested through a service intent with the service's own stop action,
               // not by a direct call.
               Intent intent =
                  new Intent(audioService.getStopAction(),
                             null,
                             this,
                             audioService.getClass());

               startService(intent);
            }

            handled = true;
            break;
         }

         case R.id.repeat_mode_off :
         {
            // Repeat choices count as handled only when a playlist exists; without one they fall
            // through to the base class.
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }

            break;
         }

         case R.id.repeat_mode_single :
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }

            break;
         }

         case R.id.repeat_mode_all :
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }

            break;
         }

         // Shuffle choices apply without marking the item handled.
         case R.id.shuffle_mode_off :
         {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }

         case R.id.shuffle_mode_on :
         {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
      }

      if (!handled)
      {
         if (!super.onOptionsItemSelected(item))
            return false;
      }

      return true;
   }

   /**
    * onCreateContextMenu stores the list position as the item id and the action as the group id.
    * An id of -1 carries no position, so the base class handles it.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int position = item.getItemId();

      if (position == -1)
         return super.onContextItemSelected(item);

      switch (item.getGroupId())
      {
         // Setting a sound first needs the write-settings permission. If it is granted, the flow
         // goes straight to the storage check; otherwise the user is asked to open the system
         // settings page.
         case 1: // Set as ringtone
         {
            if (ringtoneMenuEnabled)
            {
               if (canWriteSettings())
                  handleStoragePermission(1, position);

               else
                  requestWriteSettingsThenSet(1, position);
            }

            break;
         }

         case 2: // Set as notification sound
         {
            if (notificationMenuEnabled)
            {
               if (canWriteSettings())
                  handleStoragePermission(2, position);

               else
                  requestWriteSettingsThenSet(2, position);
            }

            break;
         }

         case 3: // Set as alarm sound
         {
            if (alarmMenuEnabled)
            {
               if (canWriteSettings())
                  handleStoragePermission(3, position);

               else
                  requestWriteSettingsThenSet(3, position);
            }

            break;
         }

         // Shares the tapped item's formatted text rather than the playing track; without a
         // playlist or item a toast reports the error.
         case 4: // Share
         {
            if (shareMenuEnabled)
            {
               Intent i = null;
               AudioItem audioItem;

               if (playlist != null)
               {
                  audioItem = playlist.getItem(position);

                  if (audioItem != null)
                  {
                     String msg;

                     msg = getNowPlayingText(audioItem);

                     if (msg.length() == 0)
                     {
                        msg = getString(R.string.listening_to,
                                        ResourceHelper.getAppLabel(this, sourceLabelRes));
                     }

                     i = new Intent(android.content.Intent.ACTION_SEND);
                     i.setType("text/plain");
                     i.putExtra(Intent.EXTRA_TEXT, msg);
                  }

                  else
                  {
                     Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                  }
               }

               else
               {
                  Toast.makeText(this,
                                 R.string.error_no_playlist,
                                 Toast.LENGTH_LONG).show();
               }

               if (i != null)
                  startActivity(i);
            }

            break;
         }

         // Stores the item and shows progress dialog 3; that dialog's onPrepareDialog starts the
         // metadata fetch.
         case 6: // Show detailed information
         {
            AudioItem audioItem;

            if (playlist != null)
            {
               audioItem = playlist.getItem(position);

               if (audioItem != null)
               {
                  audioItem.streamType.isLive();
                  // The item is kept in the field because onPrepareDialog reads it from there, not
                  // from a parameter.
                  pendingItem = audioItem;
                  showDialog(3);
               }
            }

            break;
         }

         // Only downloadable items that are not live streams are cached. With the cache service
         // bound the download is requested directly; otherwise a DOWNLOAD intent starts the
         // service. Both paths pass autoplay true here, where case 12 passes false.
         case 11: // Cache and Autoplay
         {
            AudioItem audioItem;

            if (playlist != null)
            {
               audioItem = playlist.getItem(position);

               if ((audioItem != null) && (audioItem.isDownloadable()) &&
                   !audioItem.streamType.isLive())
               {
                  if (cacheService != null)
                     cacheService.download(audioItem.uri, false, true);

                  else
                  {
                     Intent intent;

                     intent =
                        new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.DOWNLOAD",
                                   null,
                                   getApplicationContext(),
                                   AudioCacheService.class);

                     intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI",
                                     audioItem.uri);
                     intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.AUTOPLAY",
                                     true);
                     startService(intent);
                  }

                  {
                     String category;
                     String action;

                     category = getAnalyticsEventName();
                     action = getActivityTitleForAnalytics();
                  }
               }
            }

            break;
         }

         // Same as case 11 but without autoplay: false as the download call's last argument and as
         // the AUTOPLAY extra.
         case 12: // Cache Only
         {
            AudioItem audioItem;

            if (playlist != null)
            {
               audioItem = playlist.getItem(position);

               if ((audioItem != null) && (audioItem.isDownloadable()) &&
                   !audioItem.streamType.isLive())
               {
                  if (cacheService != null)
                     cacheService.download(audioItem.uri, false, false);

                  else
                  {
                     Intent intent;

                     intent =
                        new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.DOWNLOAD",
                                   null,
                                   getApplicationContext(),
                                   AudioCacheService.class);

                     intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI",
                                     audioItem.uri);
                     intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.AUTOPLAY",
                                     false);
                     startService(intent);
                  }
               }
            }

            break;
         }

         case 13: // Stop Download
         {
            AudioItem audioItem;

            // Cancelling needs a bound cache service; there is no intent fallback as there is for
            // downloading.
            if ((playlist != null) && (cacheService != null))
            {
               audioItem = playlist.getItem(position);

               if (audioItem != null)
                  cacheService.cancelDownload(audioItem.uri);
            }

            break;
         }

         // Groups 14 and 15 both play the item at this position.
         case 14: // Play
         case 15:
         {
            playTrack(position);

            {
               String category;
               String action;

               category = getAnalyticsEventName();
               action = getActivityTitleForAnalytics();
            }

            break;
         }

         case 16: // Pause
         {
            // Pause acts only when this item is the current track of the playlist the service
            // holds.
            if ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position))
            {
               Intent intent;

               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               intent =
                  new Intent(audioService.getPauseAction(),
                             null,
                             this,
                             audioService.getClass());

               startService(intent);
            }

            break;
         }

         case 17: // Stop
         {
            // Stop has the same guard as pause: same playlist in the service and this item is its
            // current one.
            if ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position))
            {
               Intent intent;

               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               intent =
                  new Intent(audioService.getStopAction(),
                             null,
                             this,
                             audioService.getClass());

               startService(intent);
            }

            break;
         }

         case 18: // Reset Progress
         {
            // For the current track the player also seeks to 0 and the cached progress is reset.
            // For any other track only the cached progress is reset, which needs a bound cache
            // service. The list redraws only if something was reset.
            if ((audioService != null) && (playlist != null))
            {
               boolean refresh = false;

               if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                   playlist.isCurrentIndex(position))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);

                  if (cacheService != null)
                     cacheService.setProgress(playlist.getUri(position), 0);

                  refresh = true;
               }

               else
               if (cacheService != null)
               {
                  cacheService.setProgress(playlist.getUri(position), 0);
                  refresh = true;
               }

               if (refresh)
               {
                  RecyclerView.Adapter adapter;

                  adapter = recyclerView.getAdapter();

                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }

            break;
         }

         case 19: // Delete Cached File
         {
            AudioItem audioItem;

            if (playlist != null)
            {
               audioItem = playlist.getItem(position);

               if (audioItem != null)
               {
                  // Deletion uses the bound service when present, otherwise a DELETE intent with
                  // the item URI starts it.
                  if (cacheService != null)
                     cacheService.deleteDownload(audioItem.uri);

                  else
                  {
                     Intent intent;

                     intent =
                        new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.DELETE",
                                   null,
                                   getApplicationContext(),
                                   AudioCacheService.class);

                     intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI",
                                     audioItem.uri);
                     startService(intent);
                  }
               }
            }

            break;
         }

         default:
         {
            return super.onContextItemSelected(item);
         }
      }

      return true;
   }

   @Override
   public void onItemClick(int position)
   {
      // Negative positions carry no row and are ignored.
      if (position < 0)
         return;

      playTrack(position);

      {
         String eventName = getAnalyticsEventName();
         String activity;

         activity = getActivityTitleForAnalytics();
      }
   }

   /**
    * Each entry's item id is the list position and its group id the action that
    * onContextItemSelected dispatches on. The info entry appears only when the item exists, and
    * the ringtone entry only on devices with a phone radio.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int viewIndex)
   {
      if (playlist != null)
      {
         if (playlist.isValidIndex(viewIndex))
         {
            AudioItem item;

            item = playlist.getItem(viewIndex);

            if (item != null)
            {
               menu.setHeaderTitle(item.title);
               menu.add(6,
                        viewIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            }

            else
               menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasPhoneRadio())
            {
               menu.add(1,
                        viewIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
               menu.add(2,
                        viewIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
               menu.add(3,
                        viewIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
               menu.add(4,
                        viewIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
         }
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      // Dialog 2 is filled from the saved track-info fields; dialog 3 starts the metadata fetch.
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case 2:
         {
            // Skipped unless the info view exists and the flag says the dialog should show its
            // contents.
            if ((showingTrackInfo == true) && (trackInfoView != null))
            {
               TextView tv;
               View heading;
               View hr;
               boolean showProperty;

               tv = (TextView)trackInfoView.findViewById(R.id.title_text);

               if (tv != null)
               {
                  // A null or empty title shows the track_has_no_title string instead.
                  tv.setText((trackInfoTitle != null) &&
                             (trackInfoTitle.length() > 0) ?
                             trackInfoTitle :
                             getString(R.string.track_has_no_title));
               }

               // Artist, album, year, shoutcast and description each show heading, rule and text
               // together only when their string is non-empty. Otherwise all three views are GONE,
               // so the dialog never shows an empty section.
               heading =
                  trackInfoView.findViewById(R.id.artist_heading);
               hr = trackInfoView.findViewById(R.id.artist_line);
               tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
               showProperty = false;

               if ((trackInfoArtist != null) &&
                   (trackInfoArtist.length() > 0))
               {
                  showProperty = true;
               }

               if (showProperty)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);

                  if (hr != null)
                     hr.setVisibility(View.VISIBLE);

                  if (tv != null)
                  {
                     tv.setText(trackInfoArtist);
                     tv.setVisibility(View.VISIBLE);
                  }
               }

               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);

                  if (hr != null)
                     hr.setVisibility(View.GONE);

                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               hr = trackInfoView.findViewById(R.id.album_line);
               tv = (TextView)trackInfoView.findViewById(R.id.album_text);
               showProperty = false;

               if ((trackInfoAlbum != null) &&
                   (trackInfoAlbum.length() > 0))
               {
                  showProperty = true;
               }

               if (showProperty)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);

                  if (hr != null)
                     hr.setVisibility(View.VISIBLE);

                  if (tv != null)
                  {
                     tv.setText(trackInfoAlbum);
                     tv.setVisibility(View.VISIBLE);
                  }
               }

               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);

                  if (hr != null)
                     hr.setVisibility(View.GONE);

                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               hr = trackInfoView.findViewById(R.id.year_line);
               tv = (TextView)trackInfoView.findViewById(R.id.year_text);
               showProperty = false;

               if ((trackInfoYear != null) &&
                   (trackInfoYear.length() > 0))
               {
                  showProperty = true;
               }

               if (showProperty)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);

                  if (hr != null)
                     hr.setVisibility(View.VISIBLE);

                  if (tv != null)
                  {
                     tv.setText(trackInfoYear);
                     tv.setVisibility(View.VISIBLE);
                  }
               }

               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);

                  if (hr != null)
                     hr.setVisibility(View.GONE);

                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               hr = trackInfoView.findViewById(R.id.shoutcast_line);
               tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               showProperty = false;

               if ((trackInfoShoutcast != null) &&
                   (trackInfoShoutcast.length() > 0))
               {
                  showProperty = true;
               }

               if (showProperty)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);

                  if (hr != null)
                     hr.setVisibility(View.VISIBLE);

                  if (tv != null)
                  {
                     tv.setText(trackInfoShoutcast);
                     tv.setVisibility(View.VISIBLE);
                  }
               }

               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);

                  if (hr != null)
                     hr.setVisibility(View.GONE);

                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               hr = trackInfoView.findViewById(R.id.description_line);
               tv = (TextView)trackInfoView.findViewById(R.id.description_text);
               showProperty = false;

               if ((trackInfoDescription != null) &&
                   (trackInfoDescription.length() > 0))
               {
                  showProperty = true;
               }

               if (showProperty)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);

                  if (hr != null)
                     hr.setVisibility(View.VISIBLE);

                  if (tv != null)
                  {
                     tv.setText(trackInfoDescription);
                     tv.setVisibility(View.VISIBLE);

                     ScrollView scroll;

                     scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                     if (scroll != null)
                     {
                        final ScrollView scrollView = scroll;

                        // The scroll is restored in a posted runnable so it runs after the view
                        // has laid out the new text; trackInfoScrollY is read when the runnable
                        // runs.
                        scroll.post(new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }

               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);

                  if (hr != null)
                     hr.setVisibility(View.GONE);

                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }
            }

            break;
         }

         // Chooses a fetcher for the pending item. A live stream queries stream metadata unless
         // its URL equals lastBadHtml, in which case info is shown with empty metadata. An asset
         // reads its own file descriptor, and anything else is fetched remotely by URI.
         case 3:
         {
            AudioItem pendingItem;

            pendingItem = this.pendingItem;

            if (pendingItem != null)
            {
               if (pendingItem.streamType.isLive())
               {
                  if (isNewBadHtml(pendingItem.uri))
                  {
                     this.pendingItem = pendingItem;
                     Audio313812LiveStreamListener callback =
                        new Audio313812LiveStreamListener(this, pendingItem);
                     LiveStreamMetadataTask task =
                        new LiveStreamMetadataTask(callback);

                     // Recording the task lets a cancel of the progress dialog, or onDestroy, stop
                     // it.
                     pendingTask = task;
                     task.execute(new String[] {pendingItem.uri});
                  }

                  else
                     showTrackInfo(pendingItem, TrackMetadata.empty());
               }

               else
               {
                  this.pendingItem = pendingItem;

                  Audio313812TrackInfoListener callback =
                     new Audio313812TrackInfoListener(this, pendingItem);

                  if (pendingItem.isAsset())
                  {
                     AssetMetadataTask task = new AssetMetadataTask(callback);

                     pendingTask = task;

                     try
                     {
                        // Asset path is folder/uri when the playlist has a non-empty folder; for
                        // example folder "tracks" and uri "a.mp3" give "tracks/a.mp3", while a
                        // null folder leaves "a.mp3".
                        String uri = pendingItem.uri;
                        String folder = playlist.folder;
                        String path =
                           ((folder != null) && !"".equals(folder)) ?
                           folder + "/" + uri : uri;

                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                     }

                     catch (IOException e)
                     {
                        // When the asset cannot be opened, the fetch state is cleared and a
                        // fallback runnable for the item is posted instead of failing silently.
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;

                        if (handler != null)
                           handler.post(new Audio313812ItemInfoFallback(this, pendingItem));
                     }
                  }

                  else
                  {
                     RemoteMetadataTask task = new RemoteMetadataTask(callback);

                     pendingTask = task;
                     task.execute(new String[] {pendingItem.uri});
                  }
               }
            }

            else
            {
               // Without a pending item, for example after state was lost, a failure runnable is
               // posted to the handler.
               if (handler != null)
                  handler.post(new Audio313812TrackInfoFailure(this));
            }

            break;
         }
      }
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch(id)
      {
         // Dialog 2 is the info dialog. Closing it with OK or by cancelling clears
         // showingTrackInfo, so it is not restored after recreation.
         case 2 :
         {
            LayoutInflater controlInflater =
               LayoutInflater.from(this);

            // The view is kept in a field because onPrepareDialog refills it each time the dialog
            // is shown.
            trackInfoView =
               controlInflater.inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.audio_context_menu_track_info)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
         }

         // Dialog 3 is an indeterminate progress dialog. Cancelling it while a fetch runs cancels
         // the task and removes the dialog, so the next showDialog(3) builds a fresh one.
         case 3:
         {
            ProgressDialog p;

            p = new ProgressDialog(this);
            p.setMessage(getString(R.string.getting_track_info));
            p.setIndeterminate(true);

            p.setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     if (pendingTask != null)
                     {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                     }
                  }
               });

            return p;
         }

         default:
         {
            return super.onCreateDialog(id);
         }
      }
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      // Each onStart sets up what onStop tears down. Every step is guarded, so a repeated onStart
      // does not bind or register twice.
      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBindRequested)
      {
         serviceBindRequested = true;

         // The START action and a player type of 0 travel with the bind intent; BIND_AUTO_CREATE
         // creates the service if needed.
         Intent intent =
            new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.audio.action.START",
                       null,
                       this,
                       AudioService.class);

         intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.PLAYER_TYPE", 0);

         bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }

      // cacheBound records whether bindService accepted the request, before the connection
      // callback arrives.
      if (!cacheBound)
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      if (audioServiceReceiver == null)
      {
         // Player broadcasts: state change, now-playing text, position, track change and error.
         // The default category lets intents carrying it match.
         IntentFilter filter = new IntentFilter();

         filter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.STATE_CHANGED");
         filter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.POSITION_CHANGED");
         filter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.TRACK_CHANGED");
         filter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
            registerReceiver(audioServiceReceiver, filter);
      }

      if (setRingtoneReceiver == null)
      {
         // Results of SetRingtoneService.
         IntentFilter filter = new IntentFilter();

         filter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();

         if (setRingtoneReceiver != null)
            registerReceiver(setRingtoneReceiver, filter);
      }

      if (playlistManagerReceiver == null)
      {
         // Load, save, expand and error outcomes from the playlist manager for this activity.
         IntentFilter filter = new IntentFilter();

         filter.addAction(
            "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction(
            "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction(
            "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction(
            "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction(
            "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null)
            registerReceiver(playlistManagerReceiver, filter);
      }

      // Refreshes controls for a service that was already bound before this start.
      updateSeekBar();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // An expandable playlist is handed back to the manager for saving unless the manager is
      // already saving or expanding.
      if (playlistExpandable)
      {
         if (!Audio313812_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToService();
      }

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // The blinker is halted so no tick runs while the screen is stopped.
      progressBlinker.stop();

      // Unbinds even when only the request was made, matching the bind issued in onStart or
      // playTrack.
      if (serviceBound || serviceBindRequested)
      {
         unbindService(playbackConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }

      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Dropping these references makes the next start look the views up again and refill the
      // title.
      trackTitleView = null;
      seekBar = null;
      hideRefreshProgress();
   }

   /**
    * A textColor of -1 means the primary text color of the toolbar theme is read; if the theme
    * attribute is missing, activeColor keeps its old value. inactiveColor starts equal to
    * activeColor and becomes the theme's secondary text color when the theme exists.
    */
   private void applyThemeColors(int textColor)
   {
      if (textColor == -1)
      {
         int id =
            ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

         if (id != 0)
         {
            textColor =
               ThemeUtils.getTextColorPrimary(ThemeUtils.getThemeStyle(this, id));
            activeColor = textColor;
         }
      }

      else
         activeColor = textColor;

      inactiveColor = activeColor;
      int id =
         ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (id != 0)
      {
         inactiveColor =
            ThemeUtils.getTextColorSecondary(ThemeUtils.getThemeStyle(this, id),
                                         activeColor);
      }

      ImageView iv;

      iv = (ImageView)findViewById(R.id.play);

      // Transport buttons and time and title text use activeColor; the shuffle and repeat
      // indicators start with inactiveColor.
      if (iv != null)
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      iv = (ImageView)findViewById(R.id.pause);

      if (iv != null)
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      TextView tv;

      tv = (TextView)findViewById(R.id.track_title);

      if (tv != null)
         tv.setTextColor(activeColor);

      tv = (TextView)findViewById(R.id.time_current);

      if (tv != null)
         tv.setTextColor(activeColor);

      iv = (ImageView)findViewById(R.id.prev);

      if (iv != null)
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      iv = (ImageView)findViewById(R.id.next);

      if (iv != null)
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      iv = (ImageView)findViewById(R.id.indicator_shuffle);

      if (iv != null)
         iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

      iv = (ImageView)findViewById(R.id.indicator_repeat);

      if (iv != null)
         iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

      tv = (TextView)findViewById(R.id.time_total);

      if (tv != null)
         tv.setTextColor(activeColor);
   }

   /**
    * Stops the blinker and makes the current time steadily visible; the receiver calls it for the
    * Preparing, Playing and Stopped states.
    */
   private void startBlinking()
   {
      if ((progressBlinker != null) && (currentTimeView != null))
      {
         progressBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Starts the blinker; called when the player is paused.
    */
   private void stopBlinking()
   {
      if (progressBlinker != null)
         progressBlinker.start();
   }

   /**
    * True only when the service holds the same playlist as this screen. The service receiver, seek
    * bar, prev/next and the play/pause buttons depend on it.
    */
   private boolean isPlayingPlaylist()
   {
      return ((audioService != null) &&
              (playlist != null) &&
              (playlist.isSamePlaylist(audioService.getPlaylist())));
   }

   /**
    * Without a refresh item the request is remembered, and onCreateOptionsMenu shows the spinner
    * once the menu exists.
    */
   private void showRefreshProgress()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
         startProgressWhenReady = false;
      }

      else
         startProgressWhenReady = true;
   }

   private void hideRefreshProgress()
   {
      if (refreshItem != null)
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);

      // Cleared in both cases, so a hide also cancels a deferred show.
      startProgressWhenReady = false;
   }

   private void savePlaylistToService()
   {
      // The playlist is placed in the manager's static slot before the SAVE intent is sent; the
      // file name matches the one used for load and expand.
      Intent intent =
         new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.action.SAVE",
                    null,
                    this,
                    Audio313812_PlaylistManager.class);

      intent.putExtra(
         "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME",
         "Audio313812_playlist.json");

      Audio313812_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }

   private void expandPlaylist()
   {
      // Puts a new builder playlist carrying only id, source, modes and owner in the manager's
      // slot. It then asks the manager to expand the four resource arrays and save afterwards; the
      // result comes back as PLAYLIST_EXPANDED.
      Intent intent =
         new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.action.EXPAND",
                    null,
                    getApplicationContext(),
                    Audio313812_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Audio313812/playlist_792606_671848_313812";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      Audio313812_PlaylistManager.setLoadedPlaylist(builder.build());

      intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Audio313812_track_files);
      intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Audio313812_track_titles);
      intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Audio313812_track_descriptions);
      intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Audio313812_track_types);
      intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME",
                      "Audio313812_playlist.json");
      intent.putExtra(
         "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshProgress();
   }

   /**
    * Asks the manager to load the saved JSON playlist, passing the age limit in milliseconds. The
    * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMilliSecs)
   {
      Intent intent =
         new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Audio313812_PlaylistManager.class);

      intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME",
                      "Audio313812_playlist.json");

      intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                      maxAgeMilliSecs);

      startService(intent);
   }

   private void refreshList()
   {
      if (recyclerView == null)
         return;

      // The adapter is created on first use and then reused; later calls only swap its playlist.
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new AudioListAdapter(this,
                                              this,
                                              this,
                                              playlist,
                                              R.layout.audio_list_row_audio313812));
      }

      else
      {
         AudioListAdapter adapter;

         adapter = (AudioListAdapter)recyclerView.getAdapter();

         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      SharedPreferences prefs;

      prefs = this.getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
         int firstVisibleItem;

         // Scrolls to the first row saved by savePlaylistState, or to row 0 when none was saved.
         firstVisibleItem =
            prefs.getInt("listIndex", 0);

         if (this.layoutManager != null)
            this.layoutManager.scrollToPosition(firstVisibleItem);
      }

      // A pending autostart plays track 0 only if the service is stopped, or paused on another
      // playlist. A paused copy of this same playlist is left alone, and the flag is cleared
      // either way.
      if (scrollPending && (playlist != null) && (audioService != null))
      {
         boolean samePlaylist =
            playlist.isSamePlaylist(audioService.getPlaylist());

         // Start at the first track unless this playlist is paused in the service.

         if (audioService.isStopped() ||
             (audioService.isPaused() && !samePlaylist))
         {
            playTrack(0);
         }

         scrollPending = false;
      }
   }

   /**
    * Marks the index as current. If the adapter has an item there and the service is bound, it
    * hands the service this playlist and sends a play intent carrying the index.
    */
   private void playTrack(int audioIndex)
   {
      if (playlist != null)
         playlist.setCurrentIndex(audioIndex);

      AudioListAdapter adapter;
      AudioItem item;

      adapter = (AudioListAdapter)recyclerView.getAdapter();
      item = (adapter != null ? (AudioItem)adapter.getItem(audioIndex) : null);

      if ((item != null) && (audioService != null))
      {
         Intent intent;

         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         intent =
            new Intent(audioService.getPlayAction(),
                       null,
                       this,
                       audioService.getClass());

         intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.TRACK_INDEX", audioIndex);
         startService(intent);
         // Clearing the cached title view makes the next updateSeekBar refill the title with the
         // new now-playing text.
         trackTitleView = null;

         // After a disconnect the same play intent is reused to bind again; otherwise the controls
         // refresh immediately.
         if (!serviceBound)
         {
            serviceBindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
         }

         else
            updateSeekBar();
      }
   }

   private void savePlaylistState()
   {
      if (this.layoutManager != null)
      {
         int firstVisibleItem;

         // Saves the first fully visible row; when none is fully visible, RecyclerView.NO_POSITION
         // is stored as 0.
         firstVisibleItem =
            this.layoutManager.findFirstCompletelyVisibleItemPosition();

         if (firstVisibleItem == RecyclerView.NO_POSITION)
            firstVisibleItem = 0;

         SharedPreferences prefs;

         prefs = this.getPreferences(Context.MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor editor;

            editor = prefs.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", firstVisibleItem);

               if (playlist != null)
               {
                  // The player state name and current index are stored alongside the row;
                  // refreshList reads back only listIndex.
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               // commit writes synchronously, so the values are on disk before onPause returns.
               editor.commit();
            }
         }
      }
   }

   private void setTrackTitle(String trackTitle)
   {
      // The text is recorded even when the view is not found, so it is still saved and restored.
      statusText = trackTitle;

      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);

      if (trackTitleView != null)
         trackTitleView.setText(trackTitle);
   }

   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);

      if (totalTimeView != null)
         totalTimeView.setText(text);
   }

   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);

      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   /**
    * Ignores every broadcast unless the service is playing this screen's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!Audio313812.this.isPlayingPlaylist())
            return;

         if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.STATE_CHANGED".equals(action))
         {
            String playerStateString =
               intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.STATE");
            intent.getIntExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.PLAYER_TYPE", 0);
            // valueOf throws if the STATE extra is missing or names no PlayerState.
            AudioService.PlayerState playerState =
               AudioService.PlayerState.valueOf(playerStateString);

            switch (playerState)
            {
               // A track being prepared resets the bar and time to zero and shows the service's
               // now-playing text.
               case Preparing :
               {
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());

                  updatePlayPauseButtons(true);
                  startBlinking();

                  if (seekBar != null)
                     seekBar.setProgress(0);

                  setCurrentTimeText("0:00");
                  break;
               }

               // On stop the bar resets and any real title is blanked; the no_track placeholder is
               // kept.
               case Stopped :
               {
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  startBlinking();

                  if ((Audio313812.this.statusText != null) &&
                     !(Audio313812.this.statusText.equals(
                           getString(R.string.no_track))))
                  {
                     setTrackTitle("");
                  }

                  break;
               }

               case Playing :
               {
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  startBlinking();

                  break;
               }

               // Only Paused starts the blinking time readout.
               case Paused :
               {
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  break;
               }

               default :
               {
                  break;
               }
            }

            RecyclerView.Adapter a;

            // The list redraws after any state change so the row indicators follow the player.
            a = recyclerView.getAdapter();

            if (a != null)
               a.notifyDataSetChanged();
         }

         else
         if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // The position comes from the broadcast itself, not from a service call.
               int seekPosition =
                  intent.getIntExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.SEEK_POSITION", 0);

               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }

         else
         if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String npText =
               intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.NOW_PLAYING_TEXT");

            // Empty text shows no_track. While the player is stopped, any other text replaces a
            // real title with an empty one.
            if ((npText == null) || (npText.length() == 0))
               npText = getString(R.string.no_track);

            else
            if ((audioService != null) &&
                audioService.getPlayerState() == AudioService.PlayerState.Stopped)
            {
               if ((Audio313812.this.statusText != null) &&
                  !(Audio313812.this.statusText.equals(
                        getString(R.string.no_track))))
               {
                  npText = "";
               }
            }

            setTrackTitle(npText);
         }

         else
         if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.TRACK_CHANGED".equals(action))
         {
            // Nothing to do here.
         }

         else
         if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.broadcast.ERROR".equals(action))
         {
            String error =
               intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.ERROR_MESSAGE");

            // A non-null error message takes the title slot.
            if (error != null)
               setTrackTitle(error);
         }
      }
   }

   /**
    * Declared receiver with an empty body; nothing in this class registers it.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Registered for the set-ringtone result and error broadcasts; neither branch takes any action.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            // Nothing to do here.
         }

         else
         if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.ERROR".equals(action))
         {
            // Nothing to do here.
         }
      }
   }

   /**
    * Applies playlist manager results: a loaded or expanded playlist replaces the local one, a
    * missing load falls back to expansion, and an expansion error hides the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist p;
            boolean pushPlaylist;

            // Evaluated before the local playlist is replaced. The service receives the new
            // playlist only if it had none or held this same one, so playback of a different
            // playlist is left alone.
            pushPlaylist =
               (audioService != null) &&
               ((audioService.getPlaylist() == null) ||
                 audioService.getPlaylist().isSamePlaylist(playlist));

            repeatMode = getRepeatMode();
            shuffleMode = getShuffleMode();

            p = Audio313812_PlaylistManager.getLoadedPlaylist();

            if (p != null)
            {
               playlist = p;
               // Modes from preferences override whatever the loaded playlist stored.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Carries the service's current track into the new instance and installs it in the
               // service, before the list is redrawn.
               syncPlaylistFromService(playlist);
               refreshList();
               updateIndicators();
               // A loaded playlist is sent back to the manager to be saved.
               savePlaylistToService();

               if (pushPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updateSeekBar();

               if ((audioService != null) && isPlayingPlaylist() &&
                   (audioService.getPlayerState() == AudioService.PlayerState.Paused))
               {
                  stopBlinking();
               }
            }
         }

         else
         if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // A failed or missing load falls back to a full expansion.
            expandPlaylist();
         }

         else
         if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist p;
            boolean pushPlaylist;

            pushPlaylist =
               (audioService != null) &&
               ((audioService.getPlaylist() == null) ||
                 audioService.getPlaylist().isSamePlaylist(playlist));

            repeatMode = getRepeatMode();
            shuffleMode = getShuffleMode();

            p = Audio313812_PlaylistManager.getLoadedPlaylist();

            if (p != null)
            {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistFromService(playlist);
               refreshList();
               updateIndicators();

               if (pushPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // The spinner is hidden even when no playlist was delivered.
            hideRefreshProgress();
         }

         else
         if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Nothing to do here.
         }

         else
         if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313812.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status;
            PlaylistStatus playlistStatus;

            status =
               intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.STATUS");

            if (status != null)
            {
               // valueOf throws if the STATUS extra names no PlaylistStatus.
               playlistStatus = PlaylistStatus.valueOf(status);

               switch (playlistStatus)
               {
                  // Only an expansion error hides the spinner; load and save errors change nothing
                  // here.
                  case ERROR_EXPANDING :
                  {
                     hideRefreshProgress();
                     break;
                  }

                  case ERROR_LOADING :
                  case ERROR_SAVING :
                  default :
                  {
                     break;
                  }
               }
            }
         }
      }
   }

   /**
    * Copies the service's current position into a new playlist, then installs that playlist in the
    * service. For example, if the service is on item X at index 4 of an older copy, X is looked up
    * in the new list by equality and then by URI, and the match becomes current if valid.
    */
   private void syncPlaylistFromService(Playlist synchPlaylist)
   {
      int currentIndex;
      AudioItem currentItem;
      Playlist servicePlaylist;

      // Needs both the service and a playlist; otherwise nothing is changed.
      if ((audioService == null) || (synchPlaylist == null))
         return;

      servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null)
      {
         Playlist.resetSequence();

         // No carry-over is needed when the service playlist equals this.playlist. When it is a
         // different playlist altogether, the method returns without touching the service.
         if (!servicePlaylist.isEqualTo((Object)this.playlist))
         {
            if (!servicePlaylist.isSamePlaylist(synchPlaylist))
               return;

            // Carry the service's current track over to the new playlist.

            currentIndex = servicePlaylist.getCurrentIndex();

            // The service's own index is used only when it points at the item the service is
            // actually on; otherwise the item is searched for in the new list.
            if ((currentIndex == -1) ||
                !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
                   audioService.getCurrentItem()))
            {
               currentItem = audioService.getCurrentItem();

               if (currentItem != null)
               {
                  currentIndex = synchPlaylist.indexOf(currentItem);

                  if (currentIndex == -1)
                     currentIndex = synchPlaylist.indexOfUri(currentItem.uri);
               }

               else
                  currentIndex = -1;
            }

            // An index of -1 or out of range leaves the new playlist's current index as it was.
            if (synchPlaylist.isValidIndex(currentIndex))
               synchPlaylist.setCurrentIndex(currentIndex);
         }

         // The player state is copied whenever the service had a playlist.
         synchPlaylist.playerState = audioService.getPlayerState();
      }

      // Also reached when the service had no playlist, so the new playlist is installed in either
      // case.
      audioService.setPlaylist(synchPlaylist);
      audioService.startIndex = 0;
   }

   /**
    * Background pass that reconciles cache records with the files on disk and with the player's
    * state. It returns true when any record changed, and the list then redraws on the main thread.
    */
   final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
   {
      Audio313812 activity;

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final Boolean doInBackground(Object... params)
      {
         boolean changed;
         boolean download;
         boolean delete;

         changed = false;

         if ((activity.playlist == null) || (activity.cacheService == null))
         {
            if (activity.playlist != null)
            {
               AudioCacheService acs;

               acs = activity.cacheService;
            }
         }

         else
         {
            // As named in the code, download holds isCacheEnabled and delete holds
            // isAutoDownloadEnabled.
            download = CachePreferences.isCacheEnabled();
            delete = CachePreferences.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
               boolean matchesPlaylist;
               AudioItem playerCurrentItem;

               matchesPlaylist =
                  activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

               // When the service is playing another playlist, AudioItem.empty() becomes the
               // comparison target for isCurrentItem.
               playerCurrentItem =
                  (matchesPlaylist ? activity.audioService.getCurrentItem() :
                   AudioItem.empty());

               int size;

               size = activity.playlist.size();

               // The loop checks for cancellation on each item so onStop can end a long pass
               // early.
               for (int index = 0; (index < size) && !isCancelled(); ++index)
               {
                  AudioItem item;

                  item = activity.playlist.getItem(index);

                  if (item == null)
                     continue;

                  String uri;
                  boolean isCurrentItem;

                  uri = item.uri;
                  isCurrentItem = item.isSameAs(playerCurrentItem);

                  if (activity.cacheService.contains(uri))
                  {
                     CacheItem cacheItem;

                     cacheItem = activity.cacheService.getItem(uri);

                     // A record marked downloaded is reset when its file is missing. With download
                     // false, fileExists is false by construction, so every downloaded record is
                     // reset.
                     if (cacheItem.downloaded)
                     {
                        boolean fileExists;

                        fileExists =
                           (download && (activity.cacheService != null) &&
                            (uri != null) && (uri.length() > 0) &&
                            (new File(activity.cacheService.getFilePath(uri)).exists()));

                        if (!fileExists)
                        {
                           activity.cacheService.setDownloaded(uri, false);
                           changed = true;
                        }
                     }

                     CacheItem.CacheState status;

                     status = cacheItem.state;

                     // With delete set, queued items that are downloadable and not live are
                     // requested again. Otherwise a PLAYING or STREAMING record that is not the
                     // player's current item is set to STOPPED.
                     if (delete && (status == CacheItem.CacheState.QUEUED))
                     {
                        if (item.isDownloadable() && !item.streamType.isLive())
                           activity.cacheService.download(item.uri, false, false);
                     }

                     else
                     if (((status == CacheItem.CacheState.PLAYING) ||
                          (status == CacheItem.CacheState.STREAMING)) &&
                         (!matchesPlaylist || !isCurrentItem))
                     {
                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // The current item becomes STREAMING or PLAYING while playing and PAUSED when
                  // paused; in any other state its record is left as it is.
                  if (matchesPlaylist && isCurrentItem)
                  {
                     CacheItem.CacheState newState;

                     if (activity.audioService.isPlaying())
                     {
                        newState = (activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                     }

                     else
                     if (activity.audioService.isPaused())
                        newState = CacheItem.CacheState.PAUSED;

                     else
                     {
                        continue;
                     }

                     activity.cacheService.setStatus(uri, newState);
                     changed = true;
                  }
               }
            }

            else
            {
               // Without a player, only the downloaded-file check runs.
               int size;

               size = activity.playlist.size();

               for (int index = 0; (index < size) && !isCancelled(); ++index)
               {
                  AudioItem item;

                  item = activity.playlist.getItem(index);

                  if (item == null)
                     continue;

                  String uri;

                  uri = item.uri;

                  if (!activity.cacheService.contains(uri))
                     continue;

                  CacheItem cacheItem;

                  cacheItem = activity.cacheService.getItem(uri);

                  if (!cacheItem.downloaded)
                     continue;

                  boolean fileExists;

                  fileExists =
                     (download && (activity.cacheService != null) &&
                      (uri != null) && (uri.length() > 0) &&
                      (new File(activity.cacheService.getFilePath(uri)).exists()));

                  if (fileExists)
                     continue;

                  activity.cacheService.setDownloaded(uri, false);
                  changed = true;
               }
            }
         }

         return changed;
      }

      @Override
      protected final void onPostExecute(Boolean result)
      {
         // The list redraws only for an uncancelled pass that changed something, and only while
         // the activity still has its list.
         if (!isCancelled() && result.booleanValue() &&
             (activity.recyclerView != null))
         {
            RecyclerView.Adapter a;

            a = activity.recyclerView.getAdapter();

            if (a != null)
               a.notifyDataSetChanged();
         }
      }
   }

   private void updateSeekBar()
   {
      // Looked up on every call, because onStop sets the field to null.
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         // The bar is disabled unless the service holds this playlist; in that case the buttons
         // are not updated either.
         if ((audioService == null) || !isPlayingPlaylist())
         {
            seekBar.setEnabled(false);
            return;
         }

         seekBar.setEnabled(true);

         if (audioService.hasTrack())
         {
            // The bar's range is the track duration, so progress values are in the same units as
            // getPosition.
            seekBar.setMax(audioService.getDuration());

            // The title is refilled only after playTrack or onStop has cleared the view reference.
            if (trackTitleView == null)
               setTrackTitle(audioService.getNowPlayingText());

            String timeText;
            int savedProgress;

            savedProgress = audioService.getPosition();

            if (savedProgress != -1)
            {
               seekBar.setProgress(savedProgress);
               timeText = TimeFormatter.format(savedProgress);
            }

            else
            {
               seekBar.setProgress(0);
               timeText = "0:00";
            }

            setCurrentTimeText(timeText);
            // A duration of -1 leaves the total time at 0:00; for example a duration of 0 still
            // goes through TimeFormatter.
            savedProgress = audioService.getDuration();
            timeText = "0:00";

            if (savedProgress != -1)
               timeText = TimeFormatter.format(savedProgress);

            setTotalTimeText(timeText);

            // Starts the one-second updater; it keeps running only while playing.
            if (audioService.isPlaying())
               seekBar.postDelayed(progressUpdater, 1000L);
         }

         else
            seekBar.setProgress(0);

         seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar bar,
                                             int progress,
                                             boolean fromUser)
               {
                  // Only user drags seek, and only on this playlist; the time text follows the
                  // thumb either way.
                  if (fromUser && (audioService != null))
                  {
                     if (isPlayingPlaylist())
                        audioService.seekTo(progress);

                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar)
               {
                  // Nothing to do
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar)
               {
                  // Nothing to do
               }
            });

         // Buttons follow the service's playing flag together with the same-playlist check.
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   private void resetSeekBar()
   {
      // Uses the cached bar when present, so it works after updateSeekBar has already looked it
      // up.
      if (seekBar == null)
         seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
         seekBar.setProgress(0);

      setCurrentTimeText("0:00");
   }

   private void updateIndicators()
   {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * OFF shows the plain repeat icon in inactiveColor and ONE_TRACK the repeat-one icon in
    * activeColor. ALL_TRACKS shows the plain icon and ends tinted with activeColor by the filter
    * applied after the switch.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView button;

      button =
         (ImageView)
         findViewById(R.id.indicator_repeat);

      if (button != null)
      {
         int color;

         switch (repeatMode)
         {
            case OFF:
            {
               button.setImageDrawable(
                  getResources().getDrawable(
                     R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;
            }

            case ONE_TRACK:
            {
               button.setImageDrawable(
                  getResources().getDrawable(
                     R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;
            }

            case ALL_TRACKS:
            {
               button.setImageDrawable(
                  getResources().getDrawable(
                     R.drawable.ic_repeat_black_24dp));
               button.setColorFilter(
                  ThemeUtils.getAttrColor(this,
                                           R.attr.colorPrimary));
               color = activeColor;
               break;
            }

            default:
            {
               button.setImageDrawable(
                  getResources().getDrawable(
                     R.drawable.ic_repeat_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * SHUFFLE only recolors the button and keeps its current drawable; SEQUENTIAL and any other
    * value restore the shuffle icon in inactiveColor.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton button;

      button =
         (ImageButton)
         findViewById(R.id.indicator_shuffle);

      if (button != null)
      {
         switch (shuffleMode)
         {
            case SHUFFLE :
            {
               button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            case SEQUENTIAL :
            default :
            {
               button.setImageDrawable(
                  getResources().getDrawable(
                     R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // Pause is shown only when playing and on this playlist; every other case shows play.
      boolean enable = (isPlaying && (isPlayingPlaylist()));

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
      {
         if (enable)
            playButton.setVisibility(View.GONE);

         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
      {
         if (enable)
            pauseButton.setVisibility(View.VISIBLE);

         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   @Override
   public void onClick(View view)
   {
      if (view == null)
         return;

      int id = view.getId();

      if (id == R.id.play)
      {
         // Play hands the service this playlist and asks it to play the current index. A null
         // playlist sends index 0.
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent =
               new Intent(audioService.getPlayAction(),
                          null,
                          this,
                          audioService.getClass());

            int currentIndex = 0;

            if (playlist != null)
               currentIndex = playlist.getCurrentIndex();

            intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.PLAYER_TYPE", 0);
            startService(intent);

            {
               String category = getAnalyticsEventName();
               String activity = getActivityTitleForAnalytics();
            }
         }
      }

      else if (id == R.id.pause)
      {
         // Pause and stop go through service intents built from the service's own action strings.
         if (audioService != null)
         {
            Intent intent =
               new Intent(audioService.getPauseAction(),
                          null,
                          this,
                          audioService.getClass());

            startService(intent);
         }
      }

      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent =
               new Intent(audioService.getStopAction(),
                          null,
                          this,
                          audioService.getClass());

            startService(intent);
         }
      }

      else if (id == R.id.prev)
      {
         // When the service plays this playlist, prev and next are sent to it. Otherwise they only
         // move the local current index and redraw the list, without starting playback.
         if (isPlayingPlaylist())
         {
            Intent intent =
               new Intent(audioService.getPrevAction(),
                          null,
                          this,
                          audioService.getClass());

            startService(intent);
         }

         else
         {
            if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter =
                  recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }

            else
            {
               Toast.makeText(this,
                              R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
            }
         }
      }

      else if (id == R.id.next)
      {
         if (isPlayingPlaylist())
         {
            Intent intent =
               new Intent(audioService.getNextAction(),
                          null,
                          this,
                          audioService.getClass());

            startService(intent);
         }

         else
         if (playlist != null)
         {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter;

            adapter = recyclerView.getAdapter();

            if (adapter != null)
               adapter.notifyDataSetChanged();
         }

         else
         {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
         }
      }

      else if (id == R.id.indicator_shuffle)
      {
         // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
         // state.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
         {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
               getString(R.string.audio_shuffle_is_on));
         }

         else
         {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
               getString(R.string.audio_shuffle_is_off));
         }
      }

      else if (id == R.id.indicator_repeat)
      {
         // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
         // at each step.
         switch (getRepeatMode())
         {
            case OFF:
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
               break;
            }

            case ONE_TRACK:
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
               break;
            }

            case ALL_TRACKS:
            {
               setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
               break;
            }

            default:
            {
               break;
            }
         }
      }
   }

   /**
    * A fixed-name preferences file, so every activity that uses this name shares the shuffle and
    * repeat settings.
    */
   private SharedPreferences getAudioPreferences()
   {
      return getSharedPreferences("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioActivity",
                                  Context.MODE_PRIVATE);
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode;

      shuffleMode = null;

      SharedPreferences prefs;

      prefs = getAudioPreferences();

      if (prefs != null)
      {
         String playlistMode;

         // A missing value defaults to SEQUENTIAL. valueOf throws on an unknown stored name, so
         // the fallbacks below run only when prefs is null.
         playlistMode =
            prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());

         shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
      }

      if (shuffleMode == null)
      {
         if (playlist != null)
            shuffleMode = playlist.shuffleMode;

         else
         if (audioService != null)
            shuffleMode = audioService.getShuffleMode();

         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String s)
   {
      Playlist playerListCopy;

      playerListCopy = null;

      if (playlist != null)
      {
         // The local playlist is reshuffled when SHUFFLE is chosen, even if it was already
         // shuffled.
         playlist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      // Update the playlist in the service
      // without rebuilding it.

      if (audioService != null)
         playerListCopy = audioService.getPlaylist();

      if (playerListCopy != null)
      {
         playerListCopy.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            // The service's copy is reshuffled only when it does not have the same tracks as the
            // local playlist, which was already shuffled above. For example, after
            // onServiceConnected adopted the service's instance, both refer to one playlist and it
            // is shuffled once.
            boolean shuffle =
               (playlist != null ? !playerListCopy.hasSameTracks(playlist) : true);

            if (shuffle)
               playerListCopy.shuffle();
         }
      }

      updateShuffleIndicator(shuffleMode);

      SharedPreferences prefs;

      prefs = getAudioPreferences();

      if (prefs != null)
      {
         SharedPreferences.Editor editor;

         editor = prefs.edit();

         if (editor != null)
         {
            // Persisted so getShuffleMode returns the new mode on the next read.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      // Menu choices pass null and get no toast; the shuffle button passes a message.
      if ((s != null) && (s.length() > 0))
         showToast(s);
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode;

      repeatMode = null;

      SharedPreferences prefs;

      prefs = getAudioPreferences();

      if (prefs != null)
      {
         String playlistMode;

         // A missing value defaults to OFF. valueOf throws on an unknown stored name, so the
         // fallbacks run only when prefs is null.
         playlistMode =
            prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());

         repeatMode = Playlist.RepeatMode.valueOf(playlistMode);
      }

      if (repeatMode == null)
      {
         if (playlist != null)
            repeatMode = playlist.repeatMode;

         else
         if (audioService != null)
            repeatMode = audioService.getRepeatMode();

         else
            repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String s)
   {
      // The mode goes to the service, the local playlist, the indicator and the preferences, in
      // that order.
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs;

      prefs = getAudioPreferences();

      if (prefs != null)
      {
         SharedPreferences.Editor editor;

         editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if ((s != null) && (s.length() > 0))
         showToast(s);
   }

   /**
    * Builds the listening_to text for an item: title, then a bracketed list of the non-empty
    * album, artist and year, then the URI if the item is link-shared. For example title "Song",
    * album "A" and year "1999" give "Song (A, 1999)".
    */
   private String getNowPlayingText(AudioItem item)
   {
      boolean hasAlbum;
      boolean hasArtist;
      boolean hasYear;
      String nowPlayingText;

      nowPlayingText = "";

      if (item != null)
      {
         if ((item.title != null) &&
             (item.title.length() > 0))
         {
            nowPlayingText = "" + item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            hasAlbum = (album != null) && (album.length() > 0);
            hasArtist = (artist != null) && (artist.length() > 0);
            hasYear = (year != null) && (year.length() > 0);

            if (hasAlbum || hasArtist || hasYear)
            {
               int fieldCount = 0;

               nowPlayingText += " (";

               if (hasAlbum)
               {
                  nowPlayingText += album;
                  ++fieldCount;
               }

               if (hasArtist)
               {
                  // fieldCount adds the comma separator only between fields that are present, so
                  // artist alone gives "Song (B)".
                  if (fieldCount > 0)
                     nowPlayingText += ", ";

                  nowPlayingText += artist;
                  ++fieldCount;
               }

               if (hasYear)
               {
                  if (fieldCount > 0)
                     nowPlayingText += ", ";

                  nowPlayingText += year;
                  ++fieldCount;
               }

               nowPlayingText += ")";
            }

            if (item.isLinkShared())
            {
               if (nowPlayingText.length() > 0)
                  nowPlayingText = nowPlayingText + " ";

               nowPlayingText = nowPlayingText + item.uri;
            }
         }

         else
         {
            // An item without a title falls back to its URI, and a null item to an empty string;
            // both are still wrapped in listening_to.
            hasAlbum = ((item.uri != null) && (item.uri.length() > 0));

            if (hasAlbum)
               nowPlayingText = "" + item.uri;
         }
      }
      return getString(R.string.listening_to, nowPlayingText);
   }

   /**
    * Records the request, then checks the storage permission. If it is granted the sound is set at
    * once and the pending fields are cleared. Otherwise permission is requested, after a rationale
    * dialog when the platform suggests one, using the request code so onRequestPermissionsResult
    * knows the sound type.
    */
   private void handleStoragePermission(int requestCode, int index)
   {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = index;
      int permissionType = ContextCompat.checkSelfPermission(
         this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (permissionType != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            DialogInterface.OnClickListener listener =
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dlg, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // The stored pendingRequestCode is read when OK is tapped, so the same
                           // code 1, 2 or 3 reaches onRequestPermissionsResult.
                           ActivityCompat.requestPermissions(Audio313812.this,
                              new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                 pendingRequestCode);
                           break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;
                           break;
                        }
                     }
                  }
               };

            DialogInterface.OnCancelListener cancelListener =
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dlg)
                  {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               };

            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               listener, cancelListener);
            // Returns early so the pending fields survive until the dialog or permission result
            // arrives.
            return;
         }

         else
         {
            ActivityCompat.requestPermissions(this,
               new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
            return;
         }
      }

      else
      {
         switch (requestCode)
         {
            case 1 :
            {
               setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
               break;
            }

            case 2 :
            {
               setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }

            case 3 :
            {
               setAsRingtone(index, RingtoneManager.TYPE_ALARM);
               break;
            }
         }
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Codes 1 to 3 map to ringtone, notification and alarm, and use the stored track index. Pending
    * fields are cleared for every code, granted or not.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[],
                                          int[] grantResults)
   {
      switch(requestCode)
      {
         case 1 :
         {
            // If request is cancelled, the result arrays are empty.

            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;
         }

         case 2 :
         {
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
         }

         case 3 :
         {
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;
         }

         default :
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   private String getRingtoneTypeName(int ringtoneType)
   {
      int ringtoneTypeResId;

      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE :
         {
            ringtoneTypeResId = R.string.ringtone;
            break;
         }

         case RingtoneManager.TYPE_NOTIFICATION :
         {
            ringtoneTypeResId = R.string.notification_sound;
            break;
         }

         case RingtoneManager.TYPE_ALARM :
         {
            ringtoneTypeResId = R.string.alarm_sound;
            break;
         }

         default :
         {
            // Only the three RingtoneManager types are valid; any other value throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }

      return getString(ringtoneTypeResId);
   }

   /**
    * Refuses when external storage is not mounted, for live streams, and for the ringtone type on
    * devices without a phone radio. Otherwise it hands the item, folder and type to
    * SetRingtoneService, which reports back through broadcasts.
    */
   private void setAsRingtone(int adapterIndex, int ringtoneType)
   {
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         String unableToSetRingtone =
            getString(R.string.unable_to_set_no_external_storage,
               getRingtoneTypeName(ringtoneType));

         Toast.makeText(this, unableToSetRingtone,
            Toast.LENGTH_LONG).show();
         return;
      }

      Playlist currentPlaylist;
      AudioItem item;

      currentPlaylist = this.playlist;

      if (currentPlaylist != null)
      {
         item = null;

         // An invalid index leaves item null, which leads to the could-not-get-item toast.
         if (currentPlaylist.isValidIndex(adapterIndex))
            item = currentPlaylist.getItem(adapterIndex);

         if (item != null)
         {
            if (item.streamType.isLive())
            {
               Toast.makeText(this,
                  getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                  Toast.LENGTH_LONG).show();
            }

            else
            if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
            {
               Toast.makeText(this,
                              R.string.unable_to_set_ringtone_on_wifi,
                              Toast.LENGTH_LONG).show();
            }

            else
            {
               Intent intent;

               intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
               intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
            }
         }

         else
         {
            Toast.makeText(this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
         }
      }

      else
      {
         Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; the cancel
    * listener covers back-press and outside taps.
    */
   private void showConfirmDialog(String msg,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(msg)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
      .create()
         .show();
   }

   /**
    * Records the request and asks the user to open this app's Modify system settings page.
    * Returning from it arrives in onActivityResult with code 50; cancelling clears the pending
    * fields.
    */
   private void requestWriteSettingsThenSet(int requestCode, int index)
   {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = index;

         DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dlg, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        // Send to the app's "Modify system settings" page.
                        Uri packageUri =
                           Uri.parse("package:com.dalridex.ringtones.bonjovi.its.my.life.offline");

                        Intent intent;

                        intent =
                           new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(packageUri);
                        startActivityForResult(intent, 50);
                        break;
                     }

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                     {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                     }
                  }
               }
            };

         DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dlg)
               {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            };

         showConfirmDialog(getString(R.string.write_settings_permission_request),
                           listener, cancelListener);
   }

   private boolean canWriteSettings()
   {
      boolean canWrite;

      // Before Android M the write-settings permission is granted at install, so the check passes.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
         canWrite = true;

      else
         canWrite = Settings.System.canWrite(this);

      return canWrite;
   }

   private boolean hasPhoneRadio()
   {
      TelephonyManager tm;
      int phoneType;

      tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      phoneType = TelephonyManager.PHONE_TYPE_NONE;
      // A null TelephonyManager counts as having a radio; otherwise any phone type other than
      // PHONE_TYPE_NONE does.
      return ((tm == null) || ((phoneType = tm.getPhoneType()) != TelephonyManager.PHONE_TYPE_NONE));
   }

   /**
    * Clears the fetch state at once, then on the handler's thread swaps the progress dialog for
    * the info dialog with its scroll reset to the top.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata result)
   {
      pendingTask = null;
      pendingItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
            {
               @Override
               public final void run()
               {
                  // The progress dialog is removed, not just dismissed, so the next showDialog(3)
                  // recreates it with fresh listeners.
                  removeDialog(3);
                  loadTrackInfo(item, result);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                  isNewBadHtml(item.uri);
               }
            });
      }
   }

   private void loadTrackInfo(AudioItem item, TrackMetadata result)
   {
      String infoText;

      // The comparison with TrackMetadata.empty() is by reference, so only that exact instance
      // counts as no metadata.
      if ((result != null) && (result != TrackMetadata.empty()))
      {
         String nl;

         nl = System.getProperty("line.separator");

         // A non-empty stream title is added after a blank line; for example "Song" and "Live now"
         // give "Song", a blank line, then "Live now".
         if (result.getStreamTitle().length() > 0)
            trackInfoTitle = item.title + nl + nl + result.getStreamTitle();

         else
            trackInfoTitle = item.title;

         // The stream block lists online or offline status, then current, total, peak and maximum
         // listeners and the bitrate, one per line; a non-zero online value counts as online.
         infoText =
            getString(result.online != 0 ?
                      R.string.metadata_status_online :
                      R.string.metadata_status_offline) + nl +
            getString(R.string.metadata_current_listeners,
                      result.currentListeners,
                      result.totalListeners) + nl +
            getString(R.string.metadata_peak_listeners,
                      result.peakListeners) + nl +
            getString(R.string.metadata_max_listeners,
                      result.maxListeners) + nl +
            getString(R.string.metadata_bitrate,
                      result.bitrate);
      }

      else
      {
         trackInfoTitle = item.title;
         infoText = "";
      }

      trackInfoShoutcast = infoText;
      // Artist, album and year are set to empty strings, so onPrepareDialog hides those three
      // sections.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";

      trackInfoDescription = item.description;
   }

   private boolean isNewBadHtml(String url)
   {
      // True for a non-null URL that differs from lastBadHtml; a null URL gives false.
      return (url != null) && !url.equals(lastBadHtml);
   }

   private void showToast(String s)
   {
      if ((s != null) && (s.length() > 0))
      {
         // The toast is created once with an empty text and then reused for each message.
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null)
         {
            toast.setText(s);
            toast.show();
         }
      }
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      // The content banner is loaded again after the base class has handled the delayed load.
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }
}
