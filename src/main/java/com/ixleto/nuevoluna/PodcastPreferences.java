package com.ixleto.nuevoluna;

import android.content.Context;

/** The user's player settings. */
public class PodcastPreferences {

	/** Streaming through the AudioService is the only player there is. */
	static PlayerType getPlayerType(Context context) {
		// The context is not used, and the result is always STREAM.
		return PlayerType.STREAM;
	}
}
