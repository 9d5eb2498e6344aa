/*
 * Marks one key as downloaded in a named audio cache and writes that cache to the app's files,
 * reporting by local broadcast. onHandleIntent accepts only the SET_DOWNLOADED action and goes to
 * the foreground through AudioCacheSaver.startForeground. It takes the cache from
 * AudioCacheService, else from the saved file, else builds a new map. It sets the file name, the
 * downloaded flag and the status in that order, saves, and broadcasts; the path and autoplay
 * extras go out only on success.
 */
package com.aldetro.adam_rafat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one: marks
 * EXTRA_KEY downloaded at EXTRA_PATH in the cache EXTRA_AUDIO_CACHE_FILENAME and saves that file.
 * Broadcasts SAVED with the key, path and autoplay extras, or CANCELLED or ERROR with the key.
 */
public class AudioCacheUpdater extends IntentService {
    private final static String EXTRA_AUDIO_CACHE_FILENAME = "com.example.app.extra.AUDIO_CACHE_FILENAME";
    private final static String EXTRA_KEY = "com.example.app.extra.KEY";
    private final static String EXTRA_PATH = "com.example.app.extra.PATH";
    private final static String EXTRA_AUTOPLAY = "com.example.app.extra.AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = "com.example.app.extra.AUTOPLAY_INTENT";
    private final static String ACTION_SET_DOWNLOADED = "com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED";
    private final static String SAVED_BROADCAST = "com.example.app.AudioCacheUpdater.broadcast.SAVED";
    private final static String CANCELLED_BROADCAST = "com.example.app.AudioCacheUpdater.broadcast.CANCELLED";
    private final static String ERROR_BROADCAST = "com.example.app.AudioCacheUpdater.broadcast.ERROR";

    /** Set when the service is stopped before an update it holds has started. */
    private volatile boolean cancelled = false;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions return before the foreground call and send no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // The broadcast starts as ERROR and its action is switched on cancel or success, so every
        // accepted request sends exactly one.
        Intent broadcast = new Intent(ERROR_BROADCAST);
        if (cancelled) {
            broadcast.setAction(CANCELLED_BROADCAST);
        } else {
            File file = getFileStreamPath(filename);
            try {
                // The cache in memory if it is registered, else its file, else a new one.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                // A registered cache is changed in place, so its in-memory users and its
                // statusListener see the update too.
                if (cache == null)
                    cache = file.exists() ? AudioCacheMap.loadFrom(file)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // Only the last path segment is kept. getPath later joins it to getDirectory(), so
                // it gives back this path only when path lies in that directory.
                cache.setFilename(key, new File(path).getName());
                cache.setDownloaded(key, true);
                // setStatus runs last, so a listener told of DOWNLOADED already finds the file
                // name and flag in place.
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.saveTo(file);
                broadcast.setAction(SAVED_BROADCAST);
                broadcast.putExtra(EXTRA_PATH, path);
                broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                // The cast selects the Parcelable overload of putExtra; the request's extra is
                // passed on as is, or null when it is absent.
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (android.os.Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The key is added on every path, so receivers can match the result to their request.
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
