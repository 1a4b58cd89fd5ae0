/*
 * Tests Playlist's track stepping, its shuffle and its expansion of playlist entries fetched over
 * HTTP. It also supplies screenList, the two-track list built from the Audio515636 resources that
 * AudioServiceTest plays. threeTracks returns a list of assets positioned on its last track, so
 * the edge behaviour of each repeat mode shows. The expansion test serves one M3U body from a
 * local server and checks that relative paths resolve against the list's URI; a request for
 * /cancel.m3u cancels the running expander while it fetches.
 */
package com.ixleto.nuevoluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    static Playlist screenList(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The key and id are those of the Audio515636 screen.
        builder.key = "Audio515636/playlist_954661_714959_515636";
        builder.addTracks(context, R.array.Audio515636_track_files, R.array.Audio515636_track_titles,
                R.array.Audio515636_track_descriptions, R.array.Audio515636_track_types);
        builder.id = "com.ixleto.nuevoluna.Audio515636";
        return builder.build();
    }

    private Playlist threeTracks(Playlist.RepeatMode repeat) {
        Playlist list = new Playlist("x", java.util.Arrays.asList(
                new AudioItem("a", "A", "", AudioItem.TrackType.ASSET),
                new AudioItem("b", "B", "", AudioItem.TrackType.ASSET),
                new AudioItem("c", "C", "", AudioItem.TrackType.ASSET)));
        list.repeatMode = repeat;
        // Index 2 is the last track, where the repeat mode decides what advance does.
        list.setCurrentIndex(2);
        return list;
    }

    @Test
    public void advanceFollowsRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        // Repeat off: advance from the last track returns false and leaves the index at 2.
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        // All tracks: COMPLETED wraps 2 to 0, and previous wraps 0 back to 2.
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        // One track: COMPLETED replays index 2, MANUAL moves on and wraps to 0, and previous at 0
        // stays at 0.
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, one.getCurrentIndex());
        one.previous();
        assertEquals(0, one.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnce() {
        Playlist list = threeTracks(Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Index -1 means no track is current yet, so the first advance picks one of the three.
        list.setCurrentIndex(-1);
        Set<Integer> seen = new HashSet<Integer>();
        // advance returns false once every track has been visited; a repeated index would fail
        // seen.add.
        while (list.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(seen.add(list.getCurrentIndex()));
        }
        assertEquals(3, seen.size());
    }

    private static Playlist.PlaylistExpander expand(Context context, String m3uUri) {
        Playlist.isExpandable(context, R.array.Audio515640_track_types, R.array.Audio515640_track_files);
        // Expands one local asset and one PLAYLIST entry at m3uUri; the four arrays give the file,
        // title, description and type of each entry.
        return new Playlist.PlaylistExpander("id", "name").expand(new String[] {"local.ogg", m3uUri},
                new String[] {"Local", "List"}, new String[] {"", "From list"}, new String[] {"ASSET", "PLAYLIST"});
    }

    @Test
    public void expandsServedPlaylistFileAndStopsOnCancel() throws Exception {
        // A one-element array, so the server handler can reach an expander created later in the
        // test.
        final Playlist.PlaylistExpander[] running = new Playlist.PlaylistExpander[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/cancel.m3u")) {
                running[0].cancel();
            }
            // Every path gets the same M3U body: one entry titled by EXTINF and one relative path
            // that goes up a directory.
            byte[] body = "#EXTM3U\n#EXTINF:3,Song\nsong.mp3\n../other.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist list = expand(context, base + "/list/a.m3u").getPlaylist();
            // Three items: the local track plus the two M3U entries.
            assertEquals(3, list.size());
            // song.mp3 resolves against /list/a.m3u to /list/song.mp3, and ../other.mp3 resolves
            // to /other.mp3.
            assertEquals(base + "/list/song.mp3", list.getItem(1).uri);
            assertEquals(base + "/other.mp3", list.getItem(2).uri);
            assertEquals(AudioItem.TrackType.REMOTE, list.getItem(1).type);
            // The EXTINF title becomes the item's title.
            assertEquals("Song", list.getItem(1).title);

            running[0] = new Playlist.PlaylistExpander("id", "name");
            running[0].expand(new String[] {base + "/cancel.m3u"}, new String[] {"t"}, new String[] {"d"},
                    new String[] {"PLAYLIST"});
            // The cancel arrives during the fetch, so the expander reports itself cancelled and
            // yields no playlist.
            assertTrue(running[0].isCancelled());
            assertNull(running[0].getPlaylist());
        } finally {
            server.stop(0);
        }
    }
}
