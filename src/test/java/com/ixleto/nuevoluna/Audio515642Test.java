package com.ixleto.nuevoluna;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class Audio515642Test extends ExpandableScreenTest<Audio515642> {

    public Audio515642Test() {
        super(Audio515642.class, "Dawn Tones", "Audio515642/playlist_954661_714959_515642");
    }

    @Test
    public void trackInfoOfLiveStreamShowsStationStats() throws Exception {
        HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Night Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        station.start();
        try {
            String url = "http://127.0.0.1:" + station.getAddress().getPort() + "/stream";
            Audio515642_PlaylistManager.setCurrentPlaylist(new Playlist(Audio515642.class.getName(),
                    Collections.singletonList(new AudioItem(url, "Radio", "Live radio", AudioItem.TrackType.LIVE_STREAM))));
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                    "com.ixleto.nuevoluna.Audio515642.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            host.await(() -> host.rows().equals(Arrays.asList("Radio")));

            chooseFromContextMenu(host, 0, "Track info");
            host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(stats, stats.contains("Station online") && stats.contains("Listeners: 12 (9 unique)")
                    && stats.contains("Peak listeners: 40") && stats.contains("Bitrate: 128 kbit/s"));
            assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Night Song"));
        } finally {
            station.stop(0);
        }
    }
}
