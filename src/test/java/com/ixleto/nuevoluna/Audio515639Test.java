/*
 * Runs the shared ScreenTest checks on the Audio515639 screen with its title and playlist key.
 */
package com.ixleto.nuevoluna;

public class Audio515639Test extends ScreenTest<Audio515639> {

    public Audio515639Test() {
        super(Audio515639.class, "Tide Tones", "Audio515639/playlist_954661_714959_515639");
    }
}
