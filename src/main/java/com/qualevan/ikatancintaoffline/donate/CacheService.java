/*
 * Declares the calls a bound client makes on the audio cache, nearly all keyed by uri: recording
 * progress, status and completion, starting, cancelling and deleting downloads, answering lookups,
 * and choosing or preloading the cache file that holds the entries.
 */
package com.qualevan.ikatancintaoffline.donate;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface CacheService {

    interface StatusListener {
        void onStatusChanged(String cacheKey, CacheItem.CacheStatus status);
    }

    void setProgress(String uri, int bytesRead);

    void setProgressWithStatus(String uri, int bytesRead, CacheItem.CacheStatus status);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setCompleted(String uri, boolean completed);

    /**
     * Returns false when the download cannot start, as with no active network; TrackDownloader
     * reports that as error -3.
     */
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void preload(String filename);

    void cancelDownload(String uri);

    boolean deleteCached(String uri);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    void setCurrentFile(String filename);
}
