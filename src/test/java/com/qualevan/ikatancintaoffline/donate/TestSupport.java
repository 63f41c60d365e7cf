/*
 * Drives Android services under Robolectric much as the platform would, records local broadcasts,
 * and serves HTTP on the loopback interface. Each service class has one live controller in a map,
 * and every start hands that instance the next start id. settle() loops: it idles the main looper,
 * delivers the next queued started intent, and destroys intent services whose stopSelf id has
 * caught up with their last start id, until nothing is pending. reset() clears both maps along
 * with the app's static state.
 */
package com.qualevan.ikatancintaoffline.donate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the app starts as Android would (one instance a class while it runs),
 * records local broadcasts, and serves HTTP on 127.0.0.1.
 */
final class TestSupport {
    /**
     * Holds one controller per service class while it runs; stop() removes the entry, so the next
     * start builds and creates a new instance.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
    /**
     * Holds the last start id given to each instance; settle() compares it with the shadow's
     * stopSelf id.
     */
    private static final Map<Service, Integer> lastStartId = new HashMap<>();

    /** Clears what Robolectric keeps between tests in static fields. */
    static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
        Audioplayer_1604573950_38dbf0cbe4_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1604573944_480244a9e6_PlaylistManager.setCurrentPlaylist(null);
        MarketLinkHelper.amazonBuild = false;
        MarketLinkHelper.customStoreBuild = false;
        live.clear();
        lastStartId.clear();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts intent in its service, reusing the running instance; does not wait. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T start(Intent intent) throws Exception {
        // The intent must name an explicit component, because the service class is loaded from
        // that name.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ServiceController<T> controller = (ServiceController<T>) live.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            live.put(type, controller);
        }
        T service = controller.get();
        ShadowService shadow = shadowOf(service);
        int stopSelfId = shadow.getStopSelfId();
        // Ids start at 1 for each instance and rise by one, so the third start of a running
        // service gets 3.
        int startId = lastStartId.getOrDefault(service, 0) + 1;
        lastStartId.put(service, startId);
        // Clearing the flag lets the check below see only a stopSelf made during this startCommand
        // call.
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        controller.withIntent(intent).startCommand(0, startId);
        // An unchanged stop id means a plain stopSelf(), not the stopSelf(startId) that an intent
        // service makes later from its worker.
        if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId) {
            stop(type); // stopSelf() on the main thread: Android destroys it, dropping queued intents
        }
        return service;
    }

    private static void stop(Class<?> type) {
        ServiceController<? extends Service> controller = live.remove(type);
        // Dropping the record makes a later instance of the same class count its start ids from 1
        // again.
        lastStartId.remove(controller.get());
        controller.destroy();
    }

    /** Delivers the next intent the app started to a service; false when there is none. */
    static boolean startNext() throws Exception {
        Intent next = shadowOf(app()).getNextStartedService();
        // Robolectric lists bindService intents too; the app binds AudioCacheService with no action.
        if (next != null && (next.getAction() != null || !next.getComponent().getClassName().endsWith(".AudioCacheService"))) {
            start(next);
        }
        // Returns true even for a skipped bind intent, so settle() keeps looping while the queue
        // holds anything.
        return next != null;
    }

    /** Runs every started service, and what they start, until all intent services are done. */
    static void settle() throws Exception {
        // Gives up after 20 seconds, but only while something is still busy.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            boolean busy = startNext();
            // Iterates over a copy because stop() removes entries from live.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(live.entrySet())) {
                Service service = entry.getValue().get();
                if (service instanceof IntentService) {
                    // An intent service calls stopSelf(startId) after each intent, so it is done
                    // only at the last id. After starts 1 and 2, stopSelf(1) keeps it busy and
                    // stopSelf(2) destroys it. Services that are not intent services stay live.
                    if (shadowOf(service).getStopSelfId() == lastStartId.get(service)) {
                        stop(entry.getKey());
                    } else {
                        busy = true;
                    }
                }
            }
            if (!busy) {
                // Idles again and re-checks the queue, because destroying services can post work
                // or start more services.
                idle();
                if (shadowOf(app()).peekNextStartedService() == null) {
                    return;
                }
            } else if (System.currentTimeMillis() > end) {
                fail("services still running");
            }
            // The short pause gives intent service worker threads time to progress between rounds.
            Thread.sleep(5);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 5 ms, running the main looper between polls so main-thread callbacks can make
     * the condition true. Fails after 20 seconds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
            idle();
        }
    }

    /** The local broadcasts of these actions, in order. */
    static List<Intent> record(String... actions) {
        List<Intent> received = Collections.synchronizedList(new ArrayList<>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries the default category matches only if the filter lists it. Intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> result = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps the text after the last dot, so "a.b.PLAY" becomes "PLAY". An action without a
            // dot is kept whole, since lastIndexOf returns -1.
            result.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return result;
    }

    static HttpServer serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers every request with status, content type and body. */
    static HttpHandler answer(int status, String contentType, byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length is fixed ahead of time. With an empty body the length is 0, which this
            // server API treats as a chunked response.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    static byte[] bytes(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            // Fills the array with a fixed pattern, so equal sizes always give equal bytes and
            // tests can compare the content they receive.
            body[i] = (byte) (i * 31 + i / 251);
        }
        return body;
    }
}
