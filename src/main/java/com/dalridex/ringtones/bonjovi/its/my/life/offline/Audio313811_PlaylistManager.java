/*
 * IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a broadcast. Its status is kept in memory and also written to shared preferences, so
 * the static helpers can answer status queries from other components. The playlist itself lives in
 * a static field: LOAD sets it, EXPAND rebuilds it from string-array resources and replaces it,
 * and SAVE writes it to a file. A CANCEL intent is caught in onStartCommand on the calling thread.
 * There it sets a flag and cancels the active loader or expander, because onHandleIntent handles
 * queued intents one at a time.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio313811_PlaylistManager
  extends IntentService
{
  /**
   * Process-wide playlist shared by every instance and by the static accessors. It outlives the
   * service and is replaced by a successful load or expansion.
   */
  private static Playlist playlist;
  
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by a CANCEL intent and never cleared here. It is checked after a load and before an
   * expansion.
   */
  private volatile boolean cancelled;
  
  /**
   * Returns UNKNOWN when the preferences or the STATUS key are missing. Otherwise the stored name,
   * written by setStatus via name(), is turned back into the enum.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))){
      playliststatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }
    return playliststatus;
  }
  
  /**
   * True only for LOADING or EXPANDING; UNKNOWN and every other status give false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    boolean result = false;
    PlaylistStatus playliststatus = getStatus(contextWrapper);
    if ( (playliststatus != PlaylistStatus.LOADING)){
      if ( (playliststatus == PlaylistStatus.EXPANDING))
        { result = true; }
    }
    else {result = true;}
    
    return result;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    boolean result = false;
    PlaylistStatus playliststatus = getStatus(contextWrapper);
    if ( (playliststatus == PlaylistStatus.EXPANDING))
    { result = true; }
    return result;
  }
  
  static Playlist getPlaylist() {
    return playlist;
  }
  
  static void setPlaylist(Playlist playlist) {
    Audio313811_PlaylistManager.playlist = playlist;
  }
  
  /**
   * True only for SAVING or EXPANDING.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    boolean flag = false;
    PlaylistStatus current = getStatus(contextWrapper);
    if ( (current != PlaylistStatus.SAVING)){
      if ( (current == PlaylistStatus.EXPANDING))
        {flag = true; }
    }
    else{flag = true;}
   
    return flag;
  }
  
  public Audio313811_PlaylistManager()
  {
    super("Audio313811_PlaylistManager");
  }

  /**
   * The new loader is kept in a field so that a cancel or onDestroy can reach it. Returns the
   * playlist only when the load finished and the saved timestamp is within maxAgeMillis; otherwise
   * it returns null and leaves the reason in the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null){
      try
      {
        // The clock is read before loading, so time spent loading does not count toward the age.
        // Example: timestamp 1,000, now 90,001,000 and maxAge 86,400,000 give an age of
        // 90,000,000, which is over the limit, so the status becomes STALE.
        long currentTimeMillis = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
          // A negative age, meaning a timestamp later than now, is rejected unless the maximum age
          // is non-positive.
          long ageMillis = currentTimeMillis - this.loader.timestamp;
          // A non-positive maximum age accepts a saved playlist of any age
          if ((maxAgeMillis <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAgeMillis))) {
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }
        }
        else if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fe )
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * A null playlist, or a null or empty filename, gives ERROR_SAVING and an ERROR broadcast.
   * Otherwise the playlist is saved and PLAYLIST_SAVED is sent with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename){
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      
      // This replaces any earlier loader in the field. onDestroy does not cancel it while the
      // status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
        try
          {this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            Intent intent = new Intent();
            intent.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
          }
          catch (IOException e)
          {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
          }
      }
    }
  }
  
  // The status is also persisted so that other components can query it
  private void setStatus(PlaylistStatus playliststatus) {
    this.status = playliststatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playliststatus.name());
        // commit writes synchronously, so a getStatus call made after this returns sees the new
        // value.
        editor.commit();
      }
    }
  }
  
  /**
   * Carries the current status name, so callers must set the failure status first. The filename
   * and id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId){
    Intent intent = new Intent();
    intent.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  protected void onHandleIntent(Intent intent){
    if (intent != null) {
      String s = intent.getAction();
      if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.action.LOAD".equals(s))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME");
        // The default maximum age is 86,400,000 ms, or 24 hours.
        long maxAge = intent.getLongExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked before the result. A cancel that arrives after the load has
          // finished still reports CANCELLED_LOADING, and so does an expander left cancelled by an
          // earlier intent.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              setPlaylist(playlist);
              Intent p = new Intent();
              p.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_LOADED");
              p.addCategory(Intent.CATEGORY_DEFAULT);
             
              p.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(p);
            }
          }
          else
          { Intent p = new Intent();
            p.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            p.addCategory(Intent.CATEGORY_DEFAULT);
            p.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.STATUS", this.status.name());
            p.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(p);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.action.EXPAND".equals(s))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND needs a playlist already held in the static field, normally from a LOAD.
        Playlist current = getPlaylist();
        
        if (current != null)
        {
          String playlistId = current.id;
          boolean savePlaylist = false;
          
          // Each id names a string-array resource read below, and the ids default to 0 when the
          // extra is missing.
          int filesResId = intent.getIntExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off. A null filename passes this test and later makes
          // savePlaylist report ERROR_SAVING.
          savePlaylist = (!"".equals(filename)) && (intent.getBooleanExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          
          Playlist playlist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else
          {
            Resources res = getResources();
            if (res != null)
            {
              // The rebuilt playlist keeps the current id, title, source, shuffle mode, repeat
              // mode and owner class name. Its tracks come from the four arrays, matched by index.
              this.expander = new Playlist.PlaylistBuilder(current.id, current.title);
              if (this.expander != null)
              {
                String[] playlistFiles = res.getStringArray(filesResId);
                String[] playlistTitles = res.getStringArray(titlesResId);
                String[] playlistDescriptions = res.getStringArray(descriptionsResId);
                String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
                
                this.expander.source = current.source;
                this.expander.shuffleMode = current.shuffleMode;
                
                this.expander.repeatMode = current.repeatMode;
                this.expander.ownerClassName = current.ownerClassName;
                playlist = this.expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
              }
              else
              {
                playlist = null;
              }
            }
            else {
              playlist = null;
            }
          }

          // The builder may be cancelled from the main thread while addTracks runs, so this is
          // checked after building.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null)
            {
              Intent p = new Intent();
              p.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              p.addCategory(Intent.CATEGORY_DEFAULT);
              
              // The static playlist is replaced before the broadcast goes out, so receivers that
              // call getPlaylist see the expanded one.
              setPlaylist(playlist);
              p.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(p);
            }
            // Saving happens after the EXPANDED broadcast, and the status then moves on to SAVING
            // and then SAVED or ERROR_SAVING.
            if (savePlaylist) {
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no current playlist there is no id to report, so the error broadcast carries
          // neither id nor filename.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.action.SAVE".equals(s))
      {
        setStatus(PlaylistStatus.SAVING);
        // This saves the static playlist, which may be null and would then give ERROR_SAVING.
        savePlaylist(playlist, intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.action.CANCEL".equals(s)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
    // another intent is being handled. The CANCEL intent is still passed to super and later
    // reaches onHandleIntent, which does nothing with it.
    if ((intent != null) && ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio313811.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) {
        // The loader is cancelled by setting its state directly, and the expander through its
        // cancel method.
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is still running or pending is cancelled unless the status is SAVING, so
    // stopping the service does not cancel a save in progress.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
}
