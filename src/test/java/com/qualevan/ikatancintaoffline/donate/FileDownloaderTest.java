/*
 * Exercises the FileDownloader service with intents whose extras use the X prefix, against a local
 * server and a recorder of its five broadcast actions. The server answers 404 for /missing, a
 * text/html page for /page, and for any other path 3 MiB of audio/mpeg sent in two writes with a
 * flush between. For /slow paths the handler waits on the release semaphore between the writes, so
 * the cancel test can act mid-download. Each request's Accept header is logged.
 */
package com.qualevan.ikatancintaoffline.donate;

import static com.qualevan.ikatancintaoffline.donate.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

/** File downloads. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of every extra name the tests set or read.
     */
    static final String X = "com.qualevan.ikatancintaoffline.donate.extra.";
    /**
     * Prefix of the broadcast actions; actions() lists them by bare suffix such as DOWNLOADING.
     */
    private static final String B = "com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.";
    /**
     * 3 MiB, so SIZE / 3 is exactly 1048576 bytes, the size of the first write.
     */
    private static final int SIZE = 3 * 1024 * 1024;

    private final byte[] body = bytes(SIZE);
    /**
     * Synchronized because server threads add to it while the test thread reads it.
     */
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Starts with no permits, so a /slow handler blocks after its first write until the test
     * releases one.
     */
    private final Semaphore release = new Semaphore(0);
    private HttpServer server;
    private List<Intent> broadcasts;
    private File dir;

    @Before
    public void setUp() throws Exception {
        reset();
        dir = app().getFilesDir();
        broadcasts = record(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "ERROR", B + "CANCELLED");
        server = serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            if (path.startsWith("/missing")) {
                answer(404, "text/plain", "gone".getBytes()).handle(exchange);
            } else if (path.startsWith("/page")) {
                answer(200, "text/html; charset=utf-8", "<html/>".getBytes()).handle(exchange);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length is declared up front, so the client can report TOTAL_BYTES
                // before the second part arrives.
                exchange.sendResponseHeaders(200, SIZE);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, 0, SIZE / 3);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        // Blocks until the cancel test or tearDown releases a permit.
                        release.acquire();
                    }
                    out.write(body, SIZE / 3, SIZE - SIZE / 3);
                } catch (InterruptedException | java.io.IOException e) {
                    // the client went away
                }
            }
        });
    }

    @After
    public void tearDown() {
        // Spare permits let any handler still blocked on a slow response finish before the server
        // stops.
        release.release(10);
        server.stop(0);
    }

    private Intent download(String path, String toPath) {
        return new Intent(app(), FileDownloader.class)
                .putExtra(X + "FROM_URI", url(server, path))
                .putExtra(X + "TO_PATH", toPath)
                .putExtra(X + "ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")))
                .putExtra(X + "TIMESTAMP", 1000L)
                .putExtra(X + "AUDIO_CACHE_FILENAME", "caller.cache");
    }

    @Test
    public void downloadsTheAnswerWithProgressBroadcasts() throws Exception {
        File target = new File(dir, "track.mp3");
        start(download("/track.mp3", target.getPath()));
        settle();

        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertEquals(Arrays.asList("audio/*"), accepts);
        // Exactly two PROGRESS broadcasts are expected: the first within 8192 bytes of 2 MiB out
        // of 3 MiB, and the second at the full size.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions(broadcasts));
        Intent first = broadcasts.get(1);
        assertEquals(SIZE, first.getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(2 * 1024 * 1024, first.getLongExtra(X + "PROGRESS_BYTES", 0), 8192);
        assertEquals(SIZE, broadcasts.get(2).getLongExtra(X + "PROGRESS_BYTES", 0));
        Intent done = broadcasts.get(3);
        assertEquals(target.getPath(), done.getStringExtra(X + "TO_PATH"));
        // Every broadcast, errors included, must carry the caller's cache filename back.
        for (Intent broadcast : broadcasts) {
            assertEquals("caller.cache", broadcast.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        }
    }

    @Test
    public void refusedAnswersAndMissingPathGiveErrorsAndNoFile() throws Exception {
        File page = new File(dir, "page");
        File missing = new File(dir, "missing");
        start(download("/page", page.getPath()));
        settle();
        start(download("/missing", missing.getPath()));
        settle();
        // A null target path is expected to produce only an ERROR, with no DOWNLOADING before it.
        start(download("/track.mp3", null));
        settle();

        // /page fails on its text/html type and /missing on the 404 status; the null path gets the
        // invalid-parameters message. Neither of the first two may leave a file.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), actions(broadcasts));
        assertTrue(broadcasts.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(broadcasts.get(3).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(app().getString(R.string.error_invalid_parameters), broadcasts.get(4).getStringExtra(X + "ERROR_MESSAGE"));
        assertFalse(page.exists());
        assertFalse(missing.exists());
    }

    @Test
    public void folderGetsGuessedNameAndExistingFileIsKept() throws Exception {
        // Given a folder, the downloader names the file after the URL's last segment, so /song.mp3
        // becomes song.mp3 inside it.
        start(download("/song.mp3", dir.getPath()));
        settle();
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "song.mp3").toPath()));

        File kept = new File(dir, "kept.mp3");
        Files.write(kept.toPath(), "old".getBytes());
        broadcasts.clear();
        // With OVERWRITE false the existing file stays as it is, and only DOWNLOADED is broadcast.
        start(download("/kept.mp3", kept.getPath()).putExtra(X + "OVERWRITE", false));
        settle();
        assertEquals("old", new String(Files.readAllBytes(kept.toPath())));
        assertEquals(Arrays.asList("DOWNLOADED"), actions(broadcasts));
    }

    @Test
    public void cancelStopsTheRunningDownloadUnlessStampedEarlier() throws Exception {
        File target = new File(dir, "slow.mp3");
        Intent running = download("/slow.mp3", target.getPath());
        // The cancel names the running download by its FROM_URI; its TIMESTAMP is compared with
        // the download's 1000.
        Intent cancel = new Intent("com.qualevan.ikatancintaoffline.donate.FileDownloader.action.CANCEL", null, app(), FileDownloader.class)
                .putExtra(X + "FROM_URI", running.getStringExtra(X + "FROM_URI"));
        start(running);
        await(() -> broadcasts.size() == 1);
        // 999 is earlier than 1000, so this cancel must be ignored and the download must complete
        // once released.
        start(new Intent(cancel).putExtra(X + "TIMESTAMP", 999L));
        release.release();
        settle();
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions(broadcasts));

        broadcasts.clear();
        start(running);
        await(() -> broadcasts.size() == 1);
        // 1001 is later than 1000, so this cancel must stop the running download.
        start(new Intent(cancel).putExtra(X + "TIMESTAMP", 1001L));
        release.release();
        // The test expects CANCELLED to be broadcast twice and the partial file to be removed,
        // with no DOWNLOADED.
        await(() -> Collections.frequency(actions(broadcasts), "CANCELLED") == 2 && !target.exists());
        assertFalse(actions(broadcasts).contains("DOWNLOADED"));
    }
}
