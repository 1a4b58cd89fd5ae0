package com.ixleto.nuevoluna;

import android.content.res.Resources;

/** The audio cache switches, read from the app's resources (R.bool). */
final class CacheSettings {

	private CacheSettings() {
	}

	/** Whether audio files may be cached at all. */
	static boolean isEnabled() {
		return appResources().getBoolean(R.bool.audio_cache_enabled);
	}

	/** Whether queued items may be downloaded without the user asking again. */
	static boolean isAutoDownloadEnabled() {
		return appResources().getBoolean(R.bool.audio_cache_auto_download);
	}

	/** The callers hold no Context, so the running application's resources are looked up. */
	private static Resources appResources() {
		try {
			// The application is looked up again on every call, and nothing is cached.
			return ((android.app.Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null)).getResources();
		} catch (ReflectiveOperationException e) {
			// A reflection failure becomes unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}
}
