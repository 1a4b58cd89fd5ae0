/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, as a Runnable
 * postable elsewhere.
 */
package com.ixleto.nuevoluna;

import android.widget.Toast;

final class Audio515642TrackInfoErrorRunnable implements Runnable {
    final Audio515642 owner;

    Audio515642TrackInfoErrorRunnable(Audio515642 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
