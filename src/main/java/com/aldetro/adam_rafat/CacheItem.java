/*
 * A plain mutable record that callers update field by field; a new item starts READY, not
 * downloaded, at zero progress, with an empty file name.
 */
package com.aldetro.adam_rafat;

import java.io.Serializable;

/**
 * One tracked audio file of an {@link AudioCacheMap}: its file name in the cache directory, its
 * status, its download progress and whether the whole file is on disk.
 */
public class CacheItem implements Serializable {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filename = "";
    public Status status = Status.READY;
    public int progress;
    public boolean downloaded;

    /** A fresh item, for a key that is not tracked. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
