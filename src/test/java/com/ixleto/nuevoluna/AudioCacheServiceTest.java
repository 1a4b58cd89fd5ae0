/*
 * Tests the audio cache service end to end against a local HTTP server. It feeds the service
 * action intents, then reads back its local broadcasts, cache items and files on disk. Setup
 * serves a 40000-byte body in two halves, resets the local broadcast manager, records every cache
 * broadcast and gives the service a fresh cache file name. Robolectric only records start requests
 * and does not run them, so await() idles the main looper and runs those requests on each pass
 * until a condition holds. AudioService start requests are recorded but not run, so autoplay can
 * be checked without playing anything.
 */
package com.ixleto.nuevoluna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService driven through its intents, with its helper services run as Android would start them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the service's extra keys; a suffix such as FROM_URI or TO_PATH is added at each
     * use.
     */
    private static final String EXTRA = "com.ixleto.nuevoluna.extra.";
    /**
     * Response body for every served path; setUp fills it with i cast to byte, so byte 300 holds
     * 44, and a download that drops or reorders a chunk fails the array comparison.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every cache broadcast received since the last clear, in arrival order; broadcast() returns
     * the first match, so tests clear the list before waiting for a second broadcast of the same
     * kind.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * One instance per helper service class, created on its first start request and reused for
     * later intents.
     */
    private final Map<Class<?>, Service> helpers = new HashMap<Class<?>, Service>();
    /**
     * AudioService start requests, kept instead of run, so a test can check that autoplay fired.
     */
    private final List<Intent> playIntents = new ArrayList<Intent>();
    /**
     * Holds the handler of a /slow path after its first half; counted down in the cancel test and
     * in tearDown so no handler thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * runStartedServices routes AudioCacheService intents to whatever instance this field holds,
     * so a test that rebuilds the service must reassign it.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A .html path gets an HTML type so the download is refused, a .missing path gets no
            // type and a 404, and any other path is served as audio/ogg.
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            } else if (!path.endsWith(".missing")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            }
            // The length header declares all 40000 bytes, so the client keeps reading until the
            // second write completes the body.
            exchange.sendResponseHeaders(path.endsWith(".missing") ? 404 : 200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            // Sends and flushes the first 20000 bytes, so the client is mid-download while a /slow
            // request waits on the latch.
            out.write(AUDIO, 0, 20000);
            out.flush();
            if (path.startsWith("/slow")) {
                try {
                    // Waits at most 5 seconds, so a handler whose latch is never released still
                    // lets the server stop.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The second half can fail once a cancelled download has closed the connection, so
            // that error is swallowed.
            try {
                out.write(AUDIO, 20000, AUDIO.length - 20000);
                exchange.close();
            } catch (java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // No receiver of an earlier test's services answers this test's broadcasts.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Clearing the static mInstance field by reflection makes the next getInstance build a new
        // manager with no receivers registered.
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.ixleto.nuevoluna.AudioCache.broadcast." + name);
        }
        // Every category an intent carries must be in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Each test gets a new service and a cache file name made from nanoTime, so no test loads
        // an index that another test saved.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setCurrentFile("cache_" + System.nanoTime() + ".json");
        // A file name that was never written is expected to end in an ERROR broadcast; waiting for
        // it and then clearing the list keeps it out of each test's checks.
        await(() -> broadcast("ERROR") != null);
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // Frees any /slow handler still waiting before stop(0) shuts the server down without
        // delay.
        release.countDown();
        server.stop(0);
    }

    /** Starts each service that was asked for, one instance a class, as the system does. */
    private void runStartedServices() throws Exception {
        // Each pass takes one queued request, so services started while a request is handled are
        // run in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                playIntents.add(intent);
            } else if (type == AudioCacheService.class) {
                // Requests for the cache service go to the instance the test holds rather than a
                // new one, so the state lives in the object the assertions read.
                cache.onStartCommand(intent, 0, 1);
            } else if (Service.class.isAssignableFrom(type)) {
                Service service = helpers.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                    helpers.put(type, service);
                }
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Polls every 20 ms for up to 10 seconds; each pass delivers main-looper work, where local
        // broadcasts arrive, and then runs start requests before it tests the condition.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (done.getAsBoolean()) {
                return;
            }
        }
        // The failure message lists every broadcast seen, which shows how far the service got.
        throw new AssertionError("timed out; broadcasts: " + broadcasts);
    }

    /**
     * Returns the first recorded broadcast whose action ends in .broadcast. plus the name, or null
     * if none has come yet.
     */
    private Intent broadcast(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Builds an explicit cache action intent with the source URI and, when autoplay is given, both
     * autoplay extras; it then calls onStartCommand directly and runs any services started during
     * that call.
     */
    private void send(String action, String uri, PendingIntent autoplay) throws Exception {
        Intent intent = new Intent("com.ixleto.nuevoluna.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        if (autoplay != null) {
            intent.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        }
        cache.onStartCommand(intent, 0, 1);
        runStartedServices();
    }

    /**
     * Waits for a DOWNLOADED broadcast; one left over from an earlier download ends the wait at
     * once, so callers clear broadcasts first.
     */
    private String downloadTrack(String name) throws Exception {
        String uri = base + "/" + name;
        send("DOWNLOAD", uri, null);
        await(() -> broadcast("DOWNLOADED") != null);
        return uri;
    }

    @Test
    public void downloadCachesFileAndFiresAutoplay() throws Exception {
        String uri = base + "/track.ogg";
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        // The PendingIntent wraps a play request for AudioService; when the cache fires it,
        // runStartedServices records it in playIntents.
        send("DOWNLOAD", uri, PendingIntent.getService(app, 7, play, 0));
        await(() -> broadcast("DOWNLOADED") != null && !playIntents.isEmpty());
        assertEquals(AudioService.ACTION_PLAY, playIntents.get(0).getAction());
        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(cache.isCached(uri));
        assertEquals(item.fileName, broadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // Comparing all 40000 bytes shows that both halves reached the cached file, in order.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.fileName).toPath()));
        assertTrue(item.fileName.endsWith(".ogg"));

        // A second request finds the file cached and leaves no download notification up.
        send("DOWNLOAD", uri, null);
        // Read right after send with no await, so the cached path must stop foreground within that
        // same onStartCommand call.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() throws Exception {
        // page.html is served as text/html and track.missing as a 404 with no content type; both
        // must end in ERROR.
        for (String name : new String[] {"page.html", "track.missing"}) {
            // Cleared on each round, since broadcast() would otherwise return the first round's
            // ERROR.
            broadcasts.clear();
            String uri = base + "/" + name;
            send("DOWNLOAD", uri, null);
            await(() -> broadcast("ERROR") != null);
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            assertTrue(broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertFalse(cache.isCached(uri));
            // getFilePath still returns a path for a failed download, but no file may be left
            // there.
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesFileAndUncaches() throws Exception {
        String uri = downloadTrack("delete.ogg");
        String path = cache.getFilePath(uri);
        send("DELETE", uri, null);
        await(() -> broadcast("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        // After a delete the URI stays tracked with state READY; only its file and its cached flag
        // are gone.
        assertTrue(cache.isTracked(uri));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);

        // A delete that ends after the service is gone still marks the map it was asked of.
        broadcasts.clear();
        String other = downloadTrack("gone.ogg");
        // Taken before onDestroy, so the check reads the same map the delete was sent against.
        AudioCacheMap map = cache.cacheMap;
        send("DELETE", other, null);
        // Destroying the service while the delete is running checks that its late result is still
        // written into that map.
        cache.onDestroy();
        await(() -> broadcast("DELETED") != null);
        assertFalse(map.isCached(other));
    }

    @Test
    public void savedIndexLoadsBack() throws Exception {
        // A track downloaded before a cache file is set is kept in that file's map.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = downloadTrack("saved.ogg");
        String fileName = "index_" + System.nanoTime() + ".json";
        // The download happened before any file was set, and isCached must still find the track at
        // once, with no waiting.
        cache.setCurrentFile(fileName);
        assertTrue(cache.isCached(uri));

        // Saving another registered file writes that file's own map.
        String otherName = "other_" + System.nanoTime() + ".json";
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilePath("other-track", "/other.ogg");
        // Registers this map under its own file name, so SAVE_CACHE with that FILENAME writes this
        // map and not the current one.
        AudioCacheService.putCache(otherName, other);
        Intent save = new Intent("com.ixleto.nuevoluna.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        cache.onStartCommand(new Intent(save).putExtra(EXTRA + "FILENAME", otherName), 0, 1);
        // Waits for any broadcast that names otherName, whatever its action, then reads the file
        // back from app storage.
        await(() -> broadcasts.stream().anyMatch(b -> otherName.equals(b.getStringExtra(EXTRA + "FILENAME"))));
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath(otherName));
        assertTrue(saved.contains("other-track"));
        // The downloaded URI lives only in the current map, so finding it here would mean the
        // wrong map was written.
        assertFalse(saved.contains(uri));

        // The same intent without FILENAME saves the current file, which was set to fileName
        // above.
        cache.onStartCommand(save, 0, 1);
        await(() -> broadcasts.stream().anyMatch(b -> b.getAction().endsWith("SAVED") && fileName.equals(b.getStringExtra(EXTRA + "FILENAME"))));
        assertTrue(app.getFileStreamPath(fileName).exists());

        // Unregisters the in-memory map for fileName, so the new service below must get the index
        // by loading the saved file, which the LOADED wait confirms.
        AudioCacheService.putCache(fileName, null);
        // Path taken from the old service, to compare with the reloaded entry.
        String path = cache.getFilePath(uri);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setCurrentFile(fileName);
        await(() -> broadcast("LOADED") != null);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getFilePath(uri));
    }

    @Test
    public void mergeKeepsOwnCachedFileAndDeletesTheOther() throws Exception {
        // Two real temp files, so the test can see which one merge deletes.
        File mine = File.createTempFile("mine", ".ogg");
        File theirs = File.createTempFile("theirs", ".ogg");
        List<String> deleted = new ArrayList<String>();
        // The listener records each deletion as file, path and success flag joined by spaces.
        AudioCacheMap map = new AudioCacheMap((file, path, succeeded) -> deleted.add(file + " " + path + " " + succeeded));
        AudioCacheMap other = new AudioCacheMap(null);
        // Both maps mark the same key as cached, each with a different file.
        for (Object[] entry : new Object[][] {{map, mine}, {other, theirs}}) {
            AudioCacheMap cacheMap = (AudioCacheMap) entry[0];
            cacheMap.setFilePath("both", ((File) entry[1]).getPath());
            cacheMap.setCached("both", true);
        }
        // An entry that only the other map has, left uncached, must be copied in by merge.
        other.setFilePath("only-theirs", theirs.getPath() + ".x");
        map.merge(other);
        assertEquals(mine.getPath(), map.getFilePath("both"));
        assertTrue(mine.exists());
        assertFalse(theirs.exists());
        // Exactly one deletion is reported: the other map's file for the shared key, deleted
        // successfully.
        assertEquals(Arrays.asList("both " + theirs.getPath() + " true"), deleted);
        assertTrue(map.contains("only-theirs"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = base + "/slow.ogg";
        send("DOWNLOAD", uri, null);
        // The /slow handler blocks after 20000 bytes, so the download stays in DOWNLOADING until
        // the latch is released.
        await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(uri);
        // Runs any service the cancel started before the server handler is let go.
        runStartedServices();
        // Releasing the latch lets the handler finish; its second write may fail against a closed
        // connection, which the handler ignores.
        release.countDown();
        await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // A cancelled download must produce no DOWNLOADED broadcast.
        assertTrue(broadcast("DOWNLOADED") == null);
    }
}
