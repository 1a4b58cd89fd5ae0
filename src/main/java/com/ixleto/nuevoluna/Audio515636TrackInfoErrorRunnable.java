package com.ixleto.nuevoluna;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast when track info cannot be fetched.
 */
final class Audio515636TrackInfoErrorRunnable implements Runnable
{

    final Audio515636 activity;

    Audio515636TrackInfoErrorRunnable(Audio515636 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio515636.DIALOG_GETTING_TRACK_INFO);
        // Only the progress dialog goes away. The track info fields keep their earlier values.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
