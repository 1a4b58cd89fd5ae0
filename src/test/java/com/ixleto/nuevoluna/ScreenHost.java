/*
 * Hosts one Activity under Robolectric for tests. The constructor creates an AudioService,
 * registers its binder for that component, sets up the activity and records the host in a static
 * list that closeAll tears down. settle pumps the main looper and passes on the services and
 * activities the screen starts, until five passes in a row find nothing. await repeats settle
 * until a condition holds or ten seconds pass. The list helpers lay the recycler out at a fixed
 * 480 by 800 size before reading its rows.
 */
package com.ixleto.nuevoluna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the system's part for a screen under Robolectric: it binds the screen to a running
 * AudioService, starts the services the screen asks for, and lets the main looper and worker
 * threads settle.
 */
class ScreenHost<T extends Activity> {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final ActivityController<T> controller;
    final T screen;
    final List<Intent> activitiesStarted = new ArrayList<Intent>();
    final List<String> servicesStarted = new ArrayList<String>();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /** The hosts started since the last closeAll. */
    private static final List<ScreenHost<?>> open = new ArrayList<ScreenHost<?>>();

    ScreenHost(Class<T> type) {
        // Every MediaPlayer source reports a 1500 ms duration with no preparation delay, which the
        // screen's total-time view shows as "0:01".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Registering the service here makes start hand intents for AudioService to this same
        // instance instead of building a second one.
        services.put(AudioService.class, audioService);
        // Done before the activity is built, so a bind the screen makes during setup receives this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        // The list is static, so closeAll can destroy hosts made anywhere in a test, including
        // extra ones.
        open.add(this);
        // Runs the services and intents that the screen's setup queued.
        settle();
    }

    /** Pauses, stops and destroys every screen started, so none answers a later test's broadcasts. */
    static void closeAll() {
        for (ScreenHost<?> host : open) {
            host.controller.pause().stop().destroy();
        }
        open.clear();
    }

    /** Runs what is pending until nothing more happens. */
    void settle() {
        // quiet counts passes in a row that did no work and drops back to 0 whenever a service or
        // activity intent appears, so a call lasts at least five passes, about 100 ms of sleep.
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean worked = false;
            // Drains the whole started-service queue; the update clause sets worked after each
            // intent handled.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; worked = true) {
                start(intent);
            }
            for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; worked = true) {
                activitiesStarted.add(intent);
            }
            quiet = worked ? 0 : quiet + 1;
            try {
                // The pause gives worker threads time to post their results to the main looper
                // before the next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps looping instead of aborting the settle.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Settles until the condition holds, for work that ends on a worker thread. */
    void await(java.util.function.BooleanSupplier done) {
        // The deadline is checked only before each settle, so a failing wait can run one settle
        // past ten seconds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); settle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    private void start(Intent intent) {
        try {
            // The intent must name its component explicitly, since the class to run is taken from
            // it.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // One instance per service class, created on first start and reused for later intents.
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type).create().get();
                services.put(type, service);
            }
            servicesStarted.add(intent.getAction());
            // Every start is delivered with flags 0 and start id 1.
            service.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the recycler has no child views, so rows would read as
        // empty.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    List<String> rows() {
        List<String> rows = new ArrayList<String>();
        RecyclerView list = list();
        // Only children laid out within the 800 px height are read, in on-screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    View row(int position) {
        // Returns null if the position is not laid out within the fixed size.
        return list().getLayoutManager().findViewByPosition(position);
    }
}
