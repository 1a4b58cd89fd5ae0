/*
 * Adds one test to the shared screen tests, for screens whose manager expands the playlist and
 * saves it. Refresh shows an expanded action view while expanding, and a second start of the
 * screen loads the saved file instead of expanding.
 */
package com.ixleto.nuevoluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import java.util.Arrays;
import org.junit.Test;

/** The jobs of a screen whose playlist file is expanded by its manager and saved. */
public abstract class ExpandableScreenTest<T extends Activity> extends ScreenTest<T> {

    private final Class<T> type;
    private final String managerPrefs;

    ExpandableScreenTest(Class<T> type, String title, String folder) {
        super(type, title, folder);
        this.type = type;
        // Preferences name of the screen's manager, built from the simple class name, such as
        // com.ixleto.nuevoluna.Audio515640.PlaylistManager.
        managerPrefs = "com.ixleto.nuevoluna." + type.getSimpleName() + ".PlaylistManager";
    }

    /** The status the manager keeps in its preferences. */
    private String managerStatus() {
        return host.app.getSharedPreferences(managerPrefs, 0).getString("STATUS", null);
    }

    @Test
    public void refreshSpinsWhileExpandingAndNextStartLoadsSavedFile() {
        // The first start expands and saves, which leaves the playlist file in app storage.
        host.await(() -> "SAVED".equals(managerStatus()));
        assertTrue(host.app.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());
        MenuItem refresh = shadowOf(host.screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(host.screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> !refresh.isActionViewExpanded());
        host.await(() -> "SAVED".equals(managerStatus()));

        // A new host for the same screen must start only LOAD and show the two saved rows in
        // order.
        ScreenHost<T> next = new ScreenHost<T>(type);
        next.await(() -> next.rows().size() == 2);
        String actions = managerPrefs + ".action.";
        assertTrue(next.servicesStarted.contains(actions + "LOAD"));
        assertFalse(next.servicesStarted.contains(actions + "EXPAND"));
        assertEquals(Arrays.asList("Low tone", "High tone"), next.rows());
    }
}
