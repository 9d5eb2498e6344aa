/*
 * Keeps one audio cache in memory as an access-ordered map from download key to CacheItem, bounded
 * by a capacity. Getters answer from the map without adding entries and fall back to
 * CacheItem.empty(). Setters go through track, which creates the entry and then evicts the least
 * recently used ones, deleting their downloaded files. Every access is synchronized on the map
 * object. merge copies another map in, and saveTo and loadFrom persist the map by Java
 * serialization, which leaves both transient listeners null after a load.
 */
package com.aldetro.adam_rafat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio files of one cache, by key (the address each was downloaded from), least recently
 * used first. Status changes go to statusListener. Past the capacity the least recently used
 * item is dropped and its file deleted, which deleteListener hears of.
 */
public class AudioCacheMap implements Serializable {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Transient, so neither listener survives saveTo and loadFrom; a loaded map reports to no one
     * until they are set again.
     */
    public transient CacheStatusListener.ChangeListener statusListener;
    public transient DeleteListener deleteListener;
    private final int capacity;
    /**
     * The third argument, true, orders entries by access: get and put move a key to the end, so
     * iteration starts at the least recently used key. containsKey does not change the order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Where the cached files are kept: the app's temporary (cache) directory on Android. */
    public String getDirectory() {
        // Built on each call from the java.io.tmpdir property. Items store bare file names, and
        // getPath and evict both join them to this directory.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A file name for the key: a hash of the whole key, then its last path segment. */
    public String makeFilename(String key) {
        // Example for key "a/b c.mp3?x=1": the query is cut, leaving "a/b c.mp3". The last segment
        // "b c.mp3" becomes "b_c.mp3". The result is eight hex digits of the whole key's hashCode,
        // then "_b_c.mp3". A negative hash still prints as eight digits, and a key ending in "/"
        // leaves nothing after the underscore.
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format("%08x_%s", key.hashCode(), name);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // get counts as an access, so even a read moves the key to the most recently used end; a
        // missing key is not added.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getName(String key) {
        return getItem(key).filename;
    }

    /** The cached file's path, or "" while the key has no file name. */
    public synchronized String getPath(String key) {
        String name = getName(key);
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public synchronized void setFilename(String key, String filename) {
        // track creates the entry when it is missing, so setting any field on a new key can evict
        // older entries.
        track(key).filename = filename;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        track(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    public synchronized void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = track(key);
        // Setting the same status again is a no-op, so the listener hears each change only once.
        if (item.status == status)
            return;
        item.status = status;
        if (statusListener != null)
            statusListener.onStatusChange(key, status);
    }

    /** Takes in every item of other; where both hold a key, other's item wins. */
    public void merge(AudioCacheMap other) {
        // Entries are copied while only other's lock is held, then applied while only this lock is
        // held, so the two monitors are never held together. The CacheItem objects themselves end
        // up shared by both maps.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
            // Runs once, after all puts. The eldest entries go first: this map's own untouched
            // entries, then the merged ones in other's order.
            evict();
        }
    }

    /** Writes the map to the file, replacing it only once the whole map is written. */
    public synchronized void saveTo(File file) throws IOException {
        File temporary = new File(file.getPath() + ".tmp");
        // try-with-resources closes the stream before the rename, so the temporary file is
        // complete when it replaces the target.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temporary))) {
            out.writeObject(this);
        }
        // renameTo reports failure by returning false rather than throwing, so the failure is
        // turned into an IOException here; the .tmp file stays behind.
        if (!temporary.renameTo(file))
            throw new IOException("Unable to write " + file);
    }

    /** Reads a map that saveTo wrote; a missing file throws FileNotFoundException. */
    public static AudioCacheMap loadFrom(File file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A missing file fails in FileInputStream with FileNotFoundException, which passes
            // through unwrapped for callers to tell apart.
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Not an audio cache: " + file, e);
        }
    }

    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        // Only a new key triggers eviction; updating an existing key never removes anything.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // Example with capacity 2 holding a then b: tracking c makes the size 3, so a, the eldest,
        // is removed. The size is then 2 and the loop stops.
        while (items.size() > capacity && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            // Only items that are downloaded and have a file name own a file; other evicted items
            // are dropped without a report.
            if (entry.getValue().downloaded && entry.getValue().filename.length() > 0) {
                File file = new File(getDirectory(), entry.getValue().filename);
                // A file that is already gone counts as deleted, so the listener gets false only
                // when the file still exists after the attempt.
                boolean deleted = file.delete() || !file.exists();
                if (deleteListener != null)
                    deleteListener.onDeleteResult(entry.getKey(), file.getPath(), deleted);
            }
        }
    }
}
