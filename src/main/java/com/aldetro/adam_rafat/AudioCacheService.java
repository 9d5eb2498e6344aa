/*
 * Keeps a map of cached audio items for one named cache file at a time, answers lookups from it,
 * and turns download, delete, save and load requests into calls to the helper services
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their results come back
 * as local broadcasts to four inner receivers. These receivers update currentCache, clear the
 * savingFilename or loadingFilename that marks a request in flight, and rebroadcast outcomes under
 * this service's own action names. Maps are also registered by file name in a static table, which
 * is how switchCache and the loader receiver find a loaded or merge-source map. Each started
 * download raises foregroundCount and shares one progress notification; when the count returns to
 * zero, the map is saved if lastChangeTime is past lastSaveTime and the foreground state is
 * dropped. onCreate must run first, because it obtains the broadcast manager and registers the
 * receivers that every other path relies on.
 */
package com.aldetro.adam_rafat;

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

// The main service for caching downloaded audio files.
public class AudioCacheService extends Service implements CacheStatusListener {
    // Pass these as extras on actions to AudioCache service.
    private final static String EXTRA_FILENAME = "com.example.app.extra.FILENAME";
    private final static String EXTRA_FILE = "com.example.app.extra.FILE";
    private final static String EXTRA_FROM_URI = "com.example.app.extra.FROM_URI";
    private final static String EXTRA_TO_PATH = "com.example.app.extra.TO_PATH";
    private final static String EXTRA_STATUS = "com.example.app.extra.STATUS";
    private final static String EXTRA_OVERWRITE = "com.example.app.extra.OVERWRITE";
    private final static String EXTRA_AUTOPLAY = "com.example.app.extra.AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = "com.example.app.extra.AUTOPLAY_INTENT";
    private final static String EXTRA_ACCEPT_HEADER = "com.example.app.extra.ACCEPT_HEADER";
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.app.extra.UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_MERGE_AND_DELETE = "com.example.app.extra.MERGE_AND_DELETE";
    private final static String EXTRA_ONLY_IF_CHANGED = "com.example.app.extra.ONLY_IF_CHANGED";
    private final static String EXTRA_TIMESTAMP = "com.example.app.extra.TIMESTAMP";
    private final static String EXTRA_ERROR_MESSAGE = "com.example.app.extra.ERROR_MESSAGE";
    private final static String EXTRA_AUDIO_CACHE_FILENAME = "com.example.app.extra.AUDIO_CACHE_FILENAME";
    private final static String EXTRA_KEY = "com.example.app.extra.KEY";
    private final static String EXTRA_PATH = "com.example.app.extra.PATH";
    private final static String EXTRA_PROGRESS_BYTES = "com.example.app.extra.PROGRESS_BYTES";
    private final static String EXTRA_TOTAL_BYTES = "com.example.app.extra.TOTAL_BYTES";

    // Actions handled by this service, and the local broadcasts it sends.
    private final static String ACTION_DOWNLOAD = "com.example.app.AudioCache.action.DOWNLOAD";
    private final static String ACTION_DELETE_CACHED_FILE = "com.example.app.AudioCache.action.DELETE";
    private final static String ACTION_SAVE_CACHE = "com.example.app.AudioCache.action.SAVE_CACHE";
    private final static String ACTION_LOAD_CACHE = "com.example.app.AudioCache.action.LOAD_CACHE";
    private final static String ACTION_SET_CACHE_ITEM = "com.example.app.AudioCache.action.SET_ITEM";
    private final static String STARTUP_ACTION = "com.example.app.AudioCache.action.START";
    private final static String STATUS_CHANGE_BROADCAST = "com.example.app.AudioCache.broadcast.STATUS_CHANGE";
    private final static String SAVED_BROADCAST = "com.example.app.AudioCache.broadcast.SAVED";
    private final static String LOADED_BROADCAST = "com.example.app.AudioCache.broadcast.LOADED";
    private final static String DOWNLOADING_BROADCAST = "com.example.app.AudioCache.broadcast.DOWNLOADING";
    private final static String DOWNLOADED_BROADCAST = "com.example.app.AudioCache.broadcast.DOWNLOADED";
    private final static String DELETED_BROADCAST = "com.example.app.AudioCache.broadcast.DELETED";
    private final static String ALREADY_IN_CACHE_BROADCAST = "com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE";
    private final static String CANCELLED_BROADCAST = "com.example.app.AudioCache.broadcast.CANCELLED";
    private final static String ERROR_BROADCAST = "com.example.app.AudioCache.broadcast.ERROR";

    // Actions and broadcasts of the helper services.
    private final static String UPDATER_ACTION_SET_DOWNLOADED = "com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED";
    private final static String UPDATER_SAVED_BROADCAST = "com.example.app.AudioCacheUpdater.broadcast.SAVED";
    private final static String UPDATER_CANCELLED_BROADCAST = "com.example.app.AudioCacheUpdater.broadcast.CANCELLED";
    private final static String UPDATER_ERROR_BROADCAST = "com.example.app.AudioCacheUpdater.broadcast.ERROR";
    private final static String SAVER_SAVED_BROADCAST = "com.example.app.AudioCacheSaver.broadcast.SAVED";
    private final static String SAVER_CANCELLED_BROADCAST = "com.example.app.AudioCacheSaver.broadcast.CANCELLED";
    private final static String SAVER_ERROR_BROADCAST = "com.example.app.AudioCacheSaver.broadcast.ERROR";
    private final static String LOADER_LOADED_BROADCAST = "com.example.app.AudioCacheLoader.broadcast.LOADED";
    private final static String LOADER_FILE_NOT_FOUND_BROADCAST = "com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private final static String LOADER_CANCELLED_BROADCAST = "com.example.app.AudioCacheLoader.broadcast.CANCELLED";
    private final static String LOADER_ERROR_BROADCAST = "com.example.app.AudioCacheLoader.broadcast.ERROR";
    private final static String DOWNLOADER_ACTION_CANCEL = "com.example.app.FileDownloader.action.CANCEL";
    private final static String DOWNLOADER_DOWNLOADED_BROADCAST = "com.example.app.FileDownloader.broadcast.DOWNLOADED";
    private final static String DOWNLOADER_PROGRESS_BROADCAST = "com.example.app.FileDownloader.broadcast.PROGRESS";
    private final static String DOWNLOADER_CANCELLED_BROADCAST = "com.example.app.FileDownloader.broadcast.CANCELLED";
    private final static String DOWNLOADER_ERROR_BROADCAST = "com.example.app.FileDownloader.broadcast.ERROR";

    /**
     * Name of the private preferences file that holds one boolean per cache file, keyed by
     * MISSING_MAP_PREFIX plus the file name. For a file named b the key is notfound_b;
     * markNotFound sets it and mergeAndDeleteCache checks it, so that file is not requested for
     * merging again.
     */
    private final static String PREFERENCES_FILE = "AudioCacheService";
    private final static String MISSING_MAP_PREFIX = "notfound_";
    /**
     * Channel id for the download notification. onCreate creates the channel on Android O and
     * later, and the notification builder posts to this id on every version.
     */
    private final static String AUDIO_CHANNEL_ID = "audio_cache";

    // These hold the current audio cache, whose information comes from a file located in the app's private files directory.
    // The map of caches is retained as static on the service class, to allow lookup of caches for audio items
    // that might be from files other than the current file of AudioCacheService.
    private String savingFilename;
    /**
     * Name of the cache file whose load is in flight, or empty when there is none. loadCacheFile
     * refuses to start a second load of that name, and the loader receiver clears it on the
     * matching result. savingFilename above plays the same role for saves.
     */
    private String loadingFilename;
    /**
     * Name under which currentCache belongs. While it is empty, switchToCache merges the unnamed
     * items into the first named map. Downloads carry this name so their results can be matched to
     * this map.
     */
    private String currentFilename = "";
    /**
     * A cache file to load once the save in flight ends. The saver receiver loads it on a saved,
     * cancelled or error result when it is non-empty, and any load of that name clears it.
     */
    private String pendingFilename = "";
    /**
     * Created on the first registerCache call as a ConcurrentHashMap; until then getCache returns
     * null for every name.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save in progress was requested; a confirmed save counts from then. */
    private long saveStartTime;

    // The deleteListener handles callbacks from AudioCacheMap when a file is deleted and broadcasts the result,
    // or on error, tells the user that the file could not be deleted.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(final String key, final String path, final boolean result) {
            // result is the outcome AudioCacheMap reports for the file at path. Success reaches
            // listeners as the deleted broadcast; failure becomes an error broadcast whose message
            // names the path.
            if (result) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * deleteListener is declared above, so it is already assigned when this initializer runs.
     * statusListener is declared below, so onCreate attaches it to the map instead.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    // The statusListener handles callbacks from AudioCacheMap when an item's status changes, it rebroadcasts the item status.
    private CacheStatusListener.ChangeListener statusListener = new CacheStatusListener.ChangeListener() {
        @Override
        public final void onStatusChange(final String key, final CacheItem.Status status) {
            // Stamping the time makes hasChangesSinceSave true, so the next saveIfChanged writes
            // this change.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(status, key);
            if (listener != null)
                listener.onStatusChange(key, status);
        }
    };
    private CacheStatusListener.ChangeListener listener;

    // The receivers for when a change is broadcast by AudioCacheSaver about a save operation, AudioCacheLoader about a
    // cache load or merge operation, AudioCacheUpdater about an update of another cache, or FileDownloader about a download.
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Keys of downloads that have been started or reported by the downloader and have not yet
     * ended, so a repeat request is answered without a second download. The set is created on
     * first use and set back to null when it empties; isPendingDownload treats null as an empty
     * set.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of started downloads that still hold the service in the foreground. Each end of a
     * pending download decrements it. On reaching zero it is clamped there, the map is saved if
     * changed, and the notification is removed.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate. Every broadcast helper and every receiver registration goes through
     * it, so these broadcasts stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    // Capacity of a new cache map.
    static int defaultCacheSize()  {
        return 1024;
    }

    /**
     * Every call posts under the same notification id, so any number of downloads shares one
     * notification. foregroundCount records how many endings must be seen before stopForeground.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Registers the cache under its file name, or removes the entry when the cache is null.
    public static void registerCache(String filenameKey, AudioCacheMap cacheMap) {
        // A null or empty name is ignored, so an unnamed map is never registered. Registering a
        // map under a name already in use replaces the previous map.
        if (filenameKey == null || filenameKey.length() <= 0)
            return;
        if (sCacheMaps == null)
            sCacheMaps = new ConcurrentHashMap<>();
        if (sCacheMaps == null)
            return;
        if (cacheMap != null)
            sCacheMaps.put(filenameKey, cacheMap);
        else
            sCacheMaps.remove(filenameKey);
    }

    // Try to access the named cache, returns null if the cache is not registered.
    public static AudioCacheMap getCache(String filenameKey) {
        return filenameKey != null && filenameKey.length() > 0 && sCacheMaps != null ?
            sCacheMaps.get(filenameKey) : null;
    }

    // This method marks a cache file as not found, so it is not asked to be merged again.
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        final SharedPreferences sessionPreferences = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = sessionPreferences != null ? sessionPreferences.edit() : null;
        if (editor != null) {
            editor.putBoolean(MISSING_MAP_PREFIX + fileName, true);
            // apply writes the flag asynchronously; mergeAndDeleteCache reads it from the same
            // preferences file to skip this name.
            editor.apply();
        }
    }

    // This method sends a startForegroundService call to AudioCacheSaver, which saves the given cache file.
    private void saveCache(final String filenameKey, final AudioCacheMap cacheMap) {
        if (filenameKey == null || filenameKey.length() <= 0 || cacheMap == null)
            return;
        // A repeat save of the name being saved is dropped until the saver receiver clears
        // savingFilename; a save under a different name still starts.
        if (filenameKey.equals(savingFilename))
            return;
        Intent payload = new Intent(this, AudioCacheSaver.class);
        // The payload carries only the name, not the map, so the map is registered under that name
        // first.
        registerCache(filenameKey, cacheMap);
        payload.putExtra(EXTRA_FILENAME, filenameKey);
        savingFilename = filenameKey;
        // Recorded before the saver starts; the saver receiver copies it into lastSaveTime. For
        // example, a save requested at 1000, a status change at 1500 and the confirmation at 2000
        // leave lastSaveTime at 1000, below lastChangeTime 1500, so the map still counts as
        // changed.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, payload);
    }

    // This method sets the current cache in this instance of the AudioCacheService, it may create a new cache if one
    // is not registered yet and then loads it asynchronously using AudioCacheLoader.
    private void switchCache(final String filenameKey, final boolean merge) {
        AudioCacheMap newCache = getCache(filenameKey);
        // For an unregistered name, a fresh empty map takes over at once and a load is requested.
        // When the loader reports back, the loader receiver calls this method again with merge
        // set, and whatever map is then registered under the name becomes current.
        if (newCache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(filenameKey, currentCache);
            loadCacheFile(filenameKey);
        }
        else {
            // A registered map may have been created elsewhere, so both listeners are pointed at
            // this service before it becomes current.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // Merging happens only when asked and only between two distinct maps; newCache.merge
            // is given the map being replaced.
            if (merge && currentCache != null && newCache != currentCache)
                newCache.merge(currentCache);
            currentCache = newCache;
        }
        // The load started above runs in another service and reports back later, so
        // currentFilename is already set when the loader receiver compares the result against it.
        this.currentFilename = filenameKey;
    }

    /**
     * Saves the current map under currentFilename only when there are unsaved changes. Called when
     * the last foreground download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            saveCache(currentFilename, currentCache);
        }
    }

    /**
     * Sent when download finds the item already downloaded with its file still present, in place
     * of starting a new download.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both values are millisecond wall-clock times and start at 0, so a fresh service reports no
     * changes. lastChangeTime moves on every status change and on each load or merge. lastSaveTime
     * moves only when the saver confirms a save, to the time that save was requested.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. download clears the content text before going to the foreground, and
     * progress broadcasts set the file name and progress on this same builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves currentCache under the given name, which need not be currentFilename; switchToCache
     * and the save action both use it.
     */
    private void saveNamedCache(final String filenameKey) {
        saveCache(filenameKey, currentCache);
    }

    /**
     * A key that is already pending is not added twice.
     */
    private void addPendingDownload(final String fileKey) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fileKey);
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading; the
     * outcome arrives at the loader receiver, which clears loadingFilename on the matching result.
     * Starting a load of the pending name also clears pendingFilename, so that name is not loaded
     * twice.
     */
    final void loadCacheFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent payload = new Intent(this, AudioCacheLoader.class);
            payload.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(payload);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, told apart by the EXTRA_MERGE_AND_DELETE
     * flag: a plain load of the current file, or a merge-and-delete of another file requested by
     * mergeAndDeleteCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LOADER_LOADED_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0)
                    return;
                // Merge-and-delete example: with current file a, mergeAndDeleteCache of b ends
                // here with the map registered under b. That map is merged with the current one,
                // registered under a and made current. b's stored file is then deleted and flagged
                // not found, and b is unregistered. The new lastChangeTime makes the next
                // saveIfChanged write the merged map under a.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    boolean allDone = false;
                    // A request naming the current file, or a name with no registered map, does
                    // nothing and sends no broadcast.
                    if (filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap deleteCache = getCache(filename);
                        if (deleteCache != null) {
                            // Point the deleteCache object at the listeners.
                            deleteCache.deleteListener = deleteListener;
                            deleteCache.statusListener = statusListener;
                            // If the deleteCache object is not the current cache, merge it with the current cache.
                            if (deleteCache != currentCache && currentCache != null)
                                deleteCache.merge(currentCache);
                            // The merged cache becomes the current cache, registered under the current file name.
                            currentCache = deleteCache;
                            // Registering under the current name replaces the map the current file
                            // had, which was merged in just above.
                            registerCache(currentFilename, currentCache);
                            // Now delete the file if it exists
                            File deleteFile = getFileStreamPath(filename);
                            String deletePath = deleteFile.getAbsolutePath();
                            if (deleteFile.exists()) {
                                // The callback ignores the outcome, and the not-found flag below
                                // is set whether or not the file existed or was deleted.
                                FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public final void onDeleted(boolean result) {
                                        // Nothing
                                    }
                                });
                                deleter.execute(deletePath);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            // Finally, remove the deleted cache from the maps and free it for garbage collection.
                            if (sCacheMaps != null)
                                sCacheMaps.remove(filename);
                            allDone = true;
                        }
                    }
                    if (allDone) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(currentFilename)) {
                    switchCache(filename, true);
                    if (filename.equals(pendingFilename))
                        pendingFilename = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }
            else if (LOADER_CANCELLED_BROADCAST.equals(action)) {
                // Only the load in flight is reported as cancelled; other cancel results are
                // dropped.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if (LOADER_FILE_NOT_FOUND_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge source is flagged, so mergeAndDeleteCache will not ask for it
                // again. A missing current file ends the load with an error broadcast that names
                // no item, and the current map stays as it was.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if (LOADER_ERROR_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during merge-and-delete are dropped without setting a flag, so a later
                // mergeAndDeleteCache of that name tries again.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                    return;
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * The three setters below forward to the current map and do nothing when there is none. Any
     * status change the map reports returns through statusListener, which stamps lastChangeTime
     * and rebroadcasts it.
     */
    public final void setProgress(String key, int value) {
        if (currentCache != null)
            currentCache.setProgress(key, value);
    }

    public final void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setProgressWithStatus(key, progress, status);
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    /**
     * Receives results from AudioCacheUpdater, which the downloader receiver starts when a
     * finished download belongs to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (UPDATER_SAVED_BROADCAST.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                final String toPath = intent.getStringExtra(EXTRA_PATH);
                // The autoplay intent is fired once the other cache file has recorded the
                // download.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent intentToSend = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (intentToSend != null) {
                        try {
                            intentToSend.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                            // The autoplay target no longer accepts intents.
                        }
                    }
                }

                // A key that is still pending releases one foreground hold here. When the current
                // map also tracks the key, the downloader receiver has already removed it, so each
                // download is counted off once. With two pending downloads, the first ending
                // leaves foregroundCount at 1 and the notification up; the second brings it to 0,
                // saves if changed and leaves the foreground.
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(fromUri, toPath);
                }
            }
            else if (UPDATER_CANCELLED_BROADCAST.equals(action)) {
                final String fileKey = intent.getStringExtra(EXTRA_KEY);
                if (fileKey == null || fileKey.length() <= 0)
                    return;
                if (!isPendingDownload(fileKey))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fileKey);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            else if (UPDATER_ERROR_BROADCAST.equals(action)) {
                final String fileKey = intent.getStringExtra(EXTRA_KEY);
                if (fileKey == null || fileKey.length() <= 0)
                    return;
                if (!isPendingDownload(fileKey))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fileKey);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    public final void setComplete(String key, boolean value) {
        if (currentCache != null)
            currentCache.setDownloaded(key, value);
    }

    /**
     * Returns true when the key is already pending, when its downloaded file is still on disk, or
     * when a download was started. Returns false when there is no map, the key is empty, or there
     * is no connectivity. A started download is queued, named, moved to the foreground and sent to
     * FileDownloader; its progress and end come back to the downloader receiver.
     */
    public final boolean download(String fileKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fileKey))
            return true;
        if (currentCache == null || fileKey == null || fileKey.length() <= 0)
            return false;
        // A cached entry whose file has vanished falls through and is downloaded again; overwrite
        // skips this check entirely.
        if (!overwrite && currentCache.isDownloaded(fileKey)) {
            final String path = currentCache.getPath(fileKey);
            File cachedFile = new File(path);
            if (cachedFile.exists()) {
                currentCache.setStatus(fileKey, CacheItem.Status.READY);
                broadcastAlreadyInCache(fileKey, path);
                return true;
            }
        }
        if (ConnectivityChecker.isConnected()) {
            // Only a download that is started goes to the foreground; its end releases it.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            startForegroundNotification(notification);

            currentCache.setStatus(fileKey, CacheItem.Status.QUEUED);
            // The target directory is created ahead of the downloader, so the path handed over has
            // a parent directory.
            File cacheDir = new File(currentCache.getDirectory());
            cacheDir.mkdirs();
            // The new file name is stored on the item before the target path is read back from the
            // map for the payload.
            final String filename = currentCache.makeFilename(fileKey);
            currentCache.setFilename(fileKey, filename);
            Intent payload = new Intent(this, FileDownloader.class);
            payload.putExtra(EXTRA_FROM_URI, fileKey);
            payload.putExtra(EXTRA_TO_PATH, currentCache.getPath(fileKey));
            // The downloader is asked for audio content and is given text/html as a MIME type it
            // must not accept.
            payload.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            payload.putExtra(EXTRA_AUTOPLAY, autoplay);
            if (autoplayIntent != null)
                payload.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            // Tags the download with the cache file that requested it. The downloader receiver
            // compares this with currentFilename to update the current map, or hands the result to
            // AudioCacheUpdater if the current file has changed since.
            payload.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            payload.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            payload.putExtra(EXTRA_OVERWRITE, overwrite);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            payload.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
            startService(payload);
            // Marked pending after the downloader is started, so a repeat call for this key now
            // returns true at once.
            addPendingDownload(fileKey);
            return true;
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(DELETED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic failure with an empty EXTRA_FILE, so listeners cannot tie it to an item. Used for
     * failed loads and saves and for download errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file with the merge flag; the loader receiver
     * then merges it into the current map and deletes it. Names flagged not found and the current
     * file itself are skipped. loadingFilename is not set, so a plain load can run alongside.
     */
    public final void mergeAndDeleteCache(final String filenameToDelete) {
        if (filenameToDelete.length() <= 0)
            return;
        boolean fileChecked = false;
        if (filenameToDelete.length() > 0) {
            final SharedPreferences sessionPreferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
            fileChecked = sessionPreferences != null && sessionPreferences.getBoolean(MISSING_MAP_PREFIX + filenameToDelete, false);
        }
        if (fileChecked)
            return;
        if (!filenameToDelete.equals(currentFilename)) {
            Intent payload = new Intent(this, AudioCacheLoader.class);
            payload.putExtra(EXTRA_FILENAME, filenameToDelete);
            payload.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(payload);
        }
    }

    /**
     * Every result for the save in flight clears savingFilename and then starts the load of
     * pendingFilename, if there is one, so a queued load waits for the save to end. Results for
     * other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SAVER_SAVED_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save advances lastSaveTime, to the time the save was
                    // requested, so changes made while it ran still count as unsaved. After a
                    // cancel or error, changes still count as unsaved for the next saveIfChanged.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCacheFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if (SAVER_CANCELLED_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCacheFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if (SAVER_ERROR_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCacheFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A failure tied to an item key, with a readable message; used when a cached file cannot be
     * deleted.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches the current map to another cache file, and the same name returns at once. With no
     * current name, the switch merges the unnamed items into the new map. Otherwise, switching
     * from a to b registers and saves a's map under a, then either uses b's registered map without
     * merging or loads b's file into an empty map. A null current map skips the save.
     */
    public final void switchToCache(final String filenameKey) {
        if (filenameKey.length() <= 0)
            return;
        if (currentCache != null) {
            if (filenameKey.equals(currentFilename))
                return;
            if (currentFilename == null || currentFilename.length() <= 0) {
                // Switch now, we don't have a current key.
                switchCache(filenameKey, true);
                return;
            }
            // Save this cache before we switch.
            registerCache(currentFilename, currentCache);
            saveNamedCache(currentFilename);
        }
        switchCache(filenameKey, false);
    }

    /**
     * A null set or a null key both mean the download is not pending.
     */
    final boolean isPendingDownload(final String fileKey) {
        return pendingDownloads != null ? fileKey != null && pendingDownloads.contains(fileKey) : false;
    }

    public final boolean downloadFile(String fileKey) {
        return download(fileKey, false, false, null);
    }

    /**
     * Only a queued or downloading item can be cancelled. The request goes to FileDownloader as
     * its cancel action, and the outcome returns as a cancelled broadcast to the downloader
     * receiver, which marks the item CANCELLED.
     */
    public final void cancelDownload(String fileKey) {
        if (currentCache != null && fileKey != null && fileKey.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(fileKey);
            if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING)
                return;
            Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fileKey);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns false when there is no map, the key is empty, there is no connectivity, or the item
     * is not downloaded. Otherwise it returns true before any asynchronous deletion has finished.
     * An empty stored path returns true and changes nothing.
     */
    public final boolean deleteCachedFile(final String fileKey) {
        if (currentCache == null || fileKey == null || fileKey.length() <= 0)
            return false;
        if (!ConnectivityChecker.isConnected())
            return false;
        if (!currentCache.isDownloaded(fileKey))
            return false;
        final String deletePath = currentCache.getPath(fileKey);
        if (deletePath == null || deletePath.length() <= 0)
            return true;
        File deleteFile = new File(deletePath);
        if (deleteFile.exists()) {
            // Runs when FileDeleteTask finishes. On success it clears the downloaded flag, resets
            // the item to READY and tells listeners; on failure it sends an error naming the path.
            FileDeleteTask.Callback callback = new FileDeleteTask.Callback() {
                @Override
                public final void onDeleted(boolean deleted) {
                    if (deleted) {
                        currentCache.setDownloaded(fileKey, false);
                        currentCache.setStatus(fileKey, CacheItem.Status.READY);
                        broadcastDeleted(fileKey, deletePath);
                    } else
                        broadcastErrorMessage(fileKey, getString(R.string.unable_to_delete_file, deletePath));
                }
            };
            FileDeleteTask deleter = new FileDeleteTask(callback);
            deleter.execute(deletePath);
        }
        else {
            currentCache.setDownloaded(fileKey, false);
            currentCache.setStatus(fileKey, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * The lookups below answer from the current map, or with an empty item, false or an empty
     * string when there is no map.
     */
    public final CacheItem getCacheItem(String key) {
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        return currentCache != null ? currentCache.contains(key) : false;
    }

    public final boolean isDownloaded(String key) {
        return currentCache != null ? currentCache.isDownloaded(key) : false;
    }

    public final String getCachedPath(String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }

    public final String getCachedName(String key) {
        return currentCache != null ? currentCache.getName(key) : "";
    }

    /**
     * The downloader's started-download broadcast, registered in onCreate alongside the other
     * downloader actions.
     */
    private final static String DOWNLOADING_STATUS_BROADCAST = "com.example.app.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Handles FileDownloader broadcasts. Each carries the cache file name it was started under,
     * and isCurrent is true when that name matches currentFilename. Results for other files are
     * still applied to the current map when it tracks the key. The actions are tested in turn, and
     * the finished-download block returns on every path.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean foregroundWillStop = false;
            String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if (DOWNLOADING_STATUS_BROADCAST.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrent && !currentCache.contains(fromUri)))
                    return;
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // A download the downloader reports as started is recorded as pending, so its end
                // releases a foreground hold here.
                addPendingDownload(fromUri);
                broadcastDownloading(fromUri, toPath);
            }
            if (DOWNLOADER_DOWNLOADED_BROADCAST.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // The current map is updated when the download belongs to it or when it already
                // tracks the key.
                if (isCurrent || currentCache.contains(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setDownloaded(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent intentToSend = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (intentToSend != null) {
                            try {
                                intentToSend.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // The autoplay target no longer accepts intents.
                            }
                        }
                    }
                    // Only a download of the current file, or one still pending, releases a
                    // foreground hold.
                    foregroundWillStop = isCurrent || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (foregroundWillStop) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // The intent is forwarded with every original extra, and then the cache name, key
                // and path are set explicitly. AudioCacheUpdater runs as a foreground service and
                // answers through the updater receiver. An empty name, key or path ends here
                // without forwarding.
                if (!isCurrent) {
                    // The download belongs to another cache file, so let AudioCacheUpdater record it there.
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (audioCacheFilename == null || audioCacheFilename.isEmpty() || fromUri == null || fromUri.isEmpty() ||
                            toPath == null || toPath.isEmpty())
                        return;
                    Intent callIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                        callIntent.putExtras(intent.getExtras());
                    callIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                    callIntent.putExtra(EXTRA_KEY, fromUri);
                    callIntent.putExtra(EXTRA_PATH, toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, callIntent);
                }
                return;
            }
            // Updates the shared notification with the last path segment of the file and the byte
            // counts. For example, /files/audio/abc.mp3 at 1250000 of 5000000 bytes shows abc.mp3
            // with the bar a quarter full. A backslash is tried when there is no slash, and a path
            // with neither is shown whole.
            if (DOWNLOADER_PROGRESS_BROADCAST.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrent && !currentCache.contains(fromUri)))
                    return;
                long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                String displayedName = "";
                if (toPath != null) {
                    int slash = toPath.lastIndexOf('/');
                    if (slash < 0)
                        slash = toPath.lastIndexOf('\\');
                    displayedName = slash >= 0 ? toPath.substring(slash + 1) : toPath;
                }
                Notification notification = getNotificationBuilder()
                                            .setContentText(displayedName)
                                            .setProgress((int) totalBytes, (int) progressBytes, false)
                                            .build();
                // Posting under the foreground notification's id replaces its content instead of
                // adding a second notification.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            // The item is marked CANCELLED even when it holds no foreground hold; only a current
            // or pending download goes on to release one.
            if (DOWNLOADER_CANCELLED_BROADCAST.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrent && !currentCache.contains(fromUri)))
                    return;
                currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                foregroundWillStop = isCurrent || isPendingDownload(fromUri);
                if (!foregroundWillStop)
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            // When the downloader supplies a message, the error broadcast carries it with the key;
            // without one, the generic error is sent.
            if (DOWNLOADER_ERROR_BROADCAST.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrent && !currentCache.contains(fromUri)))
                    return;
                currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(ERROR_BROADCAST);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                    errorIntent.putExtra(EXTRA_FILE, fromUri);
                    localBroadcastManager.sendBroadcast(errorIntent);
                }
                else
                    broadcastError();
                foregroundWillStop = isCurrent || isPendingDownload(fromUri);
                if (!foregroundWillStop)
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Each helper below sends one local broadcast under this service's action names, with the
     * default category added.
     */
    final void broadcastLoaded(String filenameKey) {
        Intent intent = new Intent();
        intent.setAction(LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filenameKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filenameKey) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filenameKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatus(CacheItem.Status status, String key) {
        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name string.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filenameKey) {
        Intent intent = new Intent();
        intent.setAction(SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filenameKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance. onUnbind returns true, so later
     * binds go through onRebind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained first, because the receivers registered below and every broadcast helper use
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This low-importance channel is hidden
        // on the lock screen and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(AUDIO_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the AudioCacheMap.EMPTY sentinel, then attaches
        // statusListener, which the field initializer could not supply.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED_BROADCAST);
            filter.addAction(DOWNLOADING_STATUS_BROADCAST);
            filter.addAction(DOWNLOADER_PROGRESS_BROADCAST);
            filter.addAction(DOWNLOADER_CANCELLED_BROADCAST);
            filter.addAction(DOWNLOADER_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(SAVER_SAVED_BROADCAST);
            saverFilter.addAction(SAVER_CANCELLED_BROADCAST);
            saverFilter.addAction(SAVER_ERROR_BROADCAST);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(LOADER_LOADED_BROADCAST);
            loaderFilter.addAction(LOADER_FILE_NOT_FOUND_BROADCAST);
            loaderFilter.addAction(LOADER_CANCELLED_BROADCAST);
            loaderFilter.addAction(LOADER_ERROR_BROADCAST);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(UPDATER_SAVED_BROADCAST);
            updaterFilter.addAction(UPDATER_CANCELLED_BROADCAST);
            updaterFilter.addAction(UPDATER_ERROR_BROADCAST);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result touches the map during teardown.
        // After the final saveIfChanged, the listeners are detached, because a registered map
        // stays in the static table after this service is gone.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. Returning START_NOT_STICKY means the system does not recreate
        // the service after killing it unless new start requests are pending.
        String action = intent.getAction();
        if (action.equals(STARTUP_ACTION)) {
            // Only starts the service.
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // With no name given, the current file is saved. EXTRA_ONLY_IF_CHANGED skips the save
            // when nothing has changed since the last confirmed one. The current map is saved
            // under whichever name results.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyChanged || hasChangesSinceSave())
                saveNamedCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            // Loads the named file, or the current one when no name is given.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadCacheFile(filename);
        }
        else if (action.equals(ACTION_SET_CACHE_ITEM)) {

        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // The extras mirror download's parameters. Its boolean result is not used here; the
            // outcome reaches listeners through broadcasts.
            final String fileKey = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            download(fileKey, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE_CACHED_FILE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
