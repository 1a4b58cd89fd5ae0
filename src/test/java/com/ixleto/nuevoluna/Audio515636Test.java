/*
 * Runs the shared ScreenTest checks on the Audio515636 screen with its title and playlist key.
 */
package com.ixleto.nuevoluna;

public class Audio515636Test extends ScreenTest<Audio515636> {

    public Audio515636Test() {
        super(Audio515636.class, "Sunrise Tones", "Audio515636/playlist_954661_714959_515636");
    }
}
