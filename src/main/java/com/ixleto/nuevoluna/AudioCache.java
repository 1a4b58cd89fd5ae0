package com.ixleto.nuevoluna;

import android.app.PendingIntent;

/** The audio cache as its bound clients see it: AudioCacheService implements it. */
public interface AudioCache {

	/**
	 * Takes a cache file name, unlike the other methods, which all take a key.
	 */
	void setCurrentFile(String cacheFileName);

	void setProgress(String key, int progress);

	void setStatus(String key, CacheItem.CacheState status);

	boolean download(String key);

	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent whenDone);

	void cancelDownload(String key);

	boolean deleteCachedFile(String key);
}
