/*
 * Saves a registered audio cache to the app's files as a foreground worker and reports the outcome
 * by local broadcast. For each request the service goes to the foreground with a download
 * notification and looks the cache up in AudioCacheService. It then checks the cancelled flag set
 * by onDestroy, writes the cache with saveTo, broadcasts one result and leaves the foreground.
 * AudioCacheUpdater also calls the static startForeground, so both services post the same
 * notification.
 */
package com.aldetro.adam_rafat;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache registered under EXTRA_FILENAME (AudioCacheService.getCache) to the file
 * of that name in the app's files, and broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private final static String EXTRA_FILENAME = "com.example.app.extra.FILENAME";
    private final static String SAVED_BROADCAST = "com.example.app.AudioCacheSaver.broadcast.SAVED";
    private final static String CANCELLED_BROADCAST = "com.example.app.AudioCacheSaver.broadcast.CANCELLED";
    private final static String ERROR_BROADCAST = "com.example.app.AudioCacheSaver.broadcast.ERROR";
    private final static String AUDIO_CHANNEL_ID = "audio_cache";

    /** Set when the service is stopped before a save it holds has started. */
    private volatile boolean cancelled = false;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go to the foreground; AudioCacheService
     * has made the channel by then.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, AUDIO_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
        // The notification id is a single resource id, so AudioCacheSaver and AudioCacheUpdater
        // replace each other's notification instead of posting two.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy; it is volatile so the worker thread reads the new value.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A name with no registered cache yields null, and the request then ends in ERROR unless
        // it was cancelled.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = ERROR_BROADCAST;
        if (cancelled) {
            result = CANCELLED_BROADCAST;
        } else if (cache != null) {
            try {
                // The target is the file of that name in the app's private files directory, the
                // same place AudioCacheLoader reads from.
                cache.saveTo(getFileStreamPath(filename));
                result = SAVED_BROADCAST;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true also removes the notification. This runs after the broadcast on every path through
        // the method.
        stopForeground(true);
    }
}
