/*
 * Binds to AudioCacheService, and once connected selects the cache file, registers a local
 * broadcast receiver and asks the service to download the url. The receiver waits for a broadcast
 * about that url: a finished download, one already in the cache, an error, or a cancelled status.
 * finish then unregisters the receiver, unbinds, and hands the listener the result.
 */
package com.qualevan.ikatancintaoffline.donate;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads one track into an audio cache file through a bound AudioCacheService. The listener
 * hears onError(message, -1) when the download failed, onError(null, -2) when it was cancelled,
 * onError(message, -3) when it could not start, and then always onResult.
 */
public class TrackDownloader {

    public interface DownloadListener {
        void onError(String message, int errorCode);

        void onResult(DownloadResult result);
    }

    /**
     * Action and extra names are these prefixes plus a suffix, and must match the names the
     * service broadcasts with.
     */
    private static final String BROADCAST = "com.qualevan.ikatancintaoffline.donate.AudioCache.broadcast.";
    private static final String EXTRA = "com.qualevan.ikatancintaoffline.donate.extra.";

    private final Context context;
    private final String cacheFilename;
    private final String url;
    private final DownloadListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Success broadcasts carry the url as FROM_URI and the file as TO_PATH, while error
            // and status broadcasts name the url as FILE, hence the two separate checks.
            if ((BROADCAST + "DOWNLOADED").equals(action) || (BROADCAST + "ALREADY_IN_CACHE").equals(action)) {
                if (url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    finish(intent.getStringExtra(EXTRA + "TO_PATH"));
                }
            } else if (url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                if ((BROADCAST + "ERROR").equals(action)) {
                    listener.onError(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), -1);
                    finish(null);
                } else if (CacheItem.CacheStatus.CANCELLED.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                    listener.onError(null, -2);
                    finish(null);
                }
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            CacheService cache = (CacheService) ((ServiceBinder<?>) binder).getService();
            // Selected before downloading so that the track's entry goes into this cache file.
            cache.setCurrentFile(cacheFilename);
            IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
            filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
            filter.addAction(BROADCAST + "ERROR");
            filter.addAction(BROADCAST + "STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered before download is called, so an answer sent during the call is not
            // missed.
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
            // A false return, as with no active network, ends the download here with error -3
            // instead of waiting for a broadcast.
            if (!cache.download(url, false, false, null)) {
                listener.onError(context.getString(R.string.unable_to_download_track), -3);
                finish(null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public TrackDownloader(Context context, String cacheFilename, String url, DownloadListener listener) {
        this.context = context;
        this.cacheFilename = cacheFilename;
        this.url = url;
        this.listener = listener;
    }

    public void start() {
        context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * After an error, the listener hears onError first and then onResult with inCache false. Once
     * the receiver is unregistered, later broadcasts no longer reach it.
     */
    private void finish(String path) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(connection);
        listener.onResult(new DownloadResult(path != null, path));
    }
}
