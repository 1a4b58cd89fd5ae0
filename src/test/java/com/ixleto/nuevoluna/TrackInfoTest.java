/*
 * Tests the loaders behind the track info dialog without a screen. AssetInfoTask and
 * StreamTrackInfoLoader report tags through a TrackInfoCallback, and MetadataTask fetches a
 * station status page and reports to a DownloadListener. Every report adds one entry to results,
 * so a test waits on its size to know a task has finished and reads the entries in order. Local
 * HTTP servers from serve provide the pages and are stopped after each test, while registered fake
 * metadata provides the tags.
 */
package com.ixleto.nuevoluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Tasks are awaited one at a time, so an index matches the order of the calls.
     */
    private final List<Object> results = new ArrayList<Object>();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    /**
     * Set in setUp; the port differs on each run.
     */
    private String base;

    /** Serves the page at every path; returns the server's base URL. */
    private String serve(String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so any URL on this server gets the same page.
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Before
    public void setUp() throws Exception {
        // Gives 12 current, status 1, 40 peak, 100 max, 9 unique, bitrate 128, and a title that
        // itself holds a comma.
        base = serve("<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
    }

    @After
    public void tearDown() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Unlike ScreenHost.await, this returns quietly after five seconds. A timeout then shows
        // up as a failed assertion or a bad index.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A null result is stored as "none", so a lookup that finds no tags still counts toward the
     * size being waited on.
     */
    private final TrackInfoCallback callback = info -> results.add(info != null ? info : "none");

    @Test
    public void tagsOfAssetAndUrlReachCallback() throws Exception {
        // The asset key must be set before the DataSource below is built, so it matches the source
        // the task builds from the same file descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio515636/playlist_954661_714959_515636/tone_1.ogg");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // Tags are registered only for "/song.mp3", so "/untagged.mp3" must yield a null result.
        DataSource remote = DataSource.toDataSource(base + "/song.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");

        new AssetInfoTask(callback).execute(afd);
        await(() -> results.size() == 1);
        new StreamTrackInfoLoader(callback).execute(base + "/song.mp3");
        await(() -> results.size() == 2);
        new StreamTrackInfoLoader(callback).execute(base + "/untagged.mp3");
        await(() -> results.size() == 3);

        TrackInfo assetTags = (TrackInfo) results.get(0);
        assertEquals("Tone Maker", assetTags.artist);
        assertEquals("2026", assetTags.year);
        // Only artist and year were registered for the asset.
        assertNull(assetTags.album);
        assertEquals("Remote Album", ((TrackInfo) results.get(1)).album);
        assertEquals("none", results.get(2));
    }

    private MetadataTask.DownloadListener streamListener() {
        return new MetadataTask.DownloadListener() {
            @Override
            public void onDownloadComplete(StreamInfo result) {
                results.add(result);
            }

            @Override
            public void onDownloadError(String url, int errorCode) {
                results.add(url + " " + errorCode);
            }
        };
    }

    @Test
    public void statusPageParsesAndOtherPagesFail() throws Exception {
        // The base server answers every path with the status page.
        new MetadataTask(streamListener()).execute(base + "/stream");
        await(() -> results.size() == 1);
        StreamInfo info = (StreamInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // The title keeps its comma, so everything after the sixth comma-separated field is taken
        // as the song title.
        assertEquals("Artist - Song, live", info.getSongTitle());

        // A second server whose page has no stats line.
        String url = serve("<html>not stats</html>") + "/stream";
        new MetadataTask(streamListener()).execute(url);
        // The failing page gives two entries: first the error with code -1, then a completion with
        // the shared empty StreamInfo.
        await(() -> results.size() == 3);
        assertEquals(url + " -1", results.get(1));
        // assertSame requires the exact instance that StreamInfo.empty returns, not just an equal
        // one.
        assertSame(StreamInfo.empty(), results.get(2));
    }
}
