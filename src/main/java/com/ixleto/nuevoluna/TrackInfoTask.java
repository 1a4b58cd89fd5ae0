package com.ixleto.nuevoluna;

import android.os.AsyncTask;

/**
 * A background lookup of track info. Results are delivered on the main thread, and never after
 * cancel(true).
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
