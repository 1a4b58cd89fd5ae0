package com.ixleto.nuevoluna;

/** Play times as shown under the seek bar. */
final class TimeFormatter {

	private TimeFormatter() {
	}

	/** "m:ss", e.g. 75000 ms gives "1:15"; negative times give "0:00". */
	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		// Minutes are not wrapped into hours, so 3725000 ms gives "62:05".
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}
}
