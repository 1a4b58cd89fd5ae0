/*
 * Starts one screen through ScreenHost, named by the "screen" system property with Audio515636 as
 * default, and waits for at least one row. It prints the title, each track row and the playback
 * controls' texts. It then draws the window's decor view into a 480 by 800 bitmap and writes it as
 * a PNG under target/. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.ixleto.nuevoluna;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts a screen as the launcher does, with Robolectric as the app's host, prints what it shows
 * and saves a picture of it: mvn -q test -Dtest=StartScreen -Dscreen=Audio515636
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio515636");
        // The name must be a class in this package that extends Activity; asSubclass throws a
        // ClassCastException otherwise.
        ScreenHost<? extends Activity> host = new ScreenHost<>(Class.forName("com.ixleto.nuevoluna." + name).asSubclass(Activity.class));
        host.await(() -> !host.rows().isEmpty());
        System.out.println("Screen: " + host.screen.getTitle());
        for (String row : host.rows()) {
            System.out.println("  track: " + row);
        }
        System.out.println("Controls: " + host.text(R.id.track_title) + " " + host.text(R.id.time_current) + " / " + host.text(R.id.time_total));

        View root = host.screen.getWindow().getDecorView();
        // Uses the same 480 by 800 size as ScreenHost.list, so the picture shows the rows that
        // were printed.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        String file = "target/" + name + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }
}
