/*
 * Runs the expandable-screen checks and the shared screen checks on Audio515641 with its title and
 * key.
 */
package com.ixleto.nuevoluna;

public class Audio515641Test extends ExpandableScreenTest<Audio515641> {

    public Audio515641Test() {
        super(Audio515641.class, "Night Tones", "Audio515641/playlist_954661_714959_515641");
    }
}
