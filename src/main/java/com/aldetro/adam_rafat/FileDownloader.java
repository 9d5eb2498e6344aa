/*
 * Runs download requests one at a time on the IntentService worker thread. Each request streams
 * the response into a .part file beside the target, and the file is renamed into place only when
 * it is complete. Every broadcast copies the request's identifying extras, so receivers can match
 * it to its request. The cancel set is the only shared state: onStartCommand fills it on the main
 * thread, and the worker checks and clears it before it starts a request and between reads.
 */
package com.aldetro.adam_rafat;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, broadcasting DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR. A response whose MIME type is listed in
 * EXTRA_UNACCEPTABLE_MIME_TYPES is an error and leaves no file. Action CANCEL with EXTRA_FROM_URI
 * stops that download, queued or running.
 */
public class FileDownloader extends IntentService {
    private final static String EXTRA_FROM_URI = "com.example.app.extra.FROM_URI";
    private final static String EXTRA_TO_PATH = "com.example.app.extra.TO_PATH";
    private final static String EXTRA_OVERWRITE = "com.example.app.extra.OVERWRITE";
    private final static String EXTRA_AUTOPLAY = "com.example.app.extra.AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = "com.example.app.extra.AUTOPLAY_INTENT";
    private final static String EXTRA_ACCEPT_HEADER = "com.example.app.extra.ACCEPT_HEADER";
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.app.extra.UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_ERROR_MESSAGE = "com.example.app.extra.ERROR_MESSAGE";
    private final static String EXTRA_AUDIO_CACHE_FILENAME = "com.example.app.extra.AUDIO_CACHE_FILENAME";
    private final static String EXTRA_PROGRESS_BYTES = "com.example.app.extra.PROGRESS_BYTES";
    private final static String EXTRA_TOTAL_BYTES = "com.example.app.extra.TOTAL_BYTES";
    private final static String ACTION_CANCEL = "com.example.app.FileDownloader.action.CANCEL";
    private final static String DOWNLOADING_BROADCAST = "com.example.app.FileDownloader.broadcast.DOWNLOADING";
    private final static String PROGRESS_BROADCAST = "com.example.app.FileDownloader.broadcast.PROGRESS";
    private final static String DOWNLOADED_BROADCAST = "com.example.app.FileDownloader.broadcast.DOWNLOADED";
    private final static String CANCELLED_BROADCAST = "com.example.app.FileDownloader.broadcast.CANCELLED";
    private final static String ERROR_BROADCAST = "com.example.app.FileDownloader.broadcast.ERROR";
    /**
     * Progress is broadcast each time the byte count crosses a multiple of this many bytes
     * (65536), not after every read.
     */
    private final static int PROGRESS_STEP = 64 * 1024;

    /** Addresses whose cancel arrived; onStartCommand adds them at once, ahead of the queue. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is recorded here because the worker handles intents in queue order, so a cancel
        // queued behind its download would otherwise only be seen after that download ended.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A cancel reaches the worker only after the request it names. Clearing the leftover entry
        // stops a cancel that came after its download finished from cancelling a later request for
        // the same address.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The download it named has ended by now.
            cancelled.remove(fromUri);
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        File partial = new File(target.getPath() + ".part");
        // A cancel that arrived while this request waited in the queue stops it before DOWNLOADING
        // is broadcast or any connection is opened.
        if (cancelled.remove(fromUri)) {
            broadcast(CANCELLED_BROADCAST, intent);
            return;
        }
        broadcast(DOWNLOADING_BROADCAST, intent);
        // Without overwrite, an existing target counts as done and nothing is fetched.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast(DOWNLOADED_BROADCAST, intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any 2xx status passes: 200 and 206 give 2, while 304 gives 3 and 404 gives 4.
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " from " + fromUri);
            String type = connection.getContentType();
            // The parameters after the first semicolon and the letter case are dropped, so
            // text/html; charset=UTF-8 matches text/html. A missing header becomes an empty type.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
            // HttpURLConnection gives -1 when the length is unknown, and that value is passed on
            // as the total.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // The check comes before each write, so a cancel takes effect within one
                    // 8192-byte read. Removing the entry consumes it, so it cannot hit a later
                    // request.
                    if (cancelled.remove(fromUri)) {
                        // The stream is closed before the delete so the partial file is no longer
                        // open; the later try-with-resources close adds nothing.
                        out.close();
                        partial.delete();
                        broadcast(CANCELLED_BROADCAST, intent);
                        return;
                    }
                    out.write(buffer, 0, count);
                    // Integer division shows when a multiple is crossed: 60000 bytes plus a read
                    // of 8192 reach 68192, which is step 1 against step 0, so progress is sent
                    // with 68192.
                    if ((done + count) / PROGRESS_STEP != done / PROGRESS_STEP)
                        broadcastProgress(intent, done + count, total);
                    done += count;
                }
            }
            // A final report always goes out with the full count, even for a body shorter than one
            // step.
            broadcastProgress(intent, done, total);
            // The old target is removed first because File.renameTo may fail onto an existing
            // file, and the overwrite path depends on this.
            if (target.exists())
                target.delete();
            if (!partial.renameTo(target))
                throw new IOException("Unable to write " + target);
            broadcast(DOWNLOADED_BROADCAST, intent);
        } catch (IOException e) {
            // Every failure, including a bad address, a bad status, an unacceptable type or a
            // failed rename, drops the partial file and reports the exception message.
            partial.delete();
            Intent error = result(ERROR_BROADCAST, intent);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The Parcelable cast selects the putExtra overload for the autoplay intent.
     */
    private Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        return intent;
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(action, request));
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = result(PROGRESS_BROADCAST, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
