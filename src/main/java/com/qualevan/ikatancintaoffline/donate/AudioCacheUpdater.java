/*
 * Handles only SET_DOWNLOADED requests, on the worker thread. For the given cache file it uses the
 * map registered in AudioCacheService if there is one, else reads the file, else starts an empty
 * map; it then marks KEY as downloaded under the file name taken from PATH and writes the whole
 * map back. Every result broadcast carries KEY.
 */
package com.qualevan.ikatancintaoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records a download made for a cache file that is not the current one in that file. Reports
 * SAVED with the incoming extras, or ERROR or CANCELLED with KEY. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.qualevan.ikatancintaoffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.qualevan.ikatancintaoffline.donate.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.qualevan.ikatancintaoffline.donate.extra.KEY";
    private static final String EXTRA_PATH = "com.qualevan.ikatancintaoffline.donate.extra.PATH";
    /**
     * Differs from the id AudioCacheSaver uses.
     */
    private static final int NOTIFICATION_ID = 3;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after it
        // starts, so this happens in onCreate, before any request is handled.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends the request with no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent broadcast = new Intent();
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the new map is written below, which creates
                    // the file.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the last path segment is stored; getFilePath later rebuilds the full path from
            // getDirectory, not from PATH.
            map.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            // The file name and completed flag are set before the status, so a status listener
            // already sees the whole entry.
            map.setCompleted(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Written even when cancelled; cancellation only changes the broadcast.
            map.write(this, filename);
            if (cancelled) {
                broadcast.setAction("com.qualevan.ikatancintaoffline.donate.AudioCacheUpdater.broadcast.CANCELLED");
            } else {
                broadcast.setAction("com.qualevan.ikatancintaoffline.donate.AudioCacheUpdater.broadcast.SAVED");
                broadcast.putExtras(intent.getExtras());
            }
        } catch (Exception e) {
            e.printStackTrace();
            broadcast.setAction("com.qualevan.ikatancintaoffline.donate.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Added in every case, so ERROR and CANCELLED still name the key.
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
