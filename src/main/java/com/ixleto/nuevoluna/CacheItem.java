package com.ixleto.nuevoluna;

/** One tracked entry of the audio cache. */
public class CacheItem {

	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public CacheState state = CacheState.NONE;
	/** The file is in the cache. */
	public boolean downloaded;
	/** Path of the cached file; "" when none was chosen. */
	public String fileName = "";
	/** Saved resume position in ms. */
	public int progress;

	/** A placeholder for an untracked key. */
	public static CacheItem empty() {
		// Each call returns a new instance, so changes made to it are not shared.
		return new CacheItem();
	}
}
