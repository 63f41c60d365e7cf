/*
 * Drives a real AudioCacheService under Robolectric against a local HTTP server, recording the
 * cache's broadcasts and inspecting the services it starts. setUp resets the shared test state,
 * starts the server and binds a fresh service; each test then selects a cache file before
 * downloading. The server answers 404 for paths starting with /missing, holds /slow requests until
 * release opens, and otherwise returns the same 5000-byte body as audio/mpeg. The last test uses
 * AudioCacheMap directly to check its eviction, merge and JSON rules.
 */
package com.qualevan.ikatancintaoffline.donate;

import static com.qualevan.ikatancintaoffline.donate.CacheItem.CacheStatus.*;
import static com.qualevan.ikatancintaoffline.donate.FileDownloaderTest.X;
import static com.qualevan.ikatancintaoffline.donate.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The audio cache: downloads, items, cache files, and the map's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * B is the prefix of the cache's broadcast actions, and A the prefix of the actions a start
     * command carries.
     */
    private static final String B = "com.qualevan.ikatancintaoffline.donate.AudioCache.broadcast.";
    private static final String A = "com.qualevan.ikatancintaoffline.donate.AudioCache.action.";

    private final byte[] body = bytes(5000);
    /**
     * Holds /slow responses until it is counted down. tearDown opens it so that no server thread
     * stays blocked when the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private List<Intent> broadcasts;
    private ServiceController<AudioCacheService> controller;
    private CacheService cache;

    @Before
    public void setUp() throws Exception {
        reset();
        // The recorded actions include the FileDownloader cancel broadcast, which the cancel test
        // counts.
        broadcasts = record(B + "STATUS_CHANGE", B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "DELETED", B + "ERROR",
                "com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.CANCELLED");
        server = serve(exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            int status = exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200;
            answer(status, "audio/mpeg", body).handle(exchange);
        });
        cache = bind();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private CacheService bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Skips bindService and takes the CacheService straight from the ServiceBinder that onBind
        // returns.
        return (CacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).getService();
    }

    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        // Loops over a copy, so broadcasts recorded while it runs cannot disturb the iteration.
        for (Intent intent : new ArrayList<>(broadcasts)) {
            if (intent.getAction().equals(B + action)) {
                values.add(intent.getStringExtra(X + extra));
            }
        }
        return values;
    }

    private List<String> startedClasses() {
        List<String> names = new ArrayList<>();
        // Drains the queue of started services, so a second call sees only services started after
        // the first call.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            names.add(next.getComponent().getShortClassName());
        }
        return names;
    }

    private void writeCacheFile(String name, String... completedUris) throws Exception {
        // Capacity 10 with no deletion listener. Each uri gets its generated file name and is
        // marked completed, so the written file lists every given uri as cached.
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String uri : completedUris) {
            map.setFileName(uri, map.generateFileName(uri));
            map.setCompleted(uri, true);
        }
        map.write(app(), name);
    }

    @Test
    public void downloadPutsTheTrackInTheCache() throws Exception {
        String url = url(server, "/a.mp3");
        cache.setCurrentFile("player.cache");
        settle();
        assertTrue(cache.download(url, false, false, null));
        // A second request for the same uri still returns true but queues no second downloader, as
        // the empty peek below shows.
        assertTrue(cache.download(url, false, false, null));
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        Intent downloader = shadowOf(app()).getNextStartedService();
        assertNull(shadowOf(app()).peekNextStartedService());
        start(downloader);
        settle();

        File file = new File(cache.getFilePath(url));
        assertEquals(new File(controller.get().getCacheDirectory()), file.getParentFile());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(url));
        // Expects exactly one pass through QUEUED, DOWNLOADING and DOWNLOADED, and a single
        // DOWNLOADED broadcast for the url.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("STATUS_CHANGE", "STATUS"));
        assertEquals(Arrays.asList(url), received("DOWNLOADED", "FROM_URI"));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // A completed uri is answered with ALREADY_IN_CACHE naming the existing file, and the
        // service leaves the foreground again.
        assertTrue(cache.download(url, false, false, null));
        idle();
        assertEquals(Arrays.asList(file.getPath()), received("ALREADY_IN_CACHE", "TO_PATH"));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        Context context = app();
        // With no active network, a new uri is refused and download returns false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(url(server, "/b.mp3"), false, false, null));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(cache.deleteCached(url));
        await(() -> received("DELETED", "TO_PATH").equals(Arrays.asList(file.getPath())));
        assertFalse(file.exists());
    }

    @Test
    public void itemsCanBeCancelledDeletedFailedAndEvicted() throws Exception {
        cache.setCurrentFile("player.cache");
        settle();
        String slow = url(server, "/slow.mp3");
        cache.download(slow, false, false, null);
        // Cancelled while still queued. The download still reaches DOWNLOADING, and the item must
        // end as CANCELLED once release lets the held response through.
        cache.cancelDownload(slow);
        startNext();
        await(() -> cache.getItem(slow).status == DOWNLOADING);
        startNext();
        release.countDown();
        await(() -> broadcasts.stream().filter(i -> i.getAction().contains("FileDownloader")).count() == 2);
        settle();
        assertEquals(CANCELLED, cache.getItem(slow).status);

        String url = url(server, "/a.mp3");
        cache.download(url, false, false, null);
        settle();
        String path = cache.getFilePath(url);
        assertTrue(cache.deleteCached(url));
        await(() -> !received("DELETED", "TO_PATH").isEmpty());
        assertEquals(Arrays.asList(path), received("DELETED", "TO_PATH"));
        assertFalse(cache.isCached(url) || new File(path).exists());

        String missing = url(server, "/missing.mp3");
        cache.download(missing, false, false, null);
        settle();
        // The 404 leaves the item in ERROR. The last broadcast is the error, which names the uri
        // as FILE and has the status code in its message.
        assertEquals(ERROR, cache.getItem(missing).status);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(missing, error.getStringExtra(X + "FILE"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        // getItem on an unknown uri returns an item in READY that is not completed, rather than
        // null.
        assertEquals(READY, cache.getItem("http://unknown/").status);
        assertFalse(cache.getItem("http://unknown/").completed);

        // This cache is registered with capacity 1, so the second download evicts the first and
        // deletes its file. DELETED then lists the earlier explicit delete followed by this
        // eviction.
        AudioCacheService.registerCache("small.cache", new AudioCacheMap(1, null));
        cache.setCurrentFile("small.cache");
        cache.download(url, false, false, null);
        settle();
        String first = cache.getFilePath(url);
        cache.download(url(server, "/c.mp3"), false, false, null);
        settle();
        assertFalse(new File(first).exists());
        assertEquals(Arrays.asList(path, first), received("DELETED", "TO_PATH"));
    }

    @Test
    public void cacheFilesAreSavedLoadedSwitchedPreloadedAndUpdated() throws Exception {
        String a = url(server, "/a.mp3");
        cache.setCurrentFile("a.cache");
        settle();
        cache.setCompleted(a, true);
        cache.setStatus(a, DOWNLOADED);
        // A SAVE_CACHE command writes the current map to its file; the two numbers are the flags
        // and the start id.
        controller.withIntent(new Intent(A + "SAVE_CACHE")).startCommand(0, 1);
        settle();
        assertTrue(AudioCacheMap.read(app(), "a.cache").isCached(a));
        // Nothing has changed since the last save, so ONLY_IF_CHANGED starts no saver.
        controller.withIntent(new Intent(A + "SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        assertNull(shadowOf(app()).peekNextStartedService());
        controller.withIntent(new Intent(A + "SAVE_CACHE")).startCommand(0, 3);
        Thread.sleep(2);
        // A change made while the third save runs still counts as unsaved, so the fourth command,
        // with ONLY_IF_CHANGED, starts a saver.
        cache.setStatus(a, READY); // while the save is in flight
        settle();
        controller.withIntent(new Intent(A + "SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true)).startCommand(0, 4);
        assertEquals(Arrays.asList(".AudioCacheSaver"), startedClasses());

        reset();
        broadcasts = record(B + "DOWNLOADED", B + "LOADED");
        // The fresh service selecting a.cache shows that the saved entry is read back.
        cache = bind();
        cache.setCurrentFile("a.cache");
        settle();
        assertTrue(cache.isCached(a));
        controller.withIntent(new Intent(A + "LOAD_CACHE")).startCommand(0, 1);
        assertEquals(Arrays.asList(".AudioCacheLoader"), startedClasses());

        String b = url(server, "/b.mp3");
        String meanwhile = url(server, "/meanwhile.mp3");
        writeCacheFile("b.cache", b);
        cache.setCurrentFile("b.cache");
        cache.setStatus(meanwhile, QUEUED);
        settle();
        // Switching files replaces the loaded entries, so a's entry goes. The item set while
        // b.cache was loading stays, alongside b's completed entry.
        assertTrue(cache.isCached(b) && cache.hasItem(meanwhile) && !cache.hasItem(a));

        String old = url(server, "/old.mp3");
        writeCacheFile("old.cache", old);
        // Preloading merges old.cache's completed entries into the current map without dropping b,
        // then deletes old.cache. A second preload of the now-missing file starts no service.
        cache.preload("old.cache");
        settle();
        assertTrue(cache.isCached(old) && cache.isCached(b));
        await(() -> !app().getFileStreamPath("old.cache").exists());
        cache.preload("old.cache");
        assertNull(shadowOf(app()).peekNextStartedService());

        String other = url(server, "/other.mp3");
        cache.download(other, false, false, null);
        // Switching away from b.cache saves it, so the download made while it was current is
        // recorded in b.cache.
        cache.setCurrentFile("a.cache");
        settle();
        assertTrue(AudioCacheMap.read(app(), "b.cache").isCached(other));
        assertEquals(Arrays.asList(other), received("DOWNLOADED", "FROM_URI"));
    }

    @Test
    public void mapKeepsRecentEntriesMergesCompletedOnesAndRoundTripsJson() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 3; the listener records each deletion as the key plus its success flag.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, success) -> deleted.add(key + " " + success));
        // File names are stable for a uri, keep the .mp3 extension despite the query, and differ
        // when only the path differs.
        String name = map.generateFileName("http://h/x/song.mp3?v=1");
        assertTrue(name.endsWith(".mp3"));
        assertEquals(name, map.generateFileName("http://h/x/song.mp3?v=1"));
        assertNotEquals(name, map.generateFileName("http://h/y/song.mp3?v=1"));
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {"k1", "k2", "k3"}) {
            map.setFileName(key, key + ".mp3");
            Files.write(new File(map.getFilePath(key)).toPath(), new byte[1]);
        }
        // Touching k1 makes k2 the least recently used entry, so adding k4 evicts k2 and deletes
        // its file.
        map.getItem("k1");
        map.setStatus("k4", QUEUED);
        assertEquals(Arrays.asList("k2 true"), deleted);
        assertFalse(map.hasItem("k2") || new File(map.getDirectory(), "k2.mp3").exists());

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCompleted("k1", true);
        other.setStatus("k4", ERROR);
        other.setStatus("k2", ERROR);
        // k1 becomes cached from other's completed entry, and k4 keeps its QUEUED status over
        // other's ERROR. k2 comes back from other, which at capacity 3 evicts k3.
        map.merge(other);
        assertTrue(map.isCached("k1") && map.hasItem("k2"));
        assertEquals(QUEUED, map.getStatus("k4"));
        assertEquals(Arrays.asList("k2 true", "k3 true"), deleted);

        map.write(app(), "map.cache");
        AudioCacheMap read = AudioCacheMap.read(app(), "map.cache");
        // A written and re-read map gives the same JSON. k4, which never got a file name, has an
        // empty file path.
        assertEquals(map.toJson(), read.toJson());
        assertEquals("", read.getFilePath("k4"));
    }
}
