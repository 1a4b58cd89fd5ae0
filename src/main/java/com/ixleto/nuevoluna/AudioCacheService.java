/*
 * Keeps an in-memory AudioCacheMap of item states for one "current" cache file and hands loading,
 * saving, downloading and cross-file updates to other services (AudioCacheLoader, AudioCacheSaver,
 * FileDownloader, AudioCacheUpdater), which it starts with intents. Their results come back as
 * local broadcasts to four inner receivers registered in onCreate. Those receivers update the
 * active map, the downloading set and the in-flight markers saverFile, loaderFile and pendingFile,
 * then send AudioCache-level broadcasts. A static registry keyed by cache file name shares map
 * instances with the saver and between files. Status changes stamp lastChangeTime and completed
 * saves stamp lastSaveTime, and saveIfChanged compares the two. Each started download keeps the
 * service in the foreground with a progress notification until activeCount drops back to zero.
 */
package com.ixleto.nuevoluna;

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

// AudioCache service. Coordinates tasks between various helper services, such as loading a cache file, saving a cache file, and downloading/caching an item to be played.
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Registry of maps keyed by cache file name, created on first putCache. It is a
     * ConcurrentHashMap, which rejects null keys and values, so putCache filters out empty keys
     * and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the cache file whose map is cacheMap, empty until setCurrentFile picks one.
     * Downloads are tagged with it, so the receivers can tell results for the active map from
     * results for other files.
     */
    private String currentFile = "";
    /**
     * File to load once the running save reports SAVED, CANCELLED or ERROR, with empty meaning
     * none. startLoader and a matching LOADED reply both clear it.
     */
    private String pendingFile = "";
    /**
     * Wall-clock milliseconds of the last status change, normal load or merge, compared with
     * lastSaveTime by hasChanges.
     */
    private long lastChangeTime = 0;
    /**
     * Set only from saverStartTime when a SAVED reply matches saverFile.
     */
    private long lastSaveTime = 0;
    /**
     * Captured just before a save is started, so a change stamped while the save runs is later
     * than it and still counts as unsaved.
     */
    private long saverStartTime = 0;
    /**
     * Downloads started by download() that have not yet reported an end. When it reaches zero, the
     * receivers save if needed and leave the foreground. It is clamped so it never goes below
     * zero.
     */
    private int activeCount = 0; // for FileDownloader
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the file whose save or load is in flight, empty when idle. A repeated start for the
     * same name is dropped, and replies naming any other file are ignored.
     */
    private String saverFile, loaderFile;
    /**
     * Keys with a download in progress. It is set back to null instead of being left empty, so
     * every reader checks for null first.
     */
    private Set<String> downloading;
    /**
     * If set, it receives each status change right after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener externalListener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager broadcastManager;

    /**
     * Given to every map that becomes active. A successful delete becomes a DELETED broadcast with
     * key and path, and a failure becomes an ERROR broadcast whose message contains the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String file, String path, boolean succeeded) {
            if (succeeded) {
                // local broadcast a deleted message
                sendDeletedBroadcast(file, path);
            } else {
                // local broadcast an error message
                sendErrorFor(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set when this map is
     * built; moving this line above it would pass null. onCreate keeps this map unless it is null
     * or EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached to each map as it becomes active. Stamping lastChangeTime here is what makes
     * hasChanges report unsaved work after any status change.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            // local broadcast a status change message
            Intent intent;
            intent = new Intent();
            intent.setAction("com.ixleto.nuevoluna.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum name, so receivers compare against CacheState names
            // and not ordinals.
            intent.putExtra("com.ixleto.nuevoluna.extra.STATUS", status.name());
            intent.putExtra("com.ixleto.nuevoluna.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // External listener runs after the local broadcast, so both see the same order of
            // changes.
            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * A null or empty key does nothing. A null cache removes the entry, so putCache("a", null)
     * unregisters "a", while a non-null cache replaces whatever was stored under the key.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<String, AudioCacheMap>();
            if (caches != null) {
                if (cache == null) caches.remove(key);
                else caches.put(key, cache);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before the registry exists, or for a name never
     * registered.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap cache = null;
        if (key != null && key.length() > 0 && caches != null) cache = caches.get(key);
        return cache;
    }

    /**
     * Changes are tracked by timestamps. A status change after the start of the last completed save
     * counts as unsaved, for example change at 1000 and save at 900. Saves that are cancelled or
     * fail do not move lastSaveTime.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current file's map. When currentFile is empty, startSaver drops the request.
     */
    private void saveIfChanged() {
        if (hasChanges()) saveCache(currentFile);
    }

    /**
     * Flags a cache file in private preferences under "notfound_" plus its name. mergeAndDelete
     * reads the same key and skips flagged files, so the prefix must stay identical in both
     * places. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Built once and then reused, so the progress updates and the foreground notification share
     * one builder. The channel id "audio_cache" must match the channel created in onCreate on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true) // so it can't be swiped away until done
                    .setShowWhen(false); // no need for the time
        }
        return notificationBuilder;
    }

    /**
     * Only one save per file name is tracked at a time. A second request for the file in saverFile
     * is dropped. A request for another file replaces saverFile, so later replies for the earlier
     * file are ignored by the saver receiver.
     */
    private void startSaver(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0 && cache != null && !key.equals(saverFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // put it into the static hash map so the saver can access it
            putCache(key, cache);

            intent.putExtra("com.ixleto.nuevoluna.extra.FILENAME", key);

            saverFile = key;
            // Taken before the service starts so that no change made during the save can predate
            // it.
            saverStartTime = System.currentTimeMillis();

            // On Android O and later this starts the saver as a foreground service, which the
            // platform expects to call startForeground soon after. Older versions use a plain
            // start.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Same duplicate rule as startSaver, using loaderFile. The load runs as a plain background
     * start, and its reply arrives through AudioCacheLoaderReceiver.
     */
    final void startLoader(String key) {
        if (key != null && key.length() > 0 && !key.equals(loaderFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.ixleto.nuevoluna.extra.FILENAME", key);

            loaderFile = key;

            startService(intent);

            // The load that pendingFile was waiting for is now running, so it must not be started
            // again after the save.
            if (key.equals(pendingFile)) pendingFile = "";
        }
    }

    /**
     * The current file saves the live cacheMap. Any other file saves its registered map, and when
     * none is registered startSaver receives null and does nothing.
     */
    private void saveCache(String key) {
        startSaver(key, key.equals(currentFile) ? cacheMap : getCache(key));
    }

    /**
     * If no map is registered under the key, the active map (with merge) or a fresh map takes its
     * place and a load is started; the LOADED reply later merges the loaded data. If a map already
     * exists, it becomes active. It absorbs the previous active map only when merge is true.
     */
    private void selectCache(String key, boolean merge) {
        AudioCacheMap cache = getCache(key);
        if (cache == null) {
            // request to load the cache file
            if (!merge || cacheMap == null) cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            // Registering the map under the key before the load starts means the later LOADED
            // reply's selectCache finds a map for this name.
            putCache(key, cacheMap);
            startLoader(key);
        } else {
            // tell the cache what listeners it has
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (merge && cacheMap != null && cache != cacheMap) {
                // merge the old cache into the new one and
                // select the new one
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        // Set after cacheMap is chosen, so currentFile and cacheMap always change together.
        currentFile = key;
    }

    /**
     * Null-safe for both the set and the key. A key counts as downloading from the time download()
     * queues it until an end broadcast removes it.
     */
    final boolean isDownloading(String key) {
        return downloading != null && key != null && downloading.contains(key);
    }

    /**
     * The set is created lazily, and an ArraySet suits the few concurrent downloads it holds.
     */
    private void addDownloading(String key) {
        if (downloading == null) downloading = new ArraySet<>();
        downloading.add(key);
    }

    // local broadcast that an error has occurred
    final void sendErrorBroadcast() {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.ixleto.nuevoluna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that is not tied to a specific cache file or item.
        intent.putExtra("com.ixleto.nuevoluna.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // local broadcast that an error has occurred related to the file
    final void sendErrorFor(String file, String error_message) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.ixleto.nuevoluna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixleto.nuevoluna.extra.ERROR_MESSAGE", error_message);
        intent.putExtra("com.ixleto.nuevoluna.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for downloads finished in the current map and also for those recorded in another file
     * by the updater.
     */
    final void sendDownloadedBroadcast(String key, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.ixleto.nuevoluna.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", key);
        intent.putExtra("com.ixleto.nuevoluna.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeletedBroadcast(String key, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.ixleto.nuevoluna.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", key);
        intent.putExtra("com.ixleto.nuevoluna.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load has been applied and after a merge-and-delete load has been merged.
     */
    final void sendLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixleto.nuevoluna.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixleto.nuevoluna.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the saver or loader reports a cancelled job for the file it was waiting on.
     */
    final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixleto.nuevoluna.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixleto.nuevoluna.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder that wraps this service as AudioCache and call its methods
        // directly on the same instance.
        return new ServiceBinder<AudioCache>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast or receiver registration below, because every send
        // method and receiver uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. Low importance, no badge, light or
        // vibration, and secret lock-screen visibility keep the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channel
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false); // LED
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // EMPTY is treated like no map, so the service always starts with a real map that can take
        // listeners.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // tell the cache what listeners it has
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if it is not already present. onDestroy nulls them, so
        // a new creation registers them again.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ixleto.nuevoluna.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixleto.nuevoluna.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixleto.nuevoluna.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixleto.nuevoluna.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixleto.nuevoluna.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ixleto.nuevoluna.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixleto.nuevoluna.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixleto.nuevoluna.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save counts as in flight for a fresh registration, so the first save request
                // is not dropped as a duplicate.
                saverFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixleto.nuevoluna.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixleto.nuevoluna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixleto.nuevoluna.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixleto.nuevoluna.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Clears any stale load marker so the first load request is not mistaken for a
                // duplicate.
                loaderFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ixleto.nuevoluna.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixleto.nuevoluna.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixleto.nuevoluna.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so replies to that save are not handled by
        // this destroyed instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a last save of unsaved changes. startSaver puts the map into the static registry
        // first, so the saver can still reach it after cacheMap is set to null below.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners stops a map that is still held in the registry from
            // broadcasting or stamping times through this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action decides the command, and each branch reads only the extras it needs.
        String action = intent.getAction();

        if (action.equals("com.ixleto.nuevoluna.AudioCache.action.START")) {
            // Start the service. It doesn't do anything until a file is set to cache, played, saved, loaded etc.
        } else if (action.equals("com.ixleto.nuevoluna.AudioCache.action.SAVE_CACHE")) {
            // Save the current cache file, or a specific cache file.
            String filename = intent.getStringExtra("com.ixleto.nuevoluna.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file, which is empty if none
            // has been chosen.
            if (filename == null || filename.length() == 0)
                filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixleto.nuevoluna.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only while hasChanges is true. Without it,
            // the file is saved unconditionally.
            if (!onlyIfChanged || hasChanges())
                saveCache(filename);
        } else if (action.equals("com.ixleto.nuevoluna.AudioCache.action.LOAD_CACHE")) {
            // Load the current cache file, or a specific cache file.
            String filename = intent.getStringExtra("com.ixleto.nuevoluna.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = currentFile;
            // A repeat request for the file already being loaded is dropped inside startLoader.
            startLoader(filename);
        } else if (action.equals("com.ixleto.nuevoluna.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ixleto.nuevoluna.AudioCache.action.DOWNLOAD")) {
            // Download, and cache a file
            String key = intent.getStringExtra("com.ixleto.nuevoluna.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixleto.nuevoluna.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixleto.nuevoluna.extra.AUTOPLAY", false);
            PendingIntent whenDone = intent.getParcelableExtra("com.ixleto.nuevoluna.extra.AUTOPLAY_INTENT");
            // A missing AUTOPLAY_INTENT arrives as null, and download() then adds none to the
            // downloader request.
            download(key, overwrite, autoplay, whenDone);
        } else if (action.equals("com.ixleto.nuevoluna.AudioCache.action.DELETE")) {
            // Remove a single file from cache.
            String key = intent.getStringExtra("com.ixleto.nuevoluna.extra.FROM_URI");
            deleteCachedFile(key);
        }

        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again.
        return true;
    }

    @Override
    public final void setCurrentFile(String key) {
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (key.equals(currentFile)) return;
                if (currentFile == null || currentFile.length() <= 0) {
                    selectCache(key, true);
                    return;
                }
                // Registering before switching keeps the old map reachable by name once cacheMap
                // points at the next file's map.
                putCache(currentFile, cacheMap);
                saveCache(currentFile);
            }
            // Also reached when cacheMap is null. Merging is off here because the previous map
            // stays with its own file.
            selectCache(key, false);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        // Does nothing when no map is active, such as after onDestroy.
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * Marks the key cached or uncached in the active map and does nothing when no map is active.
     */
    public final void setCached(String key, boolean cached) {
        if (cacheMap != null)
            cacheMap.setCached(key, cached);
    }

    @Override
    public final boolean download(String key) {
        // Defaults to no overwrite, no autoplay and no completion intent.
        return download(key, false, false, null);
    }

    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent whenDone) {
        // A key already in flight counts as success, and no second request is started.
        if (isDownloading(key)) return true;
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                // Skips the download only when the item is cached and its file still exists on
                // disk. A cached item whose file has gone falls through and is downloaded again.
                if (!overwrite && cacheMap.isCached(key)) {
                    String filepath = cacheMap.getFilePath(key);
                    File file = new File(filepath);
                    if (file.exists()) {
                        // Setting READY goes through statusListener, so STATUS_CHANGE is broadcast
                        // before ALREADY_IN_CACHE.
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        // broadcast to whoever wants to know that we have a file already downloaded
                        Intent intent;
                        intent = new Intent();
                        intent.setAction("com.ixleto.nuevoluna.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", key);
                        intent.putExtra("com.ixleto.nuevoluna.extra.TO_PATH", filepath);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                // When caching is disabled nothing is queued and the method returns false, with no
                // foreground notification.
                if (CacheSettings.isEnabled()) {
                    // QUEUED is set first, so listeners see the item before any downloader
                    // broadcast arrives.
                    cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                    File folder = new File(cacheMap.getFolder());
                    // Creates the cache folder and any missing parents. The return value is not
                    // checked.
                    folder.mkdirs();
                    // A new path is recorded in the map before the request goes out, so TO_PATH
                    // matches the path the map holds.
                    String filepath = cacheMap.newFilePath(key);
                    cacheMap.setFilePath(key, filepath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", key);
                    intent.putExtra("com.ixleto.nuevoluna.extra.TO_PATH", cacheMap.getFilePath(key));
                    intent.putExtra("com.ixleto.nuevoluna.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ixleto.nuevoluna.extra.AUTOPLAY", autoplay);
                    // Tags the request with the current file. If the current file changes before
                    // the download ends, the receiver routes the result to the updater for the
                    // tagged file.
                    intent.putExtra("com.ixleto.nuevoluna.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.ixleto.nuevoluna.extra.TIMESTAMP", System.currentTimeMillis());
                    if (whenDone != null)
                        intent.putExtra("com.ixleto.nuevoluna.extra.AUTOPLAY_INTENT", whenDone);
                    // OVERWRITE is always sent as false. The overwrite argument only decides
                    // whether the cached-file check above is skipped.
                    intent.putExtra("com.ixleto.nuevoluna.extra.OVERWRITE", false);
                    // Responses typed text/html are listed as unacceptable for the downloader.
                    ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
                    unacceptable_mime_types.add("text/html");
                    intent.putStringArrayListExtra("com.ixleto.nuevoluna.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Counted before entering the foreground. Each DOWNLOADED, CANCELLED or ERROR
                    // end that is counted decrements it once.
                    activeCount++;
                    // Uses the same notification id as the PROGRESS updates, so progress replaces
                    // this notice instead of adding another.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    // Marks the key as in flight so a repeated download() call returns early.
                    addDownloading(key);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items get a cancel request. The map state changes later, when
        // the downloader's CANCELLED broadcast arrives.
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheState state = cacheMap.getStatus(key);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    // Explicit intent carrying the CANCEL action, addressed to FileDownloader and
                    // naming the key and the cache file it belongs to.
                    Intent intent = new Intent("com.ixleto.nuevoluna.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", key);
                    intent.putExtra("com.ixleto.nuevoluna.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.ixleto.nuevoluna.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (CacheSettings.isEnabled()) {
                    if (cacheMap.isCached(key)) {
                        final String filepath = cacheMap.getFilePath(key);
                        if (filepath != null && filepath.length() > 0) {
                            File file = new File(filepath);
                            if (file.exists()) {
                                // The callback runs after the background delete and changes the
                                // map that was active when the delete was asked for.
                                final AudioCacheMap map = cacheMap;
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean succeeded) {
                                        if (succeeded) {
                                            map.setCached(key, false);
                                            map.setStatus(key, CacheItem.CacheState.READY);
                                            sendDeletedBroadcast(key, filepath);
                                        } else {
                                            sendErrorFor(key, getString(R.string.unable_to_delete_file, filepath));
                                        }
                                    }
                                });
                                // Runs in the background and returns true at once, before the
                                // delete result is known.
                                task.execute(filepath);
                                return true;
                            } else {
                                // file isn't there, not an error.
                                cacheMap.setCached(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final CacheItem getCacheItem(String key) {
        // Without a map, it returns CacheItem.empty() so callers never get null.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        // Reports whether the key is an entry in the active map, whether or not its file is
        // cached.
        return cacheMap != null ? cacheMap.contains(key) : false;
    }

    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public final String getFilePath(String key) {
        // Without a map, the path is an empty string.
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public final void mergeAndDelete(String key) {
        // Starts a load of another cache file flagged MERGE_AND_DELETE. The loader reply then
        // merges that file into the active map and deletes it. Files flagged not found and the
        // current file are skipped. loaderFile is not set, so this can run next to a normal load.
        if (key.length() > 0) {
            boolean notfound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notfound = prefs.getBoolean("notfound_" + key, false);
            if (!notfound && !key.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixleto.nuevoluna.extra.FILENAME", key);
                intent.putExtra("com.ixleto.nuevoluna.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver and ignores any that do not name the file in saverFile.
     * Each of the three outcomes clears saverFile and starts the pending load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only a SAVED reply moves lastSaveTime, so a cancelled or failed save leaves the
            // changes counted as unsaved.
            if ("com.ixleto.nuevoluna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.ixleto.nuevoluna.extra.FILENAME");
                // only handle the result of the save we are waiting for
                if (file != null && file.equals(saverFile)) {
                    // Recording the time the save started makes hasChanges() false until the next
                    // status change; changes made while it ran still count.
                    lastSaveTime = saverStartTime;
                    // local broadcast a message that the file has been saved
                    Intent intent2;
                    intent2 = new Intent();
                    intent2.setAction("com.ixleto.nuevoluna.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.ixleto.nuevoluna.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(intent2);
                    // Clearing saverFile lets a later save of the same file start instead of being
                    // dropped as a duplicate.
                    saverFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        // startLoader has already cleared pendingFile when it matched, and this
                        // covers the case where the load was refused as a duplicate.
                        pendingFile = "";
                    }
                }
            } else if ("com.ixleto.nuevoluna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ixleto.nuevoluna.extra.FILENAME");
                if (file != null && file.equals(saverFile)) {
                    // local broadcast a message that saving was cancelled
                    sendCancelledBroadcast(file);
                    saverFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ixleto.nuevoluna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ixleto.nuevoluna.extra.FILENAME");
                if (file != null && file.equals(saverFile)) {
                    // local broadcast a message that saving failed
                    sendErrorBroadcast();
                    saverFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

        }
    }

    /**
     * Handles replies from AudioCacheLoader. Merge-and-delete replies and normal load replies
     * follow separate rules, told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixleto.nuevoluna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.ixleto.nuevoluna.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.ixleto.nuevoluna.extra.MERGE_AND_DELETE", false);
                // only handle the result of the load we are waiting for
                if (merge_and_delete) {
                    // A merge-and-delete reply for the current file or with no file name is
                    // dropped.
                    if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                        // The reply is acted on only when a map is registered under the loaded
                        // file name.
                        AudioCacheMap cache = getCache(file);
                        if (cache != null) {
                            // tell the cache what listeners it has and remember it
                            cache.deleteListener = deleteListener;
                            cache.statusListener = statusListener;
                            // merge the old cache into the loaded one
                            if (cache != cacheMap && cacheMap != null) {
                                // The active map's items are merged into the loaded map, and the
                                // loaded map then becomes the active one.
                                cache.merge(cacheMap);
                            }
                            cacheMap = cache;
                            // keep the merged cache under the current file name
                            putCache(currentFile, cacheMap);
                            // delete old cache from storage
                            File fd = getFileStreamPath(file);
                            final String cachefile_path = fd.getAbsolutePath();
                            if (fd.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean succeeded) {
                                        // nothing to do
                                    }
                                });
                                task.execute(cachefile_path);
                            }
                            // prevent this cache file from being merged again
                            markNotFound(AudioCacheService.this, file);
                            // Removes the old name from the registry so it no longer resolves to
                            // the merged map.
                            if (file != null && file.length() > 0 && caches != null)
                                caches.remove(file);
                            // Stamping a change makes hasChanges true, so the merged data is saved
                            // later.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoadedBroadcast(file);
                        }
                    }
                } else {
                    // A normal load is applied only while its file is still the current one. A
                    // load that finishes after a switch to another file is ignored, but it no
                    // longer counts as loading.
                    if (file != null && file.length() > 0 && file.equals(currentFile)) {
                        // Here file equals currentFile, so selectCache takes the map registered
                        // under it and merges the previous active map in when the two differ.
                        selectCache(file, true);
                        if (file.equals(pendingFile)) pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        sendLoadedBroadcast(file);
                        loaderFile = "";
                    } else if (file != null && file.equals(loaderFile)) {
                        loaderFile = "";
                    }
                }
            } else if ("com.ixleto.nuevoluna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.ixleto.nuevoluna.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.ixleto.nuevoluna.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge-and-delete load is flagged so mergeAndDelete stops
                // requesting it. A normal load reports an error only for the file in loaderFile.
                if (merge_and_delete) {
                    // prevent this cache file from trying to be merged again
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loaderFile)) {
                    sendErrorBroadcast();
                    loaderFile = "";
                }
            } else if ("com.ixleto.nuevoluna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ixleto.nuevoluna.extra.FILENAME");
                if (file != null && file.equals(loaderFile)) {
                    sendCancelledBroadcast(file);
                    loaderFile = "";
                }
            } else if ("com.ixleto.nuevoluna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ixleto.nuevoluna.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.ixleto.nuevoluna.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!merge_and_delete) {
                    if (file != null && file.equals(loaderFile)) {
                        sendErrorBroadcast();
                        loaderFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads for cache files other than
     * the current one. Only keys still in the downloading set change activeCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixleto.nuevoluna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixleto.nuevoluna.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean autoplay = intent.getBooleanExtra("com.ixleto.nuevoluna.extra.AUTOPLAY", false);
                    String cachefile_path = intent.getStringExtra("com.ixleto.nuevoluna.extra.PATH");
                    if (autoplay) {
                        PendingIntent whenDone = intent.getParcelableExtra("com.ixleto.nuevoluna.extra.AUTOPLAY_INTENT");
                        if (whenDone != null) {
                            try {
                                // send() throws CanceledException when the PendingIntent has been
                                // cancelled, and autoplay is then skipped silently.
                                whenDone.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isDownloading(key)) {
                        if (downloading != null) {
                            downloading.remove(key);
                            if (downloading.isEmpty())
                                downloading = null;
                        }
                        sendDownloadedBroadcast(key, cachefile_path);
                        // With two downloads in flight, activeCount goes 2 to 1 and the service
                        // stays in the foreground. The next end takes it to 0, saves any changes
                        // and removes the notification through stopForeground(true).
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key not counted here still gets a DOWNLOADED broadcast, but
                        // activeCount is left unchanged.
                        sendDownloadedBroadcast(key, cachefile_path);
                    }
                }
            } else if ("com.ixleto.nuevoluna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixleto.nuevoluna.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloading != null) {
                            downloading.remove(key);
                            if (downloading.isEmpty())
                                downloading = null;
                        }
                        // A cancelled update that was counted releases its share of the foreground
                        // hold, just like a success.
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixleto.nuevoluna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixleto.nuevoluna.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloading != null) {
                            downloading.remove(key);
                            if (downloading.isEmpty())
                                downloading = null;
                        }
                        // A failed update that was counted also releases its share of the
                        // foreground hold.
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result is applied to the active map when it is tagged
     * with the current file or when the key is already an entry in that map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String audio_cache_filename = intent.getStringExtra("com.ixleto.nuevoluna.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing, or when the current file changed after the download
            // was requested.
            final boolean current = audio_cache_filename != null && audio_cache_filename.equals(currentFile);

            if ("com.ixleto.nuevoluna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.ixleto.nuevoluna.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.contains(key)) {
                        String cachefile_path = intent.getStringExtra("com.ixleto.nuevoluna.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // Re-adds the key in case the DOWNLOADING broadcast arrives for a download
                        // not started through download().
                        addDownloading(key);
                        // local broadcast a downloading message
                        Intent intent2;
                        intent2 = new Intent();
                        intent2.setAction("com.ixleto.nuevoluna.AudioCache.broadcast.DOWNLOADING");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.ixleto.nuevoluna.extra.FROM_URI", key);
                        intent2.putExtra("com.ixleto.nuevoluna.extra.TO_PATH", cachefile_path);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            }

            if ("com.ixleto.nuevoluna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Records whether this end should decrement activeCount, so a download is never
                // released twice or not at all.
                boolean counted = false;
                String key = intent.getStringExtra("com.ixleto.nuevoluna.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.contains(key)) {
                        String cachefile_path = intent.getStringExtra("com.ixleto.nuevoluna.extra.TO_PATH");
                        // Marks the item cached before setting DOWNLOADED, so listeners reacting
                        // to the status already see it as cached.
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ixleto.nuevoluna.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent whenDone = intent.getParcelableExtra("com.ixleto.nuevoluna.extra.AUTOPLAY_INTENT");
                            if (whenDone != null) {
                                try {
                                    whenDone.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Counted when the download was tagged with the current file or is still
                        // in the downloading set.
                        if (current || isDownloading(key)) counted = true;
                        if (downloading != null) {
                            downloading.remove(key);
                            if (downloading.isEmpty())
                                downloading = null;
                        }
                        sendDownloadedBroadcast(key, cachefile_path);
                        if (counted) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Untagged or other-file results are handed to AudioCacheUpdater. This can run
                    // in addition to the branch above when the key is also in the active map.
                    if (!current) {
                        // the download belongs to another cache file, let the updater record it there
                        final String cachefile_path = intent.getStringExtra("com.ixleto.nuevoluna.extra.TO_PATH");
                        if (audio_cache_filename == null || audio_cache_filename.isEmpty()) return;
                        if (key == null || key.isEmpty()) return;
                        if (cachefile_path == null || cachefile_path.isEmpty()) return;
                        Intent intent3 = new Intent("com.ixleto.nuevoluna.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // Copies all the downloader's extras, including AUTOPLAY and
                        // AUTOPLAY_INTENT, onto the updater request, then sets the file, key and
                        // path explicitly.
                        if (intent != null) intent3.putExtras(intent.getExtras());
                        intent3.putExtra("com.ixleto.nuevoluna.extra.AUDIO_CACHE_FILENAME", audio_cache_filename);
                        intent3.putExtra("com.ixleto.nuevoluna.extra.KEY", key);
                        intent3.putExtra("com.ixleto.nuevoluna.extra.PATH", cachefile_path);
                        // Started as a foreground service on Android O and later, like the saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, intent3);
                    }
                }
            } else if ("com.ixleto.nuevoluna.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixleto.nuevoluna.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.contains(key)) {
                        // The CANCELLED status is set in the active map even when the end is not
                        // counted.
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        if (current || isDownloading(key)) {
                            if (downloading != null) {
                                downloading.remove(key);
                                if (downloading.isEmpty())
                                    downloading = null;
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ixleto.nuevoluna.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixleto.nuevoluna.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.contains(key)) {
                        // The map is set to ERROR first. The error broadcast then carries the
                        // downloader's message when there is one, without a FILE extra, and
                        // otherwise falls back to the generic error.
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        String error_message = intent.getStringExtra("com.ixleto.nuevoluna.extra.ERROR_MESSAGE");
                        if (error_message != null && error_message.length() > 0) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.ixleto.nuevoluna.AudioCache.broadcast.ERROR");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.ixleto.nuevoluna.extra.ERROR_MESSAGE", error_message);
                            broadcastManager.sendBroadcast(intent2);
                        } else sendErrorBroadcast();
                        if (current || isDownloading(key)) {
                            if (downloading != null) {
                                downloading.remove(key);
                                if (downloading.isEmpty())
                                    downloading = null;
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ixleto.nuevoluna.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.ixleto.nuevoluna.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.contains(key)) {
                        // Missing byte counts default to zero.
                        long bytes_read = intent.getLongExtra("com.ixleto.nuevoluna.extra.PROGRESS_BYTES", 0L);
                        long total_bytes = intent.getLongExtra("com.ixleto.nuevoluna.extra.TOTAL_BYTES", 0L);
                        String cachefile_path = intent.getStringExtra("com.ixleto.nuevoluna.extra.TO_PATH");
                        String cachefile_name = "";
                        if (cachefile_path != null) {
                            // The name shown is the text after the last '/', else after the last
                            // backslash, else the whole path; for example "/data/c/x.mp3" shows
                            // "x.mp3".
                            int i = cachefile_path.lastIndexOf('/');
                            if (i < 0) i = cachefile_path.lastIndexOf('\\');
                            if (i >= 0)
                                cachefile_name = cachefile_path.substring(i + 1);
                            else cachefile_name = cachefile_path;
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(cachefile_name)
                                .setProgress((int) total_bytes, (int) bytes_read, false)
                                .build();
                        // Same id as startForeground in download(), so each update replaces the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
        }
    }
}
