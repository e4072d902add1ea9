package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

/**
 * One entry of an AudioCacheMap: the state of one audio uri in the cache.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheStatus status;
    public int count;
    /** True once the file at path holds the whole download. */
    public boolean downloaded;
    /** Where the file is or will be written, "" when none. */
    public String path;

    CacheItem(CacheStatus status, int count, boolean downloaded, String path) {
        this.status = status;
        this.count = count;
        this.downloaded = downloaded;
        this.path = path;
    }

    CacheItem copy() {
        return new CacheItem(status, count, downloaded, path);
    }

    /** A new item that was never queued or downloaded. */
    public static CacheItem empty() {
        return new CacheItem(CacheStatus.READY, 0, false, "");
    }
}
