/*
 * Drives the player activity under Robolectric against a local HTTP server. The server answers 404
 * for paths starting with /missing and otherwise 200 with 2000 bytes of audio/mpeg. Each test
 * opens the activity through open(), which can first write a two-track playlist file. The tests
 * then work the track list with long-press menus and item clicks. setUp binds a created
 * AudioCacheService, so downloads go to the cache that cachedPath() queries.
 */
package com.qualevan.ikatancintaoffline.donate;

import static android.media.MediaMetadataRetriever.*;
import static com.qualevan.ikatancintaoffline.donate.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * A new server is made for each test; the playlist items and cache lookups both embed its
     * URLs.
     */
    private HttpServer server;
    /**
     * Track list of the last activity opened; open() must run before menu() or any row access.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        reset();
        server = serve(exchange -> {
            // Track Two points at /missing.mp3, so its download fails with 404 while One succeeds.
            boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
            answer(missing ? 404 : 200, "audio/mpeg", bytes(2000)).handle(exchange);
        });
        Intent bind = new Intent();
        // Hands the binder of a created AudioCacheService to any bind for that component, so the
        // activity gets this instance when it binds the cache service.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(bind));
    }

    @After
    public void tearDown() {
        // A zero delay frees the port before the next test starts its own server.
        server.stop(0);
    }

    private Audioplayer_1604573950_38dbf0cbe4 open(boolean withPlaylistFile) throws Exception {
        // With the file, the activity loads the two served items; without it, the first-run test
        // expects the list to come from resource arrays.
        if (withPlaylistFile) {
            Playlist playlist = new Playlist("served", "Served");
            playlist.items.add(new AudioItem("One", "First song", url(server, "/one.mp3"), "audio/mpeg"));
            playlist.items.add(new AudioItem("Two", "Second song", url(server, "/missing.mp3"), "audio/mpeg"));
            new Playlist.PlaylistStore(playlist).write(app(), Audioplayer_1604573950_38dbf0cbe4.PLAYLIST_FILENAME);
        }
        Audioplayer_1604573950_38dbf0cbe4 activity = Robolectric.buildActivity(Audioplayer_1604573950_38dbf0cbe4.class).setup().get();
        settle();
        list = activity.findViewById(R.id.track_list);
        // Without a layout pass the list has no child rows, and getChildAt() would return null in
        // menu() and the item clicks.
        list.layout(0, 0, 480, 800);
        return activity;
    }

    /** Long-presses a row and picks option 0 (Download) or 1 (Track info) of its context menu. */
    private void menu(int row, int option) throws Exception {
        // The long click opens the row's menu as an AlertDialog. idle() lets it show before its
        // list is clicked, and settle() then lets the chosen action finish.
        list.getChildAt(row).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, 0);
        settle();
    }

    private String cachedPath(String path) {
        // Full server URL for the path, looked up in the cache registered under the activity's
        // cache filename, giving where the downloaded file lives.
        return AudioCacheService.getCache(Audioplayer_1604573950_38dbf0cbe4.CACHE_FILENAME).getFilePath(url(server, path));
    }

    private CharSequence dialogText() throws Exception {
        // Waits because the info dialog may not be showing right after the menu click.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Title and message are joined with '|' so a check can test the title with
        // startsWith("One|") and the message with contains or endsWith.
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void playerListsDownloadsPlaysAndShowsTrackInfo() throws Exception {
        open(true);
        assertEquals(2, list.getCount());
        assertEquals("Two", list.getItemAtPosition(1));

        menu(0, 0);
        assertEquals("One downloaded", ShadowToast.getTextOfLatestToast());
        String path = cachedPath("/one.mp3");
        assertTrue(new java.io.File(path).exists());

        // Gives the shadow player 1000 ms of media info for the cached file, so it has something
        // to prepare for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The item click starts AudioService, and start() runs that intent so the test holds the
        // service and can inspect its player.
        AudioService service = start(shadowOf(app()).getNextStartedService());
        idle();
        assertTrue(service.player.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(service.player).getDataSource());

        // Metadata is keyed by the same cached path, so the info dialog for One reads artist,
        // album and year from it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), METADATA_KEY_YEAR, "2020");
        menu(0, 1);
        String text = dialogText().toString();
        assertTrue(text, text.startsWith("One|") && text.contains("Singer") && text.contains("Album") && text.contains("2020"));
    }

    @Test
    public void failedDownloadsAndTrackInfoFallbacksAreShown() throws Exception {
        open(true);
        // Row 1 is Two at /missing.mp3, so the toast must carry the 404 status.
        menu(1, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));

        menu(1, 1);
        String text = dialogText().toString();
        // Two has no cached file, so its info falls back to the item's title and description.
        assertTrue(text, text.startsWith("Two|") && text.endsWith("Second song"));

        menu(0, 0);
        // One is downloaded first so a cached path exists. The retriever then throws for it, and
        // the activity must show the unable_to_get_track_info toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cachedPath("/one.mp3")), new IllegalArgumentException());
        menu(0, 1);
        await(() -> app().getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void firstRunListsTheArraysAndSavesThePlaylist() throws Exception {
        // With no playlist file, the list comes from resource arrays: three rows, the first Track
        // 1, and the playlist file is written.
        open(false);
        assertEquals(3, list.getCount());
        assertEquals("Track 1", list.getItemAtPosition(0));
        assertTrue(app().getFileStreamPath(Audioplayer_1604573950_38dbf0cbe4.PLAYLIST_FILENAME).exists());
    }
}
