package com.qualevan.ikatancintaoffline.donate;

/**
 * The outcome of a TrackDownloader: whether the track is now in the cache, and its file's path.
 */
public class DownloadResult {
    public final boolean inCache;
    public final String filePath;

    public DownloadResult(boolean inCache, String filePath) {
        this.inCache = inCache;
        this.filePath = filePath;
    }
}
