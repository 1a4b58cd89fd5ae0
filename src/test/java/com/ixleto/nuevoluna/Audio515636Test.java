package com.ixleto.nuevoluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio515636Test {

    @Test
    public void startsAndListsTracks() {
        ScreenHost<Audio515636> host = new ScreenHost<Audio515636>(Audio515636.class);
        assertEquals("Sunrise Tones", host.screen.getTitle().toString());
        assertEquals(Arrays.asList("Low tone", "High tone"), host.rows());
    }

    @Test
    public void tapPlaysAndControlsFollow() {
        ScreenHost<Audio515636> host = new ScreenHost<Audio515636>(Audio515636.class);
        host.row(1).performClick();
        host.settle();
        assertTrue(host.audioService.isPlaying());
        assertEquals("High tone", host.text(R.id.track_title));
        assertEquals("0:01", host.text(R.id.time_total));
    }
}
