package com.ixleto.nuevoluna;

/** Receives the tags of a file on the main thread; null when none were found. */
interface TrackInfoCallback {
	/**
	 * StreamTrackInfoLoader also passes null when the file cannot be read at all.
	 */
	void onTrackInfo(TrackInfo info);
}
