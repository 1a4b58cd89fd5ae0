package com.ixleto.nuevoluna;

/** Told of every status change of an item in an AudioCacheMap. */
public interface StatusListener {

	/**
	 * Called once for each change, so the same key can be reported many times.
	 */
	void onStatusChanged(String key, CacheItem.CacheState status);
}
