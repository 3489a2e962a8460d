/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and keeps the result in a static playlist that other components read through getCurrentPlaylist.
 * Each request moves through PlaylistStatus values, which setStatus writes both to an instance
 * field and to private shared preferences, so the static status helpers work without a service
 * instance. Outcomes go out as default-category broadcasts: loaded, not loaded, expanded, saved,
 * or an error carrying the status name. CANCEL is acted on in onStartCommand by flagging and
 * cancelling the loader or builder the worker is using.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Playlist Manager loads a {@link Playlist} as a background service.
 * The {@link Playlist} is stored or shared between activities by this Service. 
 * Other activities and services can communicate with this Service by means of {@link Intent}s and Broadcast Receivers. 
 */
public class Audio320211_PlaylistManager extends IntentService {

    /**
     * Shared by every caller in the process and null until set; it is replaced when a LOAD or
     * EXPAND succeeds, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio320211_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    /**
     * These checks read the persisted status, so they report the last value setStatus committed,
     * even after the service has stopped, and UNKNOWN if nothing was ever written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs =
            context.getSharedPreferences(
                "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager",
                MODE_PRIVATE);
        // valueOf throws if the stored text is not a constant name; setStatus only ever stores
        // name() values.
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                statusPrefs.getString(
                    "STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

public Audio320211_PlaylistManager() {
        super("Audio320211_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();

    }
    @Override
    public void onDestroy() {

        // A running or pending loader is cancelled on teardown unless the service is mid-save, so
        // the loader of a save in progress is left alone.
        if (status != PlaylistStatus.SAVING &&
            playlistStorage != null &&
            (playlistStorage.isRunning() ||
            playlistStorage.isPending()))
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (playlistExpander != null &&
            (playlistExpander.isRunning() ||
            playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    // Volatile so that cancellation requested in onStartCommand is seen
    // by the worker thread running onHandleIntent.

private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Builder of the current expansion, kept in a field so onStartCommand and onDestroy can cancel
     * it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent and never cleared in this instance, so LOAD and EXPAND requests still
     * queued for it end as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Instance copy of the last status; the STATUS extra of broadcasts is read from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    protected void onHandleIntent(Intent intent) {

        // Null intents and unrecognised actions do nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filePath = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, that is 24 × 60 × 60 × 1000, one day; zero or less
                // turns the age check in loadPlaylist off.
                final long maxFileAgeInMillis =
                        intent.getLongExtra(
                                "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                // A missing or empty path fails before any loader is created; with a null path the
                // error broadcast has no FILENAME extra.
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(filePath, maxFileAgeInMillis);
                // Cancellation outranks the load result, so even a playlist that loaded is
                // discarded and currentPlaylist stays unchanged.
                if (cancelRequested || (playlistStorage != null && playlistStorage.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                }
                else if (loadedPlaylist == null) {
                    // The STATUS extra carries the reason loadPlaylist recorded, for example
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", filePath);
                    sendBroadcast(broadcast);
                }
                else {
                    if (loadedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers can read it through getCurrentPlaylist; status stays FRESH as
                        // loadPlaylist left it.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", filePath);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                boolean savePlaylistAfterExpansion = false;
                // Expansion builds on the playlist already in memory, so a LOAD must have
                // succeeded first; otherwise the error broadcast carries neither file name nor id.
                if (currentPlaylist != null) {
                    // Captured before building so every later error broadcast names the playlist
                    // being expanded.
                    final String playlistId = currentPlaylist.id;

                    // The four extras are array resource IDs defaulting to 0; each array is read
                    // with getStringArray and all four go together to addTracks.
                    final int filesResId = intent.getIntExtra(
                        "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILES_RES_ID",
                        0);
                    final int titlesResId = intent.getIntExtra(
                        "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                    final int descriptionsResId = intent.getIntExtra(
                        "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                    final int trackTypesResId = intent.getIntExtra(
                        "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);
                    // The path is used only for the optional save below; a missing extra still
                    // passes the empty-string test, and savePlaylist then rejects the null path
                    // with ERROR_SAVING.
                    final String filePath = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME");

                    // Save only if requested and the file name is not empty
                    savePlaylistAfterExpansion = (!"".equals(filePath) &&
                        intent.getBooleanExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel that arrived before this point skips building altogether.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {

                        final Resources res = getResources();
                        if (res != null) {
                            // The builder takes the current playlist's id and title, and the
                            // source, shuffle, repeat and owner class name are copied onto it
                            // before the resource arrays are added.
                            playlistExpander = new Playlist.PlaylistBuilder(
                                currentPlaylist.id,
                                currentPlaylist.title);
                            if (playlistExpander != null) {

                                final String[] filePaths = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.source = currentPlaylist.source;
                                playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                                playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
                                expandedPlaylist = playlistExpander
                                    .addTracks(filePaths, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // A builder cancelled from onStartCommand during build is reported as
                    // cancelled even if build returned a playlist; a null build without
                    // cancellation is ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the static playlist is swapped before the broadcast,
                            // which carries only the playlist id.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(
                                "com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (savePlaylistAfterExpansion) {
                            savePlaylist(expandedPlaylist, filePath);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current; with none, or with no file name,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist,
                    intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME"));
            } else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
                ;
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so cancellation is applied here instead of waiting in the queue behind the
            // running request.
            if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (playlistStorage != null)
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stopping leads to onDestroy, which cancels any loader or builder still running
                // or pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loads without failure and is fresh enough; other
     * null returns leave a status saying why, except cancellation, which the caller detects
     * through playlistStorage.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis) {

        Playlist loadedPlaylist = null;
        long now = -1;
        // Kept in the field so onStartCommand can cancel this load from the main thread.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage == null)
            return loadedPlaylist;

        try {

            // The time is taken before loading, so a slow load does not add to the measured age.
            now = System.currentTimeMillis();
            playlistStorage.load(this, filePath);

            if (playlistStorage.isCancelled() ||
                playlistStorage.hasFailed()) {
                if (playlistStorage.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return loadedPlaylist;
            }

            // Example: now 100000 and timestamp 40000 give age 60000; with maxAgeMillis 50000 the
            // result is STALE and null is returned; a timestamp later than now gives a negative
            // age, also STALE.
            final long playlistAge = now - playlistStorage.timestamp;
            if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                loadedPlaylist = playlistStorage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {

            // FileNotFoundException is a subclass of IOException, so it is caught first to yield
            // NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {

            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Success returns early after the SAVED broadcast; a null playlist, a null or empty path, or
     * an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        if (playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write and replaces playlistStorage, so a later
            // CANCEL or onDestroy sees this save loader.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null)
                return;
            try {
                playlistStorage.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", filePath);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field feeds broadcast extras, while the preference lets the static helpers read
        // status; commit writes synchronously, so a read straight after sees the new value.
        status = newStatus;
        final SharedPreferences statusPrefs =
            getSharedPreferences(
                "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager",
                MODE_PRIVATE);
            if (statusPrefs != null) {
                final SharedPreferences.Editor statusEditor = statusPrefs.edit();
                if (statusEditor != null) {
                    statusEditor.putString("STATUS", newStatus.name());
                    statusEditor.commit();
                }
            }
    }
    /**
     * STATUS always comes from the current status, so callers set it before calling; FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filePath, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320211.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null)
            broadcast.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.FILENAME", filePath);
        if (playlistId != null)
            broadcast.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
        }

}
