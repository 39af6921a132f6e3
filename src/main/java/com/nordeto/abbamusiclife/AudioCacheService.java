/*
 * Runs an Android service that keeps the index of downloaded audio files for one named cache file,
 * starts downloads, and saves or reloads that index through separate saver, loader and updater
 * services. Calls such as download, deleteCached and switchTo change the current AudioCacheMap,
 * whose status listener stamps every change so hasChanges can tell whether a save is due. Helper
 * services report back through local broadcasts, and four inner receivers turn those into map
 * updates and the service's own AudioCache broadcasts. Maps reach the helpers through the static
 * table keyed by cache filename, while savingFile and loadingFile allow one save and one load per
 * name at a time. A foreground notification stays up while activeDownloads counts outstanding
 * requests, and it is removed, after a save if needed, when the count reaches zero.
 */
package com.nordeto.abbamusiclife;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service and as a started service; started requests arrive as intents
 * handled in onStartCommand, and bound callers use the public methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Process-wide table from cache filename to map. It stays null until the first putCache, so
     * getCache checks for null. startSave registers a map here before passing only its filename to
     * the saver.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * A null cache removes the entry rather than storing null. A null or empty name is ignored, so
     * the unnamed map held while currentFile is "" never enters the table.
     */
    public static void putCache(String audioCacheFilename, AudioCacheMap cache) {
        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(audioCacheFilename, cache);
                } else {
                    cacheMaps.remove(audioCacheFilename);
                }
            }
        }
    }


    /**
     * Returns null for a null or empty name, before any putCache has run, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String audioCacheFilename) {
        return (((audioCacheFilename != null) && (audioCacheFilename.length() > 0) && (cacheMaps != null)) ?
                cacheMaps.get(audioCacheFilename) : null);
    }

    /**
     * Name of the cache file the current map belongs to. "" means no file has been chosen yet; in
     * that case switchTo merges this unnamed map into the first file picked.
     */
    private String currentFile = "";

    /**
     * Wall-clock milliseconds. lastSaveTime moves only when the saver reports SAVED, and
     * lastChangeTime moves on every status change and on each completed load; hasChanges compares
     * the two.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * A load held back until the running save settles; every saver outcome starts it and resets it
     * to "".
     */
    private String pendingLoadFile = "";

    /**
     * Name of the file whose save, or below whose load, is in flight, or "" when idle; both are
     * null until onCreate. startSave and loadFile refuse a second request for the same name, and
     * the receivers ignore results reported for other names.
     */
    private String savingFile;
    private String loadingFile;

    /**
     * Starts a save of the current map only when a status change happened after the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFile, cache);
        }
    }


    /**
     * Download requests still waiting for a result. download raises it, each counted result lowers
     * it, and it is clamped at zero. Reaching zero runs saveIfChanged and removes the foreground
     * notification.
     */
    private int activeDownloads;

    /**
     * Turns a map's delete results into DELETED or ERROR broadcasts; switchTo and switchCache
     * attach it to each map that becomes current.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };


    /**
     * The current map. It is built without a status listener, which onCreate attaches. onDestroy
     * sets it to null, which is why every accessor below checks it first.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Optional extra listener; when it is non-null it receives each status change after the
     * broadcast has gone out.
     */
    private AudioCacheApi.CacheStatusListener listener;


    /**
     * Attached as the map's status listener. Stamping lastChangeTime here is what makes any status
     * change count as unsaved.
     */
    private AudioCacheApi.CacheStatusListener cacheListener = new AudioCacheApi.CacheStatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Built once by getNotificationBuilder and then reused, so download and the progress handler
     * edit the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;

    /**
     * Keys with a download in flight. The set is created lazily and set back to null once emptied,
     * so isPending must treat null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Records in the private preferences that a cache file is gone, under "notfound_" plus its
     * name, so loadAndMerge skips that file later. apply writes in the background. Null or empty
     * names are ignored.
     */
    private static void markNotFound(final Context ctx, final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            final SharedPreferences settings = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Example: a change at 1000 ms after a save at 900 ms gives true; once a SAVED arrives at 1200
     * ms it gives false.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * onCreate registers each receiver only while its field is null, and onDestroy unregisters it
     * and clears the field.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Needs a non-empty name and a map, and does nothing while that same name is being saved. The
     * map goes into the static table first, and the saver gets only the filename. savingFile then
     * names only this save, so the saver receiver ignores a result for an earlier, different file.
     */
    private void startSave(String filename, AudioCacheMap tCache) {
        if ((filename != null) && (filename.length() > 0) && (tCache != null) && (!filename.equals(savingFile))) {
            Intent it = new Intent(this, AudioCacheSaver.class);
            putCache(filename, tCache);
            it.putExtra("com.nordeto.abbamusiclife.extra.FILENAME", filename);
            savingFile = filename;
            // On Android O and later, startForegroundService expects the started saver to call
            // startForeground promptly.
            ContextCompat.startForegroundService(this, it);
        }
    }

    /**
     * ArraySet ignores duplicates, so repeated DOWNLOADING broadcasts for one key leave a single
     * entry.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Generic error carrying an empty FILE extra, sent when there is no message or key to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.abbamusiclife.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.abbamusiclife.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load of the named cache file.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.abbamusiclife.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.abbamusiclife.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-checked membership test; download uses it to return early for a key already in flight.
     */
    final boolean isPending(final String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Starts the loader unless the same file is already loading. loadingFile stays set until the
     * loader receiver handles LOADED, CANCELLED or a failure for that name. Loads use plain
     * startService, while saves use startForegroundService.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFile))) {
            Intent it = new Intent(this, AudioCacheLoader.class);
            it.putExtra("com.nordeto.abbamusiclife.extra.FILENAME", filename);
            loadingFile = filename;
            startService(it);
            // A load held back for this same file is now under way, so it is dropped.
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * These setters pass through to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setDownloadFlag(final String key, final boolean flag) {
        if (cache != null) {
            cache.setDownloaded(key, flag);
        }
    }

    public final void updateProgress(final String key, final int progressPct) {
        if (cache != null) {
            cache.setProgress(key, progressPct);
        }
    }

    public final void setStatus(final String key, final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    // Hands a download finished for another cache file over to the updater service.
    private void startCacheUpdater(String audioCacheFilename, String fromUri, String path, Intent intent) {
        // All three strings must be non-empty, or nothing is sent.
        if ((audioCacheFilename != null) && (!audioCacheFilename.isEmpty())) {
            if ((fromUri != null) && (!fromUri.isEmpty())) {
                if ((path != null) && (!path.isEmpty())) {
                    Intent updater = new Intent("com.nordeto.abbamusiclife.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // Every extra of the downloader's broadcast is copied first, so the three
                        // explicit puts below override any extras of the same name.
                        updater.putExtras(intent.getExtras());
                    }
                    updater.putExtra("com.nordeto.abbamusiclife.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    updater.putExtra("com.nordeto.abbamusiclife.extra.KEY", fromUri);
                    updater.putExtra("com.nordeto.abbamusiclife.extra.PATH", path);
                    ContextCompat.startForegroundService(this, updater);
                }
            }
        }
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. The notification is ongoing and alerts
     * only once, so later progress updates replace it without sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the channel, makes sure a usable map exists, and registers the four receivers. The
     * null checks stop any receiver from being registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward, and there a notification can
        // only be shown once its channel exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY instance, so the service starts with a map of
        // its own.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(mapListener);
        }
        cache.statusListener = cacheListener;
        IntentFilter intentFilter;
        // LocalBroadcastManager delivers only broadcasts sent inside this process. The filters
        // include CATEGORY_DEFAULT, which every sender adds.
        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.nordeto.abbamusiclife.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.nordeto.abbamusiclife.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.nordeto.abbamusiclife.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.nordeto.abbamusiclife.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.nordeto.abbamusiclife.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.nordeto.abbamusiclife.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.nordeto.abbamusiclife.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.nordeto.abbamusiclife.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A fresh registration starts the in-flight guard for saves empty; loadingFile
                // below is reset the same way.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.nordeto.abbamusiclife.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.nordeto.abbamusiclife.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.nordeto.abbamusiclife.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.nordeto.abbamusiclife.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.nordeto.abbamusiclife.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.nordeto.abbamusiclife.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.nordeto.abbamusiclife.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are removed first, so results that arrive later are not applied to this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any unsaved change is handed to the saver with the map registered in the static table.
        // Its outcome is no longer seen here, because the saver receiver was already unregistered.
        saveIfChanged();
        if (cache != null) {
            // The map stays in the static table, so its listeners are cleared to stop it calling
            // into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START only starts the service, and SET_ITEM is accepted but ignored. For SAVE_CACHE and
     * LOAD_CACHE, a missing or empty FILENAME falls back to currentFile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (!action.equals("com.nordeto.abbamusiclife.AudioCache.action.START")) {
            if (action.equals("com.nordeto.abbamusiclife.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.nordeto.abbamusiclife.extra.FILENAME");
                if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
                // With ONLY_IF_CHANGED set, a save is requested only when hasChanges is true;
                // without the flag a save is requested every time.
                if (!(intent.getBooleanExtra("com.nordeto.abbamusiclife.extra.ONLY_IF_CHANGED", false))
                        || hasChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.nordeto.abbamusiclife.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.nordeto.abbamusiclife.extra.FILENAME");
                if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
                loadFile(filename);
            } else if (!action.equals("com.nordeto.abbamusiclife.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.nordeto.abbamusiclife.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.nordeto.abbamusiclife.extra.FROM_URI"),
                            intent.getBooleanExtra("com.nordeto.abbamusiclife.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.nordeto.abbamusiclife.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.nordeto.abbamusiclife.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.nordeto.abbamusiclife.AudioCache.action.DELETE")) {
                    deleteCached(intent.getStringExtra("com.nordeto.abbamusiclife.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Relies on the map's isCached, while isDownloaded relies on contains; both return false after
     * onDestroy.
     */
    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    /**
     * Returns "" when no map is held, and CacheItem.empty() plays the same role in getCacheItem.
     */
    public final String getCachePath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Acts only while NetworkChecker reports a network and the key is cached. True means a
     * deletion was requested; the DELETED or ERROR broadcast from the callback carries the
     * outcome. A file that is already gone is just unmarked and set READY with no broadcast. A
     * cached key with an empty path returns true and changes nothing.
     */
    public final boolean deleteCached(final String key) {
        if ((cache != null) && (key != null) && (key.length() > 0) && NetworkChecker.isAvailable()) {
            if (cache.isCached(key)) {
                final String filepath = cache.getPath(key);
                if ((filepath != null) && (filepath.length() > 0)) {
                    if (new File(filepath).exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onResult(boolean result) {
                                if (result) {
                                    cache.setDownloaded(key, false);
                                    cache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, filepath);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
                                }
                            }
                        });
                        task.execute(filepath);
                        return true;
                    }
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels only QUEUED or DOWNLOADING keys. The downloader's CANCELLED broadcast later updates
     * the status and the counter. The request carries a timestamp and the current cache filename.
     */
    public final void cancelDownload(String key) {
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            CacheItem.Status status = cache.getStatus(key);
            if ((status == CacheItem.Status.QUEUED)
                    || (status == CacheItem.Status.DOWNLOADING)) {
                Intent it = new Intent("com.nordeto.abbamusiclife.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                it.putExtra("com.nordeto.abbamusiclife.extra.FROM_URI", key);
                it.putExtra("com.nordeto.abbamusiclife.extra.TIMESTAMP", System.currentTimeMillis());
                it.putExtra("com.nordeto.abbamusiclife.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(it);
            }
        }
    }

    /**
     * Plain download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already in flight, already on disk, or handed to
     * FileDownloader. Returns false for a null or empty key, when no map is held, or when there is
     * no network.
     */
    public final boolean download(String key, boolean overwrite, boolean play, PendingIntent intent) {
        if (isPending(key)) {
            return true;
        }

        if ((cache != null) && (key != null) && (key.length() > 0)) {
            // Without overwrite, a cached entry whose file still exists is set READY and reported
            // as ALREADY_IN_CACHE without using the network. A cached entry whose file has
            // disappeared falls through to a new download.
            if (!overwrite && cache.isCached(key)) {
                String loc = cache.getPath(key);
                if ((new File(loc)).exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    Intent it = new Intent();
                    it.setAction("com.nordeto.abbamusiclife.AudioCache.broadcast.ALREADY_IN_CACHE");
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    it.putExtra("com.nordeto.abbamusiclife.extra.FROM_URI", key);
                    it.putExtra("com.nordeto.abbamusiclife.extra.TO_PATH", loc);
                    broadcastManager.sendBroadcast(it);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                Notification n = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Only a request handed to FileDownloader is counted and posts the notification;
                // its result lowers the counter again.
                ++activeDownloads;
                // Posts the shared notification with empty text, or replaces it; PROGRESS
                // broadcasts fill in the file name and the bar later.
                startForeground(R.id.audio_download_notification, n);
                cache.setStatus(key, CacheItem.Status.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                String filepath = cache.generatePath(key);
                cache.setPath(key, filepath);
                Intent it = new Intent(this, FileDownloader.class);
                it.putExtra("com.nordeto.abbamusiclife.extra.FROM_URI", key);
                it.putExtra("com.nordeto.abbamusiclife.extra.TO_PATH", cache.getPath(key));
                it.putExtra("com.nordeto.abbamusiclife.extra.ACCEPT_HEADER", "audio/*");
                it.putExtra("com.nordeto.abbamusiclife.extra.AUTOPLAY", play);
                it.putExtra("com.nordeto.abbamusiclife.extra.AUDIO_CACHE_FILENAME", currentFile);
                it.putExtra("com.nordeto.abbamusiclife.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    it.putExtra("com.nordeto.abbamusiclife.extra.AUTOPLAY_INTENT", intent);
                }
                // The downloader always receives OVERWRITE false; the overwrite argument only
                // decides whether the cached-file check above is skipped.
                it.putExtra("com.nordeto.abbamusiclife.extra.OVERWRITE", false);
                // text/html responses are listed as unacceptable for this audio request.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                it.putStringArrayListExtra("com.nordeto.abbamusiclife.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(it);
                // From here on isPending reports the key, until one of its results removes it.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * The name must be non-null; an empty name, or the name already current, does nothing. When a
     * named file is current, its map is registered and saved, and the target is switched to
     * without merging. When the map is the unnamed one, it is merged into the target. When no map
     * is held, the target is switched to directly.
     */
    public final void switchTo(String audioCacheFilename) {
        if (audioCacheFilename.length() > 0) {
            if (cache != null) {
                if (audioCacheFilename.equals(currentFile)) {
                    return;
                }
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    putCache(currentFile, cache);
                    saveCache(currentFile);
                } else {
                    switchCache(audioCacheFilename, true);
                    return;
                }
            }
            switchCache(audioCacheFilename, false);
        }
    }

    /**
     * The name must be non-null. Starts a merge-load unless the file is marked not found or is the
     * current file, and the loader receiver finishes the job through mergeAndDelete. Unlike
     * loadFile, this sets no in-flight guard.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                final SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null) {
                    notFound = settings.getBoolean("notfound_" + filename, false);
                }
            }
            if ((!notFound) && (!filename.equals(currentFile))) {
                Intent it = new Intent(this, AudioCacheLoader.class);
                it.putExtra("com.nordeto.abbamusiclife.extra.FILENAME", filename);
                it.putExtra("com.nordeto.abbamusiclife.extra.MERGE_AND_DELETE", true);
                startService(it);
            }
        }
    }

    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    // Merges the loaded cache into the current one and deletes its file.
    private boolean mergeAndDelete(final String filename) {
        // Only a non-empty name other than currentFile, with a map in the static table, is merged.
        // Otherwise the method returns false, and the loader receiver then sends no LOADED
        // broadcast.
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFile))) {
            AudioCacheMap tCache = getCache(filename);
            if (tCache != null) {
                switchTo(tCache, filename);
                // getFileStreamPath resolves the name inside the app's private files directory.
                final File delFile = getFileStreamPath(filename);
                final String filepath = delFile.getAbsolutePath();
                if (delFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean result) {
                            // the result is ignored
                        }
                    });
                    task.execute(filepath);
                }
                // Marking the file not found and dropping its table entry keep loadAndMerge from
                // loading it again.
                markNotFound(this, filename);
                if (cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the incoming map this service's listeners and passes the current map to its merge. The
     * incoming map then becomes current and is registered under currentFile.
     */
    private void switchTo(AudioCacheMap nCache, String filename) {
        if (nCache == null) {
            return;
        }
        nCache.deleteListener = mapListener;
        nCache.statusListener = cacheListener;
        if ((nCache != cache) && (cache != null)) {
            nCache.merge(cache);
        }
        cache = nCache;
        putCache(currentFile, cache);
    }

    /**
     * If no map is registered for the name, a new empty map becomes current and a load starts. If
     * one is registered, it gets the listeners, absorbs the current map when merge is true, and
     * becomes current. currentFile is set in both cases, after loadFile has run.
     */
    private void switchCache(String audioCacheFilename, boolean merge) {
        AudioCacheMap tCache = getCache(audioCacheFilename);
        if (tCache == null) {
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = cacheListener;
            putCache(audioCacheFilename, cache);
            loadFile(audioCacheFilename);
        } else {
            tCache.deleteListener = mapListener;
            tCache.statusListener = cacheListener;
            if (merge && (cache != null) && (tCache != cache)) {
                tCache.merge(cache);
            }
            cache = tCache;
        }
        currentFile = audioCacheFilename;
    }

    /**
     * STATUS carries the enum name, so receivers can turn it back with CacheItem.Status.valueOf.
     * status must be non-null.
     */
    final void broadcastStatusChange(final String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.abbamusiclife.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.abbamusiclife.extra.STATUS", status.name());
        intent.putExtra("com.nordeto.abbamusiclife.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but adds a message and the affected key.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.abbamusiclife.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.abbamusiclife.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.nordeto.abbamusiclife.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED and DOWNLOADED below use the same FROM_URI and TO_PATH extras.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.abbamusiclife.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.abbamusiclife.extra.FROM_URI", key);
        intent.putExtra("com.nordeto.abbamusiclife.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.abbamusiclife.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.abbamusiclife.extra.FROM_URI", key);
        intent.putExtra("com.nordeto.abbamusiclife.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED and SAVED below each carry only the cache filename.
     */
    final void broadcastLoaded(String audioCacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.abbamusiclife.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.abbamusiclife.extra.FILENAME", audioCacheFilename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String audioCacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.abbamusiclife.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.abbamusiclife.extra.FILENAME", audioCacheFilename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Applies download results to the current map. A result is handled as this cache's own when
     * its AUDIO_CACHE_FILENAME equals currentFile, or when the map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.nordeto.abbamusiclife.extra.AUDIO_CACHE_FILENAME");
            // A null filename never counts as the main cache.
            boolean main = (filename != null) && (filename.equals(currentFile));
            if ("com.nordeto.abbamusiclife.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.nordeto.abbamusiclife.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (main || cache.contains(fromUri)) {
                        final String saveTo = intent.getStringExtra("com.nordeto.abbamusiclife.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // A key seen only through DOWNLOADING becomes pending but is not counted
                        // in activeDownloads.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, saveTo);
                    }
                }
            }
            if ("com.nordeto.abbamusiclife.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.nordeto.abbamusiclife.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (main || cache.contains(fromUri)) {
                        final String saveTo = intent.getStringExtra("com.nordeto.abbamusiclife.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.nordeto.abbamusiclife.extra.AUTOPLAY", false)) {
                            PendingIntent pending = intent.getParcelableExtra("com.nordeto.abbamusiclife.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    // A CanceledException from an already cancelled PendingIntent
                                    // is swallowed, so playback simply does not start.
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key leaves pendingDownloads, because isPending would
                        // return false afterwards.
                        boolean countDownload = main || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, saveTo);
                        if (countDownload) {
                            // Example: with downloads A and B counted, the count is 2. A's result
                            // brings it to 1 and the notification stays; B's result brings it to
                            // 0, which saves if needed and stops foreground.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache file also goes to the updater, even when the
                    // current map holds the key as well. startCacheUpdater drops it when that
                    // filename is null or empty.
                    if (!main) {
                        startCacheUpdater(filename, fromUri,
                                intent.getStringExtra("com.nordeto.abbamusiclife.extra.TO_PATH"), intent);
                    }
                }
            } else if ("com.nordeto.abbamusiclife.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.nordeto.abbamusiclife.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (main || cache.contains(fromUri)) {
                        final long progress = intent.getLongExtra("com.nordeto.abbamusiclife.extra.PROGRESS_BYTES", 0L);
                        final long total = intent.getLongExtra("com.nordeto.abbamusiclife.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.nordeto.abbamusiclife.extra.TO_PATH");
                        // Shows only the last path segment. Example: "/data/cache/song.mp3" gives
                        // "song.mp3"; a backslash is used only when there is no slash; a path with
                        // neither separator is shown whole.
                        String fName = "";
                        if (path != null) {
                            fName = path;
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                fName = path.substring(i + 1);
                            }
                        }
                        // Reusing the foreground notification's id updates it in place. The long
                        // byte counts are cast to int for the progress bar.
                        Notification n = getNotificationBuilder()
                                .setContentText(fName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.nordeto.abbamusiclife.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.nordeto.abbamusiclife.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (main || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // The counter drops when the result belongs to currentFile or the key is
                        // pending. The clamp at zero covers a main-file result that was never
                        // counted.
                        if (main || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.nordeto.abbamusiclife.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.nordeto.abbamusiclife.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (main || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        {
                            String error = intent.getStringExtra("com.nordeto.abbamusiclife.extra.ERROR_MESSAGE");
                            // A non-empty downloader message is forwarded with the key; otherwise
                            // the generic error goes out with an empty FILE.
                            if ((error != null) && (error.length() > 0)) {
                                Intent errorIntent = new Intent();
                                errorIntent.setAction("com.nordeto.abbamusiclife.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra("com.nordeto.abbamusiclife.extra.ERROR_MESSAGE", error);
                                errorIntent.putExtra("com.nordeto.abbamusiclife.extra.FILE", fromUri);
                                broadcastManager.sendBroadcast(errorIntent);
                            } else {
                                broadcastError();
                            }
                        }
                        if (main || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Relays the downloader's DOWNLOADING as the service's own broadcast, with the target
         * path.
         */
        final void broadcastDownloading(String key, String path) {
            Intent intent = new Intent();
            intent.setAction("com.nordeto.abbamusiclife.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.nordeto.abbamusiclife.extra.FROM_URI", key);
            intent.putExtra("com.nordeto.abbamusiclife.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Ignores results for any name other than savingFile. Only SAVED advances lastSaveTime, so
     * after CANCELLED or ERROR hasChanges stays true and the next saveIfChanged tries again. Every
     * outcome clears savingFile and starts a load that was held back.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.nordeto.abbamusiclife.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.abbamusiclife.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.nordeto.abbamusiclife.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.abbamusiclife.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.nordeto.abbamusiclife.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.abbamusiclife.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastError();
                    savingFile = "";
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads that belong to other cache files. SAVED is always relayed as
     * DOWNLOADED and can trigger autoplay, while CANCELLED and ERROR are not relayed. A pending
     * key is removed and lowers activeDownloads in all three cases.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.nordeto.abbamusiclife.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.nordeto.abbamusiclife.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.nordeto.abbamusiclife.extra.PATH");
                    if (intent.getBooleanExtra("com.nordeto.abbamusiclife.extra.AUTOPLAY", false)) {
                        PendingIntent pending = intent.getParcelableExtra("com.nordeto.abbamusiclife.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.nordeto.abbamusiclife.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.nordeto.abbamusiclife.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.nordeto.abbamusiclife.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.nordeto.abbamusiclife.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Plain loads and merge-loads share these actions and are told apart by the MERGE_AND_DELETE
     * extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.nordeto.abbamusiclife.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.abbamusiclife.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.nordeto.abbamusiclife.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        // A completed load counts as a change, so the next saveIfChanged writes
                        // the merged result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.nordeto.abbamusiclife.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.abbamusiclife.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.nordeto.abbamusiclife.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.abbamusiclife.extra.FILENAME");
                if (intent.getBooleanExtra("com.nordeto.abbamusiclife.extra.MERGE_AND_DELETE", false)) {
                    // markNotFound ignores a null or empty name.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.nordeto.abbamusiclife.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.abbamusiclife.extra.FILENAME");
                // Errors from a merge-load are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.nordeto.abbamusiclife.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
}
