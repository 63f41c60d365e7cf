package com.qualevan.ikatancintaoffline.donate;

/**
 * One entry of an AudioCacheMap: the download state of a URI and the name of its file.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheStatus status = CacheStatus.READY;
    public boolean completed;
    public int bytesRead;
    public String fileName = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
