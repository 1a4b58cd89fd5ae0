/*
 * On an Audio515640, removes dialog 3 and shows a long toast saying track info could not be read.
 */
package com.ixleto.nuevoluna;

import android.widget.Toast;

final class Audio515640TrackInfoErrorRunnable implements Runnable
{
    Audio515640TrackInfoErrorRunnable(final Audio515640 outer_)
    { outer = outer_; }
    final Audio515640 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                                     Toast.LENGTH_LONG).show();
    }
}
