/*
 * onCreate registers for the playlist manager's broadcasts and then asks it to load the saved
 * playlist. When none is loaded, expandPlaylist asks the manager to build one from string-array
 * resources and save it, and a loaded or expanded playlist fills the list with titles. A tap sends
 * the position to AudioService together with CACHE_FILENAME, so playback can use cached files. The
 * context menu starts a TrackDownloader or shows track info, which is read on a background thread,
 * posted back through the handler and kept in fields that onCreateDialog reads.
 */
package com.qualevan.ikatancintaoffline.donate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The audio player screen: lists its playlist's tracks; a tap plays or stops a track, and a long
 * press offers Download and Track info.
 */
public class Audioplayer_1604573950_38dbf0cbe4 extends Activity {
    static final String PLAYLIST_FILENAME = "Audioplayer_1604573950_38dbf0cbe4.playlist";
    /**
     * Key of this screen's map in AudioCacheService's registry, used for playing, downloading and
     * track info.
     */
    static final String CACHE_FILENAME = "Audioplayer_1604573950_38dbf0cbe4.cache";
    private static final String PLAYLIST_ID = "Audioplayer_1604573950_38dbf0cbe4";
    /**
     * Prefix for extra names; it must match the names the playlist manager reads.
     */
    private static final String EXTRA = "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.";
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * onContextItemSelected checks only MENU_DOWNLOAD; any other item shows track info.
     */
    private static final int MENU_DOWNLOAD = 1;
    private static final int MENU_TRACK_INFO = 2;

    /**
     * Set by ItemDownloadListener.onError, cleared before each download and read in
     * showDownloadResult.
     */
    String downloadErrorMessage;
    /**
     * These fields are read by onCreateDialog and are set on the main thread before showDialog is
     * called.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;

    /**
     * Created during construction on the main thread, so runnables posted from the metadata thread
     * run on the main thread, where dialogs must be touched.
     */
    private final Handler handler = new Handler();
    private Thread trackInfoThread;
    private ArrayAdapter<String> adapter;

    /**
     * Every action other than NOT_LOADED, that is LOADED and EXPANDED, shows the list.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        ListView trackList = findViewById(R.id.track_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        trackList.setAdapter(adapter);
        // The adapter is filled in playlist order, so position is the track index; tapping the
        // playing track again makes AudioService stop it.
        trackList.setOnItemClickListener((parent, view, position, id) ->
                startService(AudioService.createPlayIntent(this, position, CACHE_FILENAME)));
        registerForContextMenu(trackList);

        String prefix = Audioplayer_1604573950_38dbf0cbe4_PlaylistManager.getPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts on the next line, so the result broadcast cannot
        // arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1604573950_38dbf0cbe4_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * First run: the playlist is made from the string arrays and saved.
     */
    private void expandPlaylist() {
        // Set before the expand request so that it is the current playlist while the request runs.
        Audioplayer_1604573950_38dbf0cbe4_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_ID, getString(R.string.Audioplayer_1604573950_38dbf0cbe4_title)));
        // SAVE_AFTER_EXPANDING writes the result to PLAYLIST_FILENAME, the same file onCreate asks
        // to load.
        startService(new Intent(Audioplayer_1604573950_38dbf0cbe4_PlaylistManager.getPrefix() + "action.EXPAND",
                null, this, Audioplayer_1604573950_38dbf0cbe4_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1604573950_38dbf0cbe4_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1604573950_38dbf0cbe4_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1604573950_38dbf0cbe4_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1604573950_38dbf0cbe4_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist() {
        // Cleared first so that repeated broadcasts do not list titles twice.
        adapter.clear();
        for (AudioItem item : Audioplayer_1604573950_38dbf0cbe4_PlaylistManager.getCurrentPlaylist().items) {
            adapter.add(item.title);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
        menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Same index mapping as a tap: the adapter position is the playlist index.
        int position = ((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position;
        AudioItem item = Audioplayer_1604573950_38dbf0cbe4_PlaylistManager.getCurrentPlaylist().items.get(position);
        if (menuItem.getItemId() == MENU_DOWNLOAD) {
            // Cleared so that a message from an earlier download is not shown for this one.
            downloadErrorMessage = null;
            // The listener keeps its own item, so the result toast names the track that was
            // actually downloaded.
            new TrackDownloader(this, CACHE_FILENAME, item.url, new ItemDownloadListener(item)).start();
        } else {
            showTrackInfo(item);
        }
        return true;
    }

    /**
     * Order of precedence: a track in the cache wins, then a recorded error message, then the
     * generic text.
     */
    private void showDownloadResult(AudioItem item, DownloadResult result) {
        String message;
        if (result.inCache) {
            message = getString(R.string.track_downloaded, item.title);
        } else if (downloadErrorMessage != null) {
            message = downloadErrorMessage;
        } else {
            message = getString(R.string.unable_to_download_track);
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A cached track's tags are read off the main thread; a track not in the cache shows its
     * title and description.
     */
    private void showTrackInfo(AudioItem item) {
        trackInfoReady = false;
        showDialog(DIALOG_GETTING_TRACK_INFO);
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // A path comes only from a registered cache whose entry is completed; otherwise the path
        // stays "".
        String path = cache != null && cache.isCached(item.url) ? cache.getFilePath(item.url) : "";
        // The file is also checked on disk, since an entry can be completed while its file no
        // longer exists; then only the title and description are shown.
        if (path.length() == 0 || !new File(path).exists()) {
            handler.post(new ShowItemDescription(item));
            return;
        }
        TrackInfoListener listener = new ItemTrackInfoListener(item);
        // MediaMetadataRetriever reads the file and blocks, so it runs off the main thread and
        // hands results back through handler.post.
        trackInfoThread = new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // Null only when none of the three tags is found, and the listener then sets all
                // three to "". A file with only an artist gives a TrackInfo whose album and year
                // are null, and fillMissingTrackInfo turns those into "".
                TrackInfo info = artist == null && album == null && year == null ? null : new TrackInfo(artist, album, year);
                handler.post(() -> listener.onTrackInfo(info));
            } catch (RuntimeException e) {
                handler.post(new TrackInfoFailed());
            } finally {
                try {
                    // release is declared to throw IOException, so it is caught here; being in
                    // finally, it runs whether reading succeeded or not.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        trackInfoThread.start();
    }

    private void trackInfoDone() {
        trackInfoThread = null;
    }

    /**
     * A file may have some of the tags and not others.
     */
    private void fillMissingTrackInfo() {
        // Example: artist "X" with album and year null becomes "X", "", "", so the message format
        // never receives null.
        trackArtist = trackArtist != null ? trackArtist : "";
        trackAlbum = trackAlbum != null ? trackAlbum : "";
        trackYear = trackYear != null ? trackYear : "";
        trackDescription = trackDescription != null ? trackDescription : "";
    }

    /**
     * The track info dialog is made again for each track.
     */
    private void resetTrackInfoDialog() {
        // removeDialog drops the dialog Activity kept for this id, so the next showDialog calls
        // onCreateDialog again with the current fields; otherwise the first track's dialog would
        // be shown again.
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(getString(R.string.track_info_message, trackArtist, trackAlbum, trackYear, trackDescription))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Download listener bound to a single item.
     */
    private final class ItemDownloadListener implements TrackDownloader.DownloadListener {
        final AudioItem item;

        ItemDownloadListener(final AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onError(final String message, final int errorCode) {
            // Only codes -3 and -1 record the message. Any other code is ignored here.
            if (errorCode == -3 || errorCode == -1) {
                downloadErrorMessage = message;
            }
        }

        @Override
        public final void onResult(final DownloadResult result) {
            // Passes the captured item along with the result.
            showDownloadResult(item, result);
        }
    }

    private final class ItemTrackInfoListener implements TrackInfoListener {
        final AudioItem item;

        ItemTrackInfoListener(final AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // The progress dialog is removed first; the fields are filled before the dialog is
            // reset and shown, so the new dialog is built from them.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            trackInfoDone();
            trackTitle = item.title;
            if (trackInfo != null) {
                trackArtist = trackInfo.artist;
                trackAlbum = trackInfo.album;
                trackYear = trackInfo.year;
            } else {
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
            }
            trackComment = "";
            trackDescription = item.description;
            fillMissingTrackInfo();
            trackInfoReady = true;
            resetTrackInfoDialog();
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    private final class ShowItemDescription implements Runnable {
        final AudioItem item;

        ShowItemDescription(final AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            // Same outcome as ItemTrackInfoListener with no tags, for a track that has no cached
            // file.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            trackInfoDone();
            resetTrackInfoDialog();
            trackTitle = item.title;
            trackArtist = "";
            trackAlbum = "";
            trackYear = "";
            trackComment = "";
            trackDescription = item.description;
            fillMissingTrackInfo();
            trackInfoReady = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    private final class TrackInfoFailed implements Runnable {
        @Override
        public final void run() {
            // A toast replaces the info dialog, and the track fields keep their earlier values.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Audioplayer_1604573950_38dbf0cbe4.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
