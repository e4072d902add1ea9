package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

/**
 * Told of every change of an item's status in an AudioCacheMap.
 */
public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
