/*
 * Keeps an in-memory map of audio items keyed by source URI, and runs as both a bound and a
 * started Android service that persists the map, restores it and fills it. The actual work is
 * handed to AudioCacheSaver, AudioCacheLoader and FileDownloader through explicit intents. Their
 * results come back as broadcasts to three inner receivers, which are registered in onCreate and
 * unregistered in onDestroy; the receivers update the map and re-broadcast AudioCache-level
 * actions to clients. The fields loadedFile, loadingFile, savingFile and pendingFile coordinate
 * switching between cache files: the current file is saved first, and the pending one is loaded
 * once the saver reports back. Status changes inside the map are forwarded as STATUS_CHANGE
 * broadcasts and then to an optional listener.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;


import java.io.File;
import java.util.ArrayList;

/**
 * Service class used for storing and retrieving the files.
 */
public class AudioCacheService extends Service implements CacheLoader {

    /**
     * Receivers for saver, loader and downloader results; each is registered in onCreate only
     * while null and reset to null in onDestroy, so each is registered at most once per service
     * instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Holds one item per source URI; it is replaced wholesale when the loader reports LOADED and
     * set to null in onDestroy, which is why every delegating method checks it for null.
     */
    private CacheLoader cache = new AudioCacheMap();
    /**
     * Name of the cache file whose contents are in the map; it stays empty until a load succeeds,
     * and requestSave treats empty as nothing loaded yet.
     */
    private String loadedFile = "";
    /**
     * Name of the file most recently handed to the loader; loader broadcasts whose FILENAME
     * differs are ignored, so results of older requests are dropped, and it is reset to "" once a
     * result is accepted.
     */
    private String loadingFile;
    private boolean loading;
    /**
     * Same role as loadingFile, but for the saver: it blocks a second save of the same name and
     * filters saver broadcasts.
     */
    private String savingFile;
    private boolean saving;
    /**
     * File to load once the current save finishes; set by requestSave and consumed by the saver
     * receiver, with "" meaning nothing is queued.
     */
    private String pendingFile = "";

    private final Handler handler = new Handler();
    /**
     * External callback, called after the STATUS_CHANGE broadcast for each status change in the
     * map.
     */
    private Listener listener;

    /**
     * Sends the whole map as a parcelable extra, so the saver works on the map as it is at this
     * moment; a request for the name already in savingFile is skipped until the saver receiver
     * clears it.
     */
    private void startSave(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The cast requires an AudioCacheMap, which is the only type this class ever
                // assigns to the map.
                intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILENAME", fileName);
                saving = true;
                savingFile = fileName;
                AudioCacheService.this.startService(intent);
            }
        }
    }

    /**
     * Delegates to the map; without one it returns CacheItem.empty() instead of null.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getCacheDirPath() {
        if (cache != null) {
            return cache.getCacheDirPath();
        } else {
            return "";
        }
    }

    /**
     * Stores the service-level listener only; the map's own listener stays the internal forwarder
     * installed in onCreate and after each load.
     */
    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * This and the following setters forward to the map; when the map is null (after onDestroy)
     * the update is dropped without notice.
     */
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cache != null) {
            cache.setFilePath(fromUri, filePath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, isDownloaded);
        }
    }

    /**
     * Download the song from the given Uri and cache it to the device's storage.
     *
     * @param fromUri  The String representing the URI of the song.
     * @param override Whether or not the file should be downloaded again should it
     *                 already exist on the device.
     * @param autoplay Whether or not the file should start playing as soon as
     *                 it is saved.
     * @return boolean for whether or not the file already exists,
     * or alternatively, whether or not the download was requested.
     */
    public final boolean download(String fromUri, boolean override, boolean autoplay) {
        // Needs a non-empty URI. Example: override false, item saved, file present gives READY
        // plus ALREADY_IN_CACHE and no download; item saved but file gone falls through to a new
        // download; cache disabled in preferences returns false.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!override && cache.isSaved(fromUri)) {
                String filePath = cache.getFilePath(fromUri);
                File file = new File(filePath);
                // The map can record an item as saved while its file has been removed from
                // storage, so the file itself is checked before trusting the entry.
                boolean saved = file.exists();
                if (saved) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.TO_PATH", filePath);
                    intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(intent);
                    return true;
                }
            }
            // The item is marked QUEUED before the downloader starts; the downloader's later
            // broadcasts move it on to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
            if (CachePreferences.isCacheEnabled()) {
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Makes sure the cache directory exists before the downloader writes into it;
                // mkdirs does nothing when it already exists, and its result is not checked.
                new File(cache.getCacheDirPath()).mkdirs();
                // The generated path is stored in the map first, so getFilePath returns it from
                // now on, and the TO_PATH extra below reads it back from there.
                String toPath = cache.createFilePath(fromUri);
                cache.setFilePath(fromUri, toPath);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.AUTOPLAY", autoplay);
                // The override argument only affects the cache check above; the downloader always
                // receives OVERWRITE false.
                intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.OVERWRITE", false);
                ArrayList<String> illegalMimeTypes = new ArrayList<>();
                illegalMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.UNACCEPTABLE_MIME_TYPES", illegalMimeTypes);
                AudioCacheService.this.startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic failure notice with an empty FILE extra and no message; used for saver and loader
     * errors and for downloader errors that carry no message.
     */
    final void broadcastError() {
        // Alert the client there is an error
        Intent i = new Intent();
        i.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILE", "");
        AudioCacheService.this.sendBroadcast(i);
    }

    /**
     * Sends the status as the enum constant's name() string, together with the source URI as FILE.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        // Send an intent with the status
        Intent i = new Intent();
        i.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.STATUS", status.name());
        i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILE", fromUri);
        AudioCacheService.this.sendBroadcast(i);
    }

    @Override
    public final boolean contains(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isSaved(String fromUri) {
        if (cache != null) {
            return cache.isSaved(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        if (cache != null) {
            return cache.getStatus(fromUri);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public final String getPartialPath(String fromUri) {
        if (cache != null) {
            return cache.getPartialPath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Returns "" without a map; download calls the map's version directly after its own null
     * check.
     */
    @Override
    public final String createFilePath(String fromUri) {
        if (cache != null) {
            return cache.createFilePath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Asks AudioCacheLoader to read the file; the result arrives at AudioCacheLoaderReceiver,
     * which accepts it only if it still matches loadingFile. If this file was the pending one, it
     * is no longer pending, because loading has now started.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(loadingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILENAME", fileName);
                loading = true;
                loadingFile = fileName;
                AudioCacheService.this.startService(intent);
                if (fileName.equals(pendingFile))
                    pendingFile = "";
            }
        }
    }

    /**
     * Switches to the given cache file. If no cache file has been loaded yet, the given one is
     * loaded; otherwise the current one is saved first and the given one is loaded afterwards.
     *
     * @param fileName the cache file to switch to.
     */
    public final void requestSave(String fileName) {
        // Example: loaded "a.dat", requestSave("b.dat") sets pending "b.dat" and saves "a.dat";
        // when SAVED arrives, "b.dat" is loaded and on LOADED becomes loadedFile.
        // requestSave("a.dat") while "a.dat" is loaded only clears pending, and an empty name does
        // nothing.
        if (fileName.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                // Since the cache has not been loaded, just load the appropriate one
                loadCache(fileName);
            } else if (!fileName.equals(loadedFile)) {
                // If the file is different, then set the file as pending
                // then start saving.
                pendingFile = fileName;
                startSave(loadedFile);
            } else {
                pendingFile = "";
            }
        }
    }

    /**
     * A CANCEL intent is sent only while the item is DOWNLOADING; its status changes to CANCELLED
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {
                // Send intent to FileDownloader to cancel currently downloading file.
                Intent intent = new Intent("com.dalridex.ringtones.bonjovi.its.my.life.offline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI", fromUri);
                AudioCacheService.this.startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the item is marked saved, even if its path is empty or its file is
     * already gone, and false when the URI is empty, caching is disabled or the item is not saved.
     * The item stays in the map; only its downloaded flag and status change.
     */
    public final boolean deleteDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && CachePreferences.isCacheEnabled()) {
            if (cache.isSaved(fromUri)) {
                // Start background task to delete the file
                final String filePath = cache.getFilePath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) {
                        // Deletion runs in DeleteFileTask, so the outcome is reported later
                        // through the DELETED or ERROR broadcast rather than by the return value.
                        new DeleteFileTask(new DeleteFileTask.Callback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    Intent i = new Intent();
                                    i.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.broadcast.DELETED");
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI", fromUri);
                                    i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.TO_PATH", filePath);
                                    AudioCacheService.this.sendBroadcast(i);
                                } else {
                                    // The user-facing message is built from a string resource with
                                    // the file path filled in.
                                    String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                    // Send intent for unable to delete
                                    Intent i = new Intent();
                                    i.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.broadcast.ERROR");
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.ERROR_MESSAGE", errorMessage);
                                    i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILE", fromUri);
                                    AudioCacheService.this.sendBroadcast(i);
                                }
                            }
                        }).execute(filePath);

                        return true;
                    } else {
                        // If the file has already been removed, then it is deleted.
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Used for both saver and loader cancellations; the parameter is a cache file name and shadows
     * the savingFile field.
     */
    final void broadcastCancelled(String savingFile) {
        // Alert the client of cancellation: Send an intent
        Intent i = new Intent();
        i.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILENAME", savingFile);
        AudioCacheService.this.sendBroadcast(i);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // Replaces a null map or the EMPTY map with a fresh empty one, so the listener below is
        // attached to a map this service can change.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(); // by default, it is empty
        }
        // Forwards each status change in the map as a STATUS_CHANGE broadcast, then to the
        // external listener; the loader receiver installs the same forwarder on every newly loaded
        // map.
        cache.setListener(new Listener() {
            @Override
            public void onStatusChanged(final String fromUri, final CacheItem.CacheState status) {
                broadcastStatus(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });
        if (downloaderReceiver == null) {
            // Covers the four downloader outcomes; the filter also requires CATEGORY_DEFAULT,
            // which every broadcast this class sends adds.
            IntentFilter receiverFilter = new IntentFilter("com.dalridex.ringtones.bonjovi.its.my.life.offline.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerPrivateReceiver(downloaderReceiver, receiverFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerPrivateReceiver(saverReceiver, saverFilter);
                // Saving state is reset at registration, so no stale savingFile can block
                // startSave or match a saver broadcast.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerPrivateReceiver(loaderReceiver, loaderFilter);
                // Loading state is reset the same way, for the loader.
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On API 33 (TIRAMISU) and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away
     * from these receivers; older versions use the two-argument form.
     */
    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Order matters: receivers are removed and the saving state is cleared first, so startSave is
     * not blocked by a leftover savingFile. The final save must then run before the map is set to
     * null, because startSave does nothing without a map. Its SAVED result is no longer received
     * here, since the receiver is already gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            AudioCacheService.this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            AudioCacheService.this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            AudioCacheService.this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        startSave(loadedFile);
        if (cache != null) {
            cache.setListener((Listener) null);
        }
        cache = null;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing. START_NOT_STICKY means the
     * system does not recreate the service after killing it just to deliver a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILENAME");
            // Without a FILENAME extra, saving falls back to the default cache file name;
            // LOAD_CACHE below uses the same fallback.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.dalridex.ringtones.bonjovi.its.my.life.offline_cache.dat";
            startSave(fileName);
        } else if (action.equals("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.dalridex.ringtones.bonjovi.its.my.life.offline_cache.dat";
            loadCache(fileName);
        } else if (action.equals("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.AUTOPLAY", false);
            // The boolean result is discarded; callers learn the outcome only through the
            // broadcasts that download and the downloader receiver send.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI");
            deleteDownload(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * All three saver outcomes clear the saving state and then load pendingFile if one is queued,
     * so a save that is cancelled or fails still moves on to the next file. loadedFile keeps its
     * old value until the loader reports LOADED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFile = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILENAME");
                // A result for a name other than savingFile belongs to an earlier request and is
                // ignored.
                if (savedFile != null && savedFile.equals(savingFile)) {
                    Intent i = new Intent();
                    i.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILENAME", savedFile);
                    AudioCacheService.this.sendBroadcast(i);
                    saving = false;
                    savingFile = "";
                    // If there is something pending, load it next
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        // loadCache has already cleared pendingFile for this name; the reset here
                        // also covers the case where loadCache skipped the request.
                        pendingFile = "";
                    }
                }
            } else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String savingFile = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILENAME");
                if (savingFile != null && savingFile.equals(AudioCacheService.this.savingFile)) {
                    broadcastCancelled(savingFile);
                    saving = false;
                    AudioCacheService.this.savingFile = "";
                    // If there is something pending, load it next
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savingFile = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILENAME");
                if (savingFile != null && savingFile.equals(AudioCacheService.this.savingFile)) {
                    broadcastError();
                    saving = false;
                    AudioCacheService.this.savingFile = "";
                    // If there is something pending, load it next
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * On LOADED, the map from the broadcast replaces the current one wholesale and becomes
     * loadedFile. On CANCELLED or ERROR, only the loading state is cleared; the previous map and
     * loadedFile stay.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFile = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILENAME");
                if (loadedFile != null && loadedFile.equals(loadingFile)) {
                    AudioCacheService.this.loadedFile = loadedFile;
                    // The map delivered by the loader replaces the old object; entries changed in
                    // the old map while loading was under way are not merged into it.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.AUDIO_CACHE");
                    if (loadedFile.equals(pendingFile)) { // all caught up!
                        pendingFile = "";
                    }
                    // The new map has no forwarder yet, so it is reattached here; otherwise status
                    // changes would stop reaching broadcasts and the listener.
                    AudioCacheService.this.cache.setListener(new Listener() {
                        @Override
                        public void onStatusChanged(final String fromUri, final CacheItem.CacheState status) {
                            broadcastStatus(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    Intent i = new Intent();
                    i.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.broadcast.LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILENAME", loadedFile);
                    AudioCacheService.this.sendBroadcast(i);
                    // Loading state is cleared only after the LOADED broadcast has been sent.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadingFile = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILENAME");
                if (loadingFile != null && loadingFile.equals(AudioCacheService.this.loadingFile)) {
                    // The cancellation is reported with the same CANCELLED action and FILENAME
                    // extra that saver cancellations use.
                    broadcastCancelled(loadingFile);
                    loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadingFile = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILENAME");
                if (loadingFile != null && loadingFile.equals(AudioCacheService.this.loadingFile)) {
                    broadcastError();
                    loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts into item states and AudioCache broadcasts; events for URIs the
     * map does not contain are ignored, for example after a different cache file has been loaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        String filePath = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.TO_PATH");
                        // Only DOWNLOADING and DOWNLOADED are re-sent as their own AudioCache
                        // broadcasts with the target path; CANCELLED and ERROR only update the
                        // status (ERROR also sends an error notice).
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        Intent i = new Intent();
                        i.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI", fromUri);
                        i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.TO_PATH", filePath);
                        AudioCacheService.this.sendBroadcast(i);
                    }
                }
            }
            // This starts a separate if chain rather than an else-if, but the action strings
            // differ, so at most one branch runs per broadcast.
            if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        String filePath = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.TO_PATH");
                        // The downloaded flag is set before the status, so the item is already
                        // marked downloaded when the DOWNLOADED status change is forwarded.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay flag that download put in its request comes back here from
                        // the downloader and is passed on unchanged.
                        boolean autoplay = intent.getBooleanExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.AUTOPLAY", false);
                        Intent i = new Intent();
                        i.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.broadcast.DOWNLOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI", fromUri);
                        i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.TO_PATH", filePath);
                        i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.AUTOPLAY", autoplay);
                        AudioCacheService.this.sendBroadcast(i);
                    }
                }
            } else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Set the state of the file to CANCELLED
                String fromUri = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        // The file path is left in the map; only the status records the
                        // cancellation.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.dalridex.ringtones.bonjovi.its.my.life.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                // Set the state of the file to ERROR
                String fromUri = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.ERROR_MESSAGE");
                        // With a message, the ERROR broadcast carries it and the URI as FILE;
                        // without one, broadcastError sends an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.dalridex.ringtones.bonjovi.its.my.life.offline.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.ERROR_MESSAGE", errorMessage);
                            i.putExtra("com.dalridex.ringtones.bonjovi.its.my.life.offline.extra.FILE", fromUri);
                            AudioCacheService.this.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }
}
