/*
 * Drives the playlist manager service of each of the five screen suffixes directly, through load,
 * expand-and-save and cancel. The inner Manager class builds each manager by reflection from its
 * suffix and records the manager's broadcasts by the name that follows its prefix. It calls
 * onHandleIntent on the calling thread and then idles the main looper so the broadcasts arrive.
 * Each test checks the status string the manager leaves in its shared preferences and the
 * broadcasts received, naming the screen in every assertion.
 */
package com.ixleto.nuevoluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives each screen's playlist manager through the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.ixleto.nuevoluna.PlaylistManager.extra.";
    /**
     * Suffixes added to Audio5156, so 36 gives Audio515636 and the class
     * Audio515636_PlaylistManager.
     */
    private static final String[] SCREENS = {"36", "39", "40", "41", "42"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Short broadcast names such as PLAYLIST_LOADED, cleared before each step that is checked.
     */
    private final List<String> received = new ArrayList<String>();

    private class Manager {
        final String screen;
        final String prefix;
        final Class<?> type;
        final Service service;

        Manager(String screen) throws Exception {
            this.screen = screen;
            // Every action and broadcast name of one manager starts with this prefix, which ends
            // in a dot.
            prefix = "com.ixleto.nuevoluna.Audio5156" + screen + ".PlaylistManager.";
            type = Class.forName("com.ixleto.nuevoluna.Audio5156" + screen + "_PlaylistManager");
            service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Strips the prefix and broadcast. so only the short name is kept.
                    received.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
                }
            }, filter);
        }

        String fileName() {
            return "Audio5156" + screen + "_playlist.json";
        }

        void handle(String action, Intent extras) throws Exception {
            Intent intent = new Intent(prefix + "action." + action, null, app, type);
            if (extras != null) {
                intent.putExtras(extras);
            }
            // onHandleIntent is reached by reflection and runs on the test thread; the following
            // idle delivers the broadcasts it sent.
            Method handler = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handler.setAccessible(true);
            handler.invoke(service, intent);
            shadowOf(Looper.getMainLooper()).idle();
        }

        void load(long maxAge) throws Exception {
            Intent extras = new Intent();
            extras.putExtra(EXTRA + "FILENAME", fileName());
            extras.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
            handle("LOAD", extras);
        }

        void expandAndSave() throws Exception {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            // The current playlist is first set to an empty list with the screen's id, which
            // EXPAND then fills.
            builder.id = "com.ixleto.nuevoluna.Audio5156" + screen;
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, builder.build());
            Intent extras = new Intent();
            extras.putExtra(EXTRA + "FILENAME", fileName());
            extras.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // Track arrays are looked up by name, such as Audio515636_track_files; getIdentifier
            // returns 0 when no such array exists.
            extras.putExtra(EXTRA + "FILES_RES_ID", resource("files"));
            extras.putExtra(EXTRA + "TITLES_RES_ID", resource("titles"));
            extras.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", resource("descriptions"));
            extras.putExtra(EXTRA + "TRACK_TYPES_RES_ID", resource("types"));
            handle("EXPAND", extras);
        }

        int resource(String kind) {
            return app.getResources().getIdentifier("Audio5156" + screen + "_track_" + kind, "array", app.getPackageName());
        }

        String status() {
            // The preferences name is the prefix without its trailing dot.
            return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
        }

        Playlist current() throws Exception {
            // Reads the manager's static current playlist.
            return (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        }
    }

    @Test
    public void loadOfMissingOrBrokenFileFails() throws Exception {
        for (String screen : SCREENS) {
            Manager manager = new Manager(screen);
            received.clear();
            // 86400000 ms is one day; no file has been written yet, so the load ends NOT_FOUND.
            manager.load(86400000L);
            assertEquals(screen, "NOT_FOUND", manager.status());
            assertEquals(screen, "[PLAYLIST_NOT_LOADED]", received.toString());

            // Mode 0 is private mode; the file is overwritten with text that is not a playlist, so
            // the next load ends ERROR_LOADING.
            try (java.io.OutputStream out = app.openFileOutput(manager.fileName(), 0)) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            received.clear();
            manager.load(86400000L);
            assertEquals(screen, "ERROR_LOADING", manager.status());
        }
    }

    @Test
    public void expandSavesThenLoadFindsFreshOrStale() throws Exception {
        for (String screen : SCREENS) {
            Manager manager = new Manager(screen);
            received.clear();
            manager.expandAndSave();
            // Expanding broadcasts PLAYLIST_EXPANDED before PLAYLIST_SAVED.
            assertEquals(screen, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received.toString());
            assertEquals(screen, "SAVED", manager.status());
            Playlist expanded = manager.current();
            assertEquals(screen, 2, expanded.size());
            assertTrue(screen, app.getFileStreamPath(manager.fileName()).exists());

            // Clearing the current playlist means the load below can fill it only from the saved
            // file.
            manager.type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
            received.clear();
            manager.load(86400000L);
            assertEquals(screen, "FRESH", manager.status());
            assertEquals(screen, "[PLAYLIST_LOADED]", received.toString());
            // The loaded playlist must match the one that expansion produced.
            assertTrue(screen, expanded.matches(manager.current()));

            // The 5 ms sleep makes the saved file older than the 1 ms max age below, so the load
            // finds it STALE and reports not loaded.
            Thread.sleep(5);
            received.clear();
            manager.load(1L);
            assertEquals(screen, "STALE", manager.status());
            assertEquals(screen, "[PLAYLIST_NOT_LOADED]", received.toString());
        }
    }

    @Test
    public void cancelEndsLaterLoadAndExpandAsCancelled() throws Exception {
        for (String screen : SCREENS) {
            Manager manager = new Manager(screen);
            // CANCEL goes through onStartCommand, unlike the other actions; the later load and
            // expand each end CANCELLED with an ERROR broadcast.
            manager.service.onStartCommand(new Intent(manager.prefix + "action.CANCEL", null, app, manager.type), 0, 1);
            received.clear();
            manager.load(0L);
            assertEquals(screen, "CANCELLED_LOADING", manager.status());
            assertEquals(screen, "[ERROR]", received.toString());
            received.clear();
            manager.expandAndSave();
            assertEquals(screen, "CANCELLED_EXPANDING", manager.status());
            assertEquals(screen, "[ERROR]", received.toString());
        }
    }
}
