/*
 * Declares the calls a bound caller makes on the service's current cache map, keyed by uri:
 * loading or switching map files, requesting, cancelling and deleting downloads, and reading or
 * setting one item's count, status, downloaded flag, path and name. The map's storage directory is
 * also exposed.
 */
package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.support.annotation.NonNull;

/**
 * What a caller bound to AudioCacheService can do with the current cache map.
 */
public interface CacheOperations {
    void requestLoad(@NonNull String filename);

    void setCurrentFile(@NonNull String uri);

    boolean requestDownload(@NonNull String uri);

    void cancelDownload(@NonNull String uri);

    boolean deleteCache(@NonNull String uri);

    @NonNull
    CacheItem getCacheItem(@NonNull String uri);

    void setItemCount(@NonNull String uri, int count);

    void setItemStatus(@NonNull String uri, @NonNull CacheItem.CacheStatus status);

    void setItemWithStatus(@NonNull String uri, int count, @NonNull CacheItem.CacheStatus status);

    void setItemFlag(@NonNull String uri, boolean downloaded);

    boolean containsItem(@NonNull String uri);

    boolean isItemDownloaded(@NonNull String uri);

    @NonNull
    String getItemPath(@NonNull String uri);

    @NonNull
    String getItemName(@NonNull String uri);

    @NonNull
    String getCacheDirectory();
}
