package com.ixleto.nuevoluna;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports with a long toast that track info could not be read.
 */
final class Audio515639TrackInfoErrorRunnable implements Runnable
{
    Audio515639TrackInfoErrorRunnable(final Audio515639 outer_)
    { outer = outer_; }
    final Audio515639 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(Audio515639.GETTING_TRACK_INFO_DIALOG);
        // The outer activity serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                                     Toast.LENGTH_LONG).show();
    }
}
