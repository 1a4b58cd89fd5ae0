package com.ixleto.nuevoluna;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio515636$19 implements Runnable
{

    final Audio515636 this$0;

    Audio515636$19(Audio515636 audio515636)
    {
        this$0 = audio515636;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
