/*
 * Loads a saved audio cache on a background worker thread, hands it to AudioCacheService and
 * reports the outcome by a local broadcast. onHandleIntent reads the file named in the intent and
 * then checks the cancelled flag that onDestroy sets. It registers the cache only when no cancel
 * arrived, and always sends exactly one broadcast whose action names the outcome and which carries
 * the file name and merge flag.
 */
package com.aldetro.adam_rafat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file named by EXTRA_FILENAME and registers it with
 * AudioCacheService.registerCache under that name, then broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR with the file name and EXTRA_MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    private final static String EXTRA_FILENAME = "com.example.app.extra.FILENAME";
    private final static String EXTRA_MERGE_AND_DELETE = "com.example.app.extra.MERGE_AND_DELETE";
    private final static String LOADED_BROADCAST = "com.example.app.AudioCacheLoader.broadcast.LOADED";
    private final static String FILE_NOT_FOUND_BROADCAST = "com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private final static String CANCELLED_BROADCAST = "com.example.app.AudioCacheLoader.broadcast.CANCELLED";
    private final static String ERROR_BROADCAST = "com.example.app.AudioCacheLoader.broadcast.ERROR";

    /** Set when the service is stopped while a load is running; its result is then dropped. */
    private volatile boolean cancelled = false;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that a load still running on the worker thread sees it
        // when the read finishes; volatile makes the write visible to that thread.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default. It stays for any IOException other than FileNotFoundException,
        // including a file that loadFrom rejects as not being an audio cache.
        String result = ERROR_BROADCAST;
        try {
            AudioCacheMap cache = AudioCacheMap.loadFrom(getFileStreamPath(filename));
            // Checked only after the read, so a stop during a long load still pays for the read
            // but leaves AudioCacheService untouched.
            if (cancelled) {
                result = CANCELLED_BROADCAST;
            } else {
                AudioCacheService.registerCache(filename, cache);
                result = LOADED_BROADCAST;
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch has to come before
            // the general one to be reached.
            result = FILE_NOT_FOUND_BROADCAST;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is passed through unchanged, and is false when the request lacked it;
        // this service never acts on it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
