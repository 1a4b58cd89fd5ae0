package com.ixleto.nuevoluna;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a fixed period between start() and stop(). */
final class BlinkTimer {

	private static final long PERIOD_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// The next tick is scheduled after this one runs, so a slow tick delays the next.
			// stop() removes the pending post.
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		// A second start while running posts no second loop.
		if (!running) {
			running = true;
			handler.post(loop);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
