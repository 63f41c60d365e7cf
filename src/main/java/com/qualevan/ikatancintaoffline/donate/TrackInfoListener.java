package com.qualevan.ikatancintaoffline.donate;

public interface TrackInfoListener {
    /**
     * trackInfo is null when the file has no artist, album or year.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
