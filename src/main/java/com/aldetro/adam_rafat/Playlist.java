/*
 * Models a playlist as fixed attributes plus a read-only track list, and provides two helpers that
 * produce one. PlaylistLoader moves from PENDING to RUNNING and then to DONE, CANCELLED or FAILED.
 * readFile must reach DONE before parsePlaylist can build from the parsed JSON, while writeFile
 * serializes the playlist given at construction. PlaylistExpander collects AudioItems from
 * parallel arrays, and build() wraps them with its attribute fields. Both poll a volatile cancel
 * flag between chunks or items, so another thread can stop them.
 */
package com.aldetro.adam_rafat;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its attributes and its tracks. PlaylistLoader reads and writes it as a JSON file in
 * the app's private files; PlaylistExpander builds its tracks from string arrays.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String artworkUrl;
    public final String author;
    public final String category;
    public final List<AudioItem> tracks;

    Playlist(String id, String title, String description, String artworkUrl, String author,
             String category, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.artworkUrl = artworkUrl;
        this.author = author;
        this.category = category;
        // The list is copied and then wrapped, so later additions to the caller's list, such as an
        // expander's, never reach a built playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Reads a playlist file (readFile, then parsePlaylist) or writes one (writeFile). Setting
     * cancelMode stops a read or write that is running.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, IMMEDIATE }

        private enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile because another thread sets it while a loop polls it. The loops never reset it
         * to NONE, so a loader stays cancelled for later calls.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file last read or written was modified, in milliseconds. */
        public long fileTimestamp;
        /**
         * Volatile so the status queries on another thread see what the working thread last set.
         */
        private volatile State state = State.PENDING;
        private final Playlist playlist;
        private JSONObject contents;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** True when the file was read but does not hold a playlist. */
        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** A missing file throws FileNotFoundException. */
        public void readFile(Context context, String filename) throws IOException {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            // Opening the file in the resource header means a missing file's FileNotFoundException
            // also passes through the catch below and leaves FAILED.
            try (Reader reader = new InputStreamReader(context.openFileInput(filename),
                    StandardCharsets.UTF_8)) {
                // The timestamp is taken when the file opens, before any cancel check, so a
                // cancelled read also updates it.
                fileTimestamp = context.getFileStreamPath(filename).lastModified();
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) >= 0) {
                    // Checked once per 4096-character chunk. A cancel returns without an exception
                    // and leaves contents unchanged.
                    if (cancelMode != CancelMode.NONE) {
                        state = State.CANCELLED;
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            try {
                contents = new JSONObject(text.toString());
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /** Builds the playlist that readFile read. */
        public Playlist parsePlaylist(Context context) {
            // This relies on contents from a readFile that reached DONE. optJSONArray and
            // optString give defaults instead of throwing, so a file without tracks yields an
            // empty list.
            List<AudioItem> tracks = new ArrayList<>();
            JSONArray items = contents.optJSONArray("tracks");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                tracks.add(new AudioItem(item.optString("id"), item.optString("title"),
                        item.optString("description"), item.optString("url")));
            }
            return new Playlist(contents.optString("id"), contents.optString("title"),
                    contents.optString("description"), contents.optString("artworkUrl"),
                    contents.optString("author"), contents.optString("category"), tracks);
        }

        /**
         * Writes the playlist given to the constructor. The file is replaced only once the whole
         * playlist is written; a cancel before that throws InterruptedIOException.
         */
        public void writeFile(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // The data goes to a temporary file first, so a cancelled or failed write never leaves
            // a half-written playlist under filename.
            String temporary = filename + ".tmp";
            try {
                byte[] data = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE)) {
                    // Writing 10000 bytes uses offsets 0, 4096 and 8192, and the last chunk is
                    // 1808 bytes.
                    for (int offset = 0; offset < data.length; offset += 4096) {
                        if (cancelMode != CancelMode.NONE) {
                            state = State.CANCELLED;
                            // It breaks rather than throws, so the stream is closed before the
                            // temporary file is deleted below.
                            break;
                        }
                        out.write(data, offset, Math.min(4096, data.length - offset));
                    }
                }
                File written = context.getFileStreamPath(temporary);
                if (state == State.CANCELLED) {
                    written.delete();
                    throw new InterruptedIOException("Cancelled writing " + filename);
                }
                File target = context.getFileStreamPath(filename);
                if (!written.renameTo(target)) {
                    throw new IOException("Unable to write " + filename);
                }
                fileTimestamp = target.lastModified();
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } catch (IOException e) {
                // InterruptedIOException is an IOException, so this test keeps a cancel recorded
                // as CANCELLED rather than FAILED.
                if (state != State.CANCELLED) {
                    state = State.FAILED;
                }
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem track : playlist.tracks) {
                items.put(new JSONObject().put("id", track.id).put("title", track.title)
                        .put("description", track.description).put("url", track.url));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("artworkUrl", playlist.artworkUrl)
                    .put("author", playlist.author).put("category", playlist.category)
                    .put("tracks", items);
        }
    }

    /**
     * Builds a playlist with the given id and title, its other attributes and the tracks that
     * expand adds. cancel() stops an expand that is running.
     */
    public static class PlaylistExpander {
        public String description;
        public String artworkUrl;
        public String author;
        public String category;
        private final String id;
        public String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean running = false;
        private volatile boolean finished = false;
        private volatile boolean cancelled = false;

        /**
         * The id also prefixes every track id that expand makes.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            // After expand returns, finished stays true even if it was cancelled, so the expander
            // is no longer pending.
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /** Adds one track per file, with the title and description at the same index. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            running = true;
            // Checked before each track, so a cancel keeps the tracks already added. titles and
            // descriptions must be at least as long as files. With id p1 and three files, the ids
            // are p1/0, p1/1 and p1/2.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(id + "/" + i, titles[i], descriptions[i], files[i]));
            }
            running = false;
            finished = true;
            return this;
        }

        /**
         * This can run without expand and takes a snapshot of whatever tracks exist.
         */
        public Playlist build() {
            return new Playlist(id, title, description, artworkUrl, author, category, tracks);
        }
    }
}
