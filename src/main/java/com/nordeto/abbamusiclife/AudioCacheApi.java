/*
 * Declares what a client bound to the cache service may call. Most calls are per-key status,
 * progress, download and delete operations, while switchTo and loadAndMerge take a cache file name
 * instead of a key.
 */
package com.nordeto.abbamusiclife;

import android.app.PendingIntent;

/**
 * The calls that {@link AudioCacheService} offers a client that binds to it.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this through its statusListener field when a key is first
     * added or its status changes, passing the new status.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setDownloadFlag(String key, boolean flag);

    void updateProgress(String key, int progressPct);

    void setStatus(String key, CacheItem.Status status);

    boolean isCached(String key);

    boolean isDownloaded(String key);

    String getCachePath(String key);

    CacheItem getCacheItem(String key);

    boolean deleteCached(String key);

    void cancelDownload(String key);

    boolean downloadFile(String key);

    boolean download(String key, boolean overwrite, boolean play, PendingIntent intent);

    void switchTo(String audioCacheFilename);

    void loadAndMerge(String filename);
}
