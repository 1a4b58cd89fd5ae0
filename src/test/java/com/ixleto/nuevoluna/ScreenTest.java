/*
 * Abstract JUnit base class. Each concrete subclass supplies an activity class, its expected title
 * and the asset folder of its tracks, and every test here runs against that screen. The
 * constructor builds a ScreenHost and waits until two rows show, so each test starts with the
 * bundled tracks listed. closeScreens destroys every host after each test. Tests act as a user
 * would, by clicking views, option items and context menu entries, then settle the host and check
 * the AudioService, the views, toasts, dialogs or recorded intents. A local HTTP server and
 * registered fake metadata supply track info.
 */
package com.ixleto.nuevoluna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs every screen offers, run through the screen as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest<T extends Activity> {

    private final Class<T> type;
    private final String title;
    /** The asset folder of the screen's bundled tracks. */
    private final String folder;
    final ScreenHost<T> host;

    /**
     * JUnit builds a new instance for each test method, so each test gets its own host and screen.
     */
    ScreenTest(Class<T> type, String title, String folder) {
        this.type = type;
        this.title = title;
        this.folder = folder;
        host = new ScreenHost<T>(type);
        // The bundled folder is expected to give exactly two rows, "Low tone" and "High tone".
        host.await(() -> host.rows().size() == 2);
    }

    /** Long-presses a row and picks a context menu entry, as a user does. */
    static void chooseFromContextMenu(ScreenHost<?> host, int row, String entry) {
        // The long press opens the context menu, which the code then reads as the latest
        // AlertDialog, with MenuItem entries in its list.
        host.row(row).performLongClick();
        host.settle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Entries are matched by title. Each match is clicked, and a title with no match clicks
        // nothing and does not fail here.
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.settle();
    }

    @After
    public void closeScreens() {
        // closeAll is static, so it also destroys hosts made inside a test, such as the restarted
        // screen in shuffleAndRepeatButtonsAndMenu.
        ScreenHost.closeAll();
    }

    @Test
    public void startsAndListsTracks() {
        assertEquals(title, host.screen.getTitle().toString());
        assertEquals(Arrays.asList("Low tone", "High tone"), host.rows());
    }

    @Test
    public void tapPlaysAndControlsFollow() {
        host.row(0).performClick();
        host.settle();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Low tone", host.text(R.id.track_title));
        // The 1500 ms duration set by ScreenHost is shown in whole seconds, so it reads "0:01".
        assertEquals("0:01", host.text(R.id.time_total));
        assertEquals(View.GONE, host.screen.findViewById(R.id.play).getVisibility());
        host.screen.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("High tone", host.text(R.id.track_title));
        host.screen.findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals("Low tone", host.text(R.id.track_title));
        SeekBar seekBar = (SeekBar) host.screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true. 900 ms lies within the 1500 ms track, so
        // the service is expected to report exactly 900.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 900, true);
        host.settle();
        assertEquals(900, host.audioService.getCurrentPosition());

        host.screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, host.screen.findViewById(R.id.play).getVisibility());
        View time = host.screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Advancing the main looper 500 ms while paused must change the current-time view's
        // visibility, compared with its state just after pausing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());

        host.screen.findViewById(R.id.play).performClick();
        host.settle();
        // Stop is an options-menu item, not a button.
        shadowOf(host.screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, host.screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void stopBeforeServiceConnectsUnbinds() {
        // The second activity is created, started and stopped without settling the main looper, so
        // the stop comes before any connection callback. The count must come back unchanged.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        Robolectric.buildActivity(type).create().start().stop();
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenu() {
        host.screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // One click on the repeat indicator sets the service to repeat one track.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

        shadowOf(host.screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(host.screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        // A fresh host of the same type builds a new activity, so the checks below show that the
        // chosen modes outlive the first screen.
        T restarted = new ScreenHost<T>(type).screen;
        Menu menu = shadowOf(restarted).getOptionsMenu();
        // Called directly so the check marks are applied to the menu before it is read.
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTagsOfBundledTrack() throws Exception {
        // The transform keys asset data sources as "asset@" plus the offset. It must be set before
        // toDataSource, so the metadata registered below matches the source the app builds from
        // the same file descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd(folder + "/tone_1.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        // Read before the menu opens, so the dialog is compared with the row's own description
        // text.
        CharSequence description = ((TextView) host.row(0).findViewById(R.id.row_description)).getText();
        chooseFromContextMenu(host, 0, "Track info");
        // The dialog is filled in after background work, so the test waits until its title view
        // exists.
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Low tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(description, ((TextView) dialog.findViewById(R.id.description_text)).getText());
    }

    @Test
    public void trackInfoOfLiveStreamShowsStationStats() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the stream URL.
        HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/7.html", exchange -> {
            // Fields in the order the test expects them: 12 current listeners, status 1, 40 peak,
            // 100 max, 9 unique, bitrate 128, then the title "Night Song".
            byte[] body = "<html><body>12,1,40,100,9,128,Night Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        station.start();
        try {
            // The stream sits on the same host and port as "/7.html", so the app is expected to
            // find the status page from the stream URL.
            String url = "http://127.0.0.1:" + station.getAddress().getPort() + "/stream";
            Playlist radio = new Playlist(type.getName(), Collections.singletonList(
                    new AudioItem(url, "Radio", "Live radio", AudioItem.TrackType.LIVE_STREAM)));
            // The screen takes the list of its own manager on that manager's PLAYLIST_LOADED.
            Class.forName(type.getName() + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class)
                    .invoke(null, radio);
            // The action is built from the activity class name and carries the DEFAULT category.
            // The broadcast is delivered when await settles the main looper.
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                    type.getName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            // The two bundled rows must be replaced by the single radio row.
            host.await(() -> host.rows().equals(Arrays.asList("Radio")));

            chooseFromContextMenu(host, 0, "Track info");
            host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
            // The stats text is the failure message, so a failing run prints what the dialog
            // showed.
            assertTrue(stats, stats.contains("Station online") && stats.contains("Listeners: 12 (9 unique)")
                    && stats.contains("Peak listeners: 40") && stats.contains("Bitrate: 128 kbit/s"));
            assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Night Song"));
        } finally {
            // In finally, so the server stops even when an assertion fails.
            station.stop(0);
        }
    }

    @Test
    public void setAsRingtoneReachesService() throws Exception {
        // Mounted storage and the write permission are set first, so the screen can save the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 1 is "High tone", so the saved ringtone must match tone_2.ogg.
        chooseFromContextMenu(host, 1, "Set as ringtone");
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream saved = host.app.getContentResolver().openInputStream(ringtone);
                InputStream bundled = host.app.getAssets().open(folder + "/tone_2.ogg")) {
            assertArrayEquals(readAll(bundled), readAll(saved));
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1 at end of stream.
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void shareSendsTrack() {
        chooseFromContextMenu(host, 0, "Share");
        // ScreenHost.settle records each started activity, so the share intent is the first entry.
        Intent share = host.activitiesStarted.get(0);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Low tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void missingTrackGivesErrorToast() {
        // A menu item built by hand, with no long-pressed row behind it, must make the screen
        // report that it could not get the track.
        RoboMenuItem item = new RoboMenuItem(9);
        item.setGroupId(4);
        host.screen.onContextItemSelected(item);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // No track has been played yet, so jumping to the current one must report that none is
        // selected.
        shadowOf(host.screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is selected", ShadowToast.getTextOfLatestToast());
    }
}
