/*
 * Runs the expandable-screen checks and the shared screen checks on Audio515640 with its title and
 * key.
 */
package com.ixleto.nuevoluna;

public class Audio515640Test extends ExpandableScreenTest<Audio515640> {

    public Audio515640Test() {
        super(Audio515640.class, "Evening Tones", "Audio515640/playlist_954661_714959_515640");
    }
}
