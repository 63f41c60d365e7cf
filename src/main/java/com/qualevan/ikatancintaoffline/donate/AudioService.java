package com.qualevan.ikatancintaoffline.donate;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of its playlist: from the cached file when the player's audio cache holds the
 * track, else streamed from its URL. The same request for the playing track stops it; at the end
 * of a track the next one plays.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.qualevan.ikatancintaoffline.donate.AudioService.action.PLAY";
    static final String EXTRA_INDEX = "com.qualevan.ikatancintaoffline.donate.AudioService.extra.INDEX";
    static final String EXTRA_CACHE_FILENAME = "com.qualevan.ikatancintaoffline.donate.AudioService.extra.CACHE_FILENAME";

    /**
     * Null until a playlist is loaded, and after the playing one was expanded: the next play
     * request then takes up the player's current playlist.
     */
    private static Playlist playlist;

    MediaPlayer player;
    private int currentIndex = -1;
    private String cacheFilename;

    static void notifyPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void notifyPlaylistExpanded(Playlist old) {
        if (playlist == old) {
            playlist = null;
        }
    }

    /**
     * The request to play, or to stop when it is playing, track index of the current playlist.
     */
    static Intent createPlayIntent(Context context, int index, String cacheFilename) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_INDEX, index)
                .putExtra(EXTRA_CACHE_FILENAME, cacheFilename);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            if (playlist == null) {
                playlist = Audioplayer_1604573950_38dbf0cbe4_PlaylistManager.getCurrentPlaylist();
            }
            int index = intent.getIntExtra(EXTRA_INDEX, -1);
            cacheFilename = intent.getStringExtra(EXTRA_CACHE_FILENAME);
            if (index == currentIndex && player != null) {
                stop();
            } else {
                play(index);
            }
        }
        return START_NOT_STICKY;
    }

    private void play(int index) {
        stop();
        if (playlist == null || index < 0 || index >= playlist.items.size()) {
            return;
        }
        String url = playlist.items.get(index).url;
        AudioCacheMap cache = AudioCacheService.getCache(cacheFilename);
        String source = cache != null && cache.isCached(url) ? cache.getFilePath(url) : url;
        player = new MediaPlayer();
        currentIndex = index;
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener(mp -> play(currentIndex + 1));
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentIndex = -1;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
