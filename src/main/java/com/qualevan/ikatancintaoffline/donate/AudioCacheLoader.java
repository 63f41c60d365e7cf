/*
 * Each request runs on the IntentService worker thread. The named cache file is read through
 * AudioCacheMap.read and, unless the service was cancelled meanwhile, the map goes to
 * AudioCacheService.registerCache so that later getCache calls for that filename find it. The
 * outcome goes out as a local broadcast whose action ends in the result word.
 */
package com.qualevan.ikatancintaoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache file into an AudioCacheMap and registers it under the file's name. Reports
 * LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.qualevan.ikatancintaoffline.donate.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.qualevan.ikatancintaoffline.donate.extra.MERGE_AND_DELETE";

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // Checked only after the read ends, so a read already under way finishes but its map
            // is dropped instead of registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before the general handler so a missing file is told apart from a broken one;
            // read turns JSON errors into IOException, which ends in ERROR.
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.qualevan.ikatancintaoffline.donate.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Echoed from the request, false when it was not set.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
