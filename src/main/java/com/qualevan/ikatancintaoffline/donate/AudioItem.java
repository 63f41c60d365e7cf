/*
 * Plain data holder for one track; url is the key looked up in AudioCacheMap and the source
 * AudioService streams when the track is not cached.
 */
package com.qualevan.ikatancintaoffline.donate;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String title;
    public String description;
    public String url;
    public String trackType;

    public AudioItem(String title, String description, String url, String trackType) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.trackType = trackType;
    }
}
