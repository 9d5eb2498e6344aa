/*
 * Queries the track catalog over HTTP on a new thread for each call. lookup resolves an
 * AudioItem's url to a LookupResult through find, and fetchDetails turns a match's trackId into
 * TrackDetails. Both go through get, which turns any non-200 answer into null. lookup calls back
 * on its own worker thread, while fetchDetails posts to a main-looper Handler.
 */
package com.aldetro.adam_rafat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Looks tracks up in the track catalog, whose address is the setting track_catalog_url, off the
 * main thread. GET lookup?url=... answers {"match": true, "id": ...} or {"match": false};
 * GET details?id=... answers the track's details, or 404 when it has none.
 */
public class TrackLookup {
    /**
     * onLookupResult runs on the lookup's own thread. A failure first reports onLookupError with
     * -1 (the catalog can't be reached) or -3 (its answer is an error or unreadable).
     */
    public interface LookupCallback {
        void onLookupResult(LookupResult result);

        void onLookupError(String message, int code);
    }

    private final String catalogUrl;
    /**
     * Bound to the main looper at construction, so a TrackLookup built on any thread still
     * delivers details on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TrackLookup(Context context) {
        catalogUrl = context.getString(R.string.track_catalog_url);
    }

    public void lookup(final AudioItem item, final LookupCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // find reports errors to the callback itself, so onLookupResult still follows with
                // FAILED after onLookupError.
                callback.onLookupResult(find(item, callback));
            }
        }, "TrackLookup").start();
    }

    /** Fetches the details of a match; the callback runs on the main thread. */
    public void fetchDetails(final LookupResult result, final ItemCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackDetails found = null;
                try {
                    // A 404 or any other non-200 answer gives null, and an I/O or JSON failure is
                    // only logged. Either way the callback receives null details.
                    String answer = get("details?id=" + URLEncoder.encode(result.trackId, "UTF-8"));
                    if (answer != null)
                        found = parseDetails(new JSONObject(answer));
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                final TrackDetails details = found;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTrackDetails(details);
                    }
                });
            }
        }, "TrackDetails").start();
    }

    private LookupResult find(AudioItem item, LookupCallback callback) {
        String answer;
        try {
            // The url is percent-encoded so its own ? and & characters stay inside the query
            // value.
            answer = get("lookup?url=" + URLEncoder.encode(item.url, "UTF-8"));
        } catch (IOException e) {
            callback.onLookupError("Unable to reach the track catalog: " + e.getMessage(), -1);
            return new LookupResult(LookupResult.Kind.FAILED, null);
        }
        try {
            // Turning an error answer into a JSONException sends it down the same -3 path as
            // unreadable JSON.
            if (answer == null)
                throw new JSONException("The track catalog answered with an error");
            JSONObject json = new JSONObject(answer);
            // getBoolean and getString throw when match or id is missing or has the wrong type,
            // and that also ends as -3.
            if (!json.getBoolean("match"))
                return new LookupResult(LookupResult.Kind.NO_MATCH, null);
            return new LookupResult(LookupResult.Kind.MATCH, json.getString("id"));
        } catch (JSONException e) {
            callback.onLookupError("Unreadable track catalog answer: " + e.getMessage(), -3);
            return new LookupResult(LookupResult.Kind.FAILED, null);
        }
    }

    private static TrackDetails parseDetails(JSONObject json) {
        TrackDetails details = new TrackDetails();
        // optString fills missing fields with defaults rather than failing the whole parse.
        details.title = json.optString("title");
        details.artist = json.optString("artist");
        details.album = json.optString("album");
        details.genre = json.optString("genre");
        details.year = json.optString("year");
        details.comment = json.optString("comment");
        details.label = json.optString("label");
        return details;
    }

    /** The answer's body, or null when the catalog answers with an HTTP error. */
    private String get(String request) throws IOException {
        // catalogUrl is joined to the request with no separator, so the setting must end with the
        // slash that comes before lookup or details.
        HttpURLConnection connection = (HttpURLConnection) new URL(catalogUrl + request).openConnection();
        try {
            // Ten seconds each for connecting and for reading, so an unreachable catalog surfaces
            // as an IOException instead of holding the thread forever.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) >= 0)
                    body.write(buffer, 0, count);
                return body.toString("UTF-8");
            }
        } finally {
            // Runs on every path, including the early null return.
            connection.disconnect();
        }
    }
}
