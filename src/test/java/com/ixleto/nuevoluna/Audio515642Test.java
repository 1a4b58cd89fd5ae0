/*
 * Runs the expandable-screen checks and the shared screen checks on Audio515642 with its title and
 * key.
 */
package com.ixleto.nuevoluna;

public class Audio515642Test extends ExpandableScreenTest<Audio515642> {

    public Audio515642Test() {
        super(Audio515642.class, "Dawn Tones", "Audio515642/playlist_954661_714959_515642");
    }
}
