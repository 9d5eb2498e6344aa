/*
 * Declares the callback through which a cache reports a key's new status, one call per change.
 */
package com.aldetro.adam_rafat;

/**
 * Marks a party that hears of cache item status changes; the changes arrive through
 * {@link ChangeListener}.
 */
public interface CacheStatusListener {
    interface ChangeListener {
        void onStatusChange(String key, CacheItem.Status status);
    }
}
