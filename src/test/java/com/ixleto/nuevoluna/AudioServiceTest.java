/*
 * Tests the playback service by calling onStartCommand with its actions on the two-track list from
 * PlaylistTest.screenList, and it records every state the service broadcasts. Robolectric's media
 * player gives each source a 1500 ms length, so idling the main looper past that time lets a track
 * complete. send() idles the main looper after each command, so state changes and their broadcasts
 * are seen before any assertion.
 */
package com.ixleto.nuevoluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<String>();
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        // MediaInfo(1500, 0) gives every source a 1500 ms length and no preparation delay, so
        // preparing finishes on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records only the state name, so the order of transitions can be compared as one
                // string.
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        list = PlaylistTest.screenList(app);
        service.setPlaylist(list);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no track index extra; play with -1 then starts at index 0, as the
        // first test checks.
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pauseResumeAndStop() {
        send(service.getPlayAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getCurrentPosition());
        // Resuming from pause goes straight to Playing, with no second Preparing.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        // Index 1 is the last of the two tracks, so next with repeat off stops playback.
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), -1);
        assertTrue(service.isStopped());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // With ALL_TRACKS, next from the last track wraps to 0 and keeps playing; previous then
        // wraps back to 1.
        send(service.getNextAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertEquals(1, list.getCurrentIndex());
        assertEquals("High tone", service.getCurrentItem().title);
    }

    @Test
    public void completionAdvancesToNextTrack() {
        send(service.getPlayAction(), 0);
        // 1600 ms passes the 1500 ms track length, so the first track completes and playback moves
        // to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        // The second completion falls on the last track with repeat off, so the service stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnotherListLoadsItAgainAfterExpansionAndPlays() {
        // The play request names another playlist and carries a PendingIntent that starts that
        // list's manager LOAD.
        Intent load = Audio515640_PlaylistManager.createLoadIntent(app, "Audio515640_playlist.json");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "com.ixleto.nuevoluna.Audio515640");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The service fires the load intent and stays stopped, having no list to play yet.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist other = PlaylistTest.screenList(app);
        other.id = "com.ixleto.nuevoluna.Audio515640";
        // Expanding a list with that id starts the load again instead of playing.
        AudioService.onPlaylistExpanded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // Loading the list with the awaited id makes it current and plays the requested index 1.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
