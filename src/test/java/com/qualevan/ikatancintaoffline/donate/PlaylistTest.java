/*
 * Covers the two playlist manager services, AudioService playback order, and the rules of
 * Playlist's expander and store. checkManager() takes a manager class and its action prefix and
 * calls that class's static methods by name, so one routine serves both managers. It sends EXPAND,
 * LOAD, SAVE and CANCEL intents, then compares the recorded broadcasts and the stored status. The
 * current playlist is static, so the routine clears it before each load or save whose result it
 * checks.
 */
package com.qualevan.ikatancintaoffline.donate;

import static com.qualevan.ikatancintaoffline.donate.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Playlists (both managers), AudioService, and the store's and expander's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Extra-name prefix shared by both managers, unlike their action prefixes.
     */
    private static final String E = "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.";

    @Before
    public void setUp() {
        reset();
    }

    private static Object call(Class<?> type, String name, Class<?> parameterType, Object argument) throws Exception {
        // The null receiver requires a static method, and the parameter type must match the
        // declared one exactly, for example ContextWrapper rather than Context.
        return type.getDeclaredMethod(name, parameterType).invoke(null, argument);
    }

    private static Intent expand(Class<?> type, String prefix) {
        // Expands the player's four resource arrays and asks for the result to be saved as
        // list.json.
        return new Intent(prefix + "action.EXPAND", null, app(), type)
                .putExtra(E + "FILES_RES_ID", R.array.Audioplayer_1604573950_38dbf0cbe4_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Audioplayer_1604573950_38dbf0cbe4_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1604573950_38dbf0cbe4_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1604573950_38dbf0cbe4_track_types)
                .putExtra(E + "FILENAME", "list.json")
                .putExtra(E + "SAVE_AFTER_EXPANDING", true);
    }

    private static Intent load(Class<?> type, String prefix, String filename, long maxAge) {
        // A max age of 0 lets the first load succeed, while 1 ms after the 5 ms sleep gives STALE.
        return new Intent(prefix + "action.LOAD", null, app(), type).putExtra(E + "FILENAME", filename).putExtra(E + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Runs a manager's intents and checks what it broadcasts, stores and holds. */
    private static void checkManager(Class<?> type, String prefix) throws Exception {
        List<Intent> got = record(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR");
        // A seed is set first, so getCurrentPlaylist() afterwards shows the expansion replaced it
        // with the three array items.
        call(type, "setCurrentPlaylist", Playlist.class, new Playlist("seed", "Seed"));
        start(expand(type, prefix));
        settle();
        Playlist expanded = (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        // SAVE_AFTER_EXPANDING is true, so a save broadcast follows the expansion.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(got));
        assertEquals(expanded.id, got.get(0).getStringExtra(E + "PLAYLIST_ID"));
        assertEquals(3, expanded.items.size());

        // Cleared so the following LOAD must fill the current playlist from list.json.
        call(type, "setCurrentPlaylist", Playlist.class, null);
        start(load(type, prefix, "list.json", 0));
        settle();
        Playlist loaded = (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        assertEquals("PLAYLIST_LOADED", actions(got).get(2));
        assertEquals(expanded.items.get(2).url, loaded.items.get(2).url);
        // A load within the age limit leaves FRESH as the stored status.
        assertEquals(PlaylistStatus.FRESH, call(type, "readStatus", ContextWrapper.class, app()));

        // Makes list.json older than the 1 ms limit of the next load.
        Thread.sleep(5);
        start(load(type, prefix, "list.json", 1));
        settle();
        // none.json does not exist, giving NOT_FOUND; the empty filename next gives ERROR_LOADING.
        // Saving with no current playlist then gives ERROR_SAVING.
        start(load(type, prefix, "none.json", 0));
        settle();
        start(load(type, prefix, "", 0));
        settle();
        call(type, "setCurrentPlaylist", Playlist.class, null);
        start(new Intent(prefix + "action.SAVE", null, app(), type).putExtra(E + "FILENAME", "list.json"));
        settle();
        // Drops the expanded, saved and loaded broadcasts, so indexes 0 to 3 hold the four
        // failures in order.
        got.subList(0, 3).clear();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR", "ERROR"), actions(got));
        String[] statuses = new String[4];
        for (int i = 0; i < 4; i++) {
            statuses[i] = got.get(i).getStringExtra(E + "STATUS");
        }
        assertArrayEquals(new String[] {"STALE", "NOT_FOUND", "ERROR_LOADING", "ERROR_SAVING"}, statuses);

        got.clear();
        // One service instance receives CANCEL as start id 1, then LOAD as start id 2. The load is
        // expected to end as CANCELLED_LOADING and leave the manager neither loading nor
        // expanding.
        Robolectric.buildService(type.asSubclass(android.app.Service.class),
                new Intent(prefix + "action.CANCEL", null, app(), type)).create().startCommand(0, 1)
                .withIntent(load(type, prefix, "list.json", 0)).startCommand(0, 2);
        await(() -> got.size() == 1);
        assertEquals("CANCELLED_LOADING", got.get(0).getStringExtra(E + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, call(type, "readStatus", ContextWrapper.class, app()));
        assertFalse((Boolean) call(type, "isLoadingOrExpanding", ContextWrapper.class, app()));
        // Writes EXPANDING into the preferences named by the prefix minus its last character,
        // under key STATUS, so each helper must report true.
        app().getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        for (String helper : new String[] {"isExpanding", "isLoadingOrExpanding", "isSavingOrExpanding"}) {
            assertTrue(helper, (Boolean) call(type, helper, ContextWrapper.class, app()));
        }
    }

    @Test
    public void playerPlaylistManagerExpandsSavesAndLoads() throws Exception {
        checkManager(Audioplayer_1604573950_38dbf0cbe4_PlaylistManager.class, Audioplayer_1604573950_38dbf0cbe4_PlaylistManager.getPrefix());
    }

    @Test
    public void otherPlaylistManagerExpandsSavesAndLoads() throws Exception {
        // This manager exposes its prefix through getActionPrefix(); the checks are otherwise
        // identical.
        checkManager(Audioplayer_1604573944_480244a9e6_PlaylistManager.class, Audioplayer_1604573944_480244a9e6_PlaylistManager.getActionPrefix());
    }

    @Test
    public void audioServicePlaysCachedOrStreamedTracksInTurn() throws Exception {
        Playlist playlist = new Playlist("p", "P");
        playlist.items.add(new AudioItem("One", "", "http://h/one.mp3", "audio/mpeg"));
        playlist.items.add(new AudioItem("Two", "", "http://h/two.mp3", "audio/mpeg"));
        // Only one.mp3 has a file and is marked complete in player.cache, so One must play from
        // the file and Two from its URL.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName("http://h/one.mp3", "one.mp3");
        map.setCompleted("http://h/one.mp3", true);
        AudioCacheService.registerCache("player.cache", map);
        String expandedUrl = app().getResources().getStringArray(R.array.Audioplayer_1604573950_38dbf0cbe4_files)[0];
        // Registers media info for every source the player may get: the cached file, the streamed
        // URL and the first resource-array URL.
        for (String source : new String[] {map.getFilePath("http://h/one.mp3"), "http://h/two.mp3", expandedUrl}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Audioplayer_1604573950_38dbf0cbe4_PlaylistManager.setCurrentPlaylist(playlist);
        AudioService.notifyPlaylistLoaded(playlist);

        AudioService service = start(AudioService.createPlayIntent(app(), 0, "player.cache"));
        idle();
        MediaPlayer player = service.player;
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(map.getFilePath("http://h/one.mp3")), shadowOf(player).getDataSource());
        // Finishing track 0 must move the service on to track 1, which streams.
        shadowOf(player).invokeCompletionListener();
        idle();
        assertEquals(DataSource.toDataSource("http://h/two.mp3"), shadowOf(service.player).getDataSource());
        // A play request for index 1 while it is already current is expected to leave the service
        // with no player.
        start(AudioService.createPlayIntent(app(), 1, "player.cache"));
        assertNull(service.player);

        // Expanding through the player's manager replaces the current playlist, so index 0 must
        // now play the first resource URL.
        start(expand(Audioplayer_1604573950_38dbf0cbe4_PlaylistManager.class, Audioplayer_1604573950_38dbf0cbe4_PlaylistManager.getPrefix()));
        settle();
        start(AudioService.createPlayIntent(app(), 0, "player.cache"));
        idle();
        assertTrue(service.player.isPlaying());
        assertEquals(DataSource.toDataSource(expandedUrl), shadowOf(service.player).getDataSource());
    }

    @Test
    public void storeAndExpanderRules() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("old", "Title");
        // Relative names get this base URL, while full URLs are kept; empty track types take the
        // default, and the built playlist takes newPlaylistId.
        expander.playlistItemBaseUrl = "http://base/";
        expander.defaultTrackType = "audio/mpeg";
        expander.newPlaylistId = "new";
        Playlist built = expander.expand(new String[] {"a.mp3", "https://full/b.mp3"}, new String[] {"A", "B"},
                new String[] {"", ""}, new String[] {"", "audio/ogg"}).build();
        assertEquals("new", built.id);
        assertEquals("Title", built.title);
        assertEquals("http://base/a.mp3", built.items.get(0).url);
        assertEquals("https://full/b.mp3", built.items.get(1).url);
        assertEquals("audio/mpeg", built.items.get(0).trackType);
        assertEquals("audio/ogg", built.items.get(1).trackType);
        // Once cancelled, the expander's build() must return null.
        expander.cancel();
        assertNull(expander.build());

        Playlist.PlaylistStore missing = new Playlist.PlaylistStore();
        // A missing file must throw FileNotFoundException and mark the store failed.
        try {
            missing.open(app(), "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }
        // The timestamp read back after writing must not be earlier than the time taken before the
        // write.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(built).write(app(), "kept.json");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.open(app(), "kept.json");
        assertTrue(store.timestamp >= before);
        assertEquals("http://base/a.mp3", store.read(app()).items.get(0).url);

        // Malformed JSON must throw an IOException other than FileNotFoundException, so a bad file
        // can be told apart from a missing one.
        Files.write(app().getFileStreamPath("bad.json").toPath(), "{".getBytes());
        try {
            new Playlist.PlaylistStore().open(app(), "bad.json");
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
        }
        Playlist.PlaylistStore cancelled = new Playlist.PlaylistStore();
        // A store already in the CANCELLED state returns from open() without throwing and stays
        // cancelled.
        cancelled.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        cancelled.open(app(), "kept.json");
        assertTrue(cancelled.isCancelled());
    }
}
