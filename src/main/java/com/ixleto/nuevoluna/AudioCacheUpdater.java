/*
 * Marks one downloaded key in an audio cache index and writes the index back on the IntentService
 * worker thread, then reports by local broadcast. It uses the cache registered with
 * AudioCacheService under the file name if there is one, else reads the file, else starts an empty
 * index when the file doesn't exist. The reply's action is BROADCAST plus SAVED or ERROR; a SAVED
 * reply also passes on the path and the autoplay flag and intent from the request.
 */
package com.ixleto.nuevoluna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index file that is not the active one: KEY is marked
 * downloaded at PATH in AUDIO_CACHE_FILENAME.
 */
public class AudioCacheUpdater extends IntentService {

	static final String ACTION_SET_DOWNLOADED = "com.ixleto.nuevoluna.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String BROADCAST = "com.ixleto.nuevoluna.AudioCacheUpdater.broadcast.";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixleto.nuevoluna.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_KEY = "com.ixleto.nuevoluna.extra.KEY";
	static final String EXTRA_PATH = "com.ixleto.nuevoluna.extra.PATH";
	static final String EXTRA_AUTOPLAY = "com.ixleto.nuevoluna.extra.AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT = "com.ixleto.nuevoluna.extra.AUTOPLAY_INTENT";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reuses AudioCacheSaver's notification, since a service started in the foreground must
		// show one at once.
		AudioCacheSaver.showForegroundNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		// The key goes on every reply, SAVED or ERROR; the action is set only once the outcome is
		// known.
		Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_KEY, key);
		try {
			File file = getFileStreamPath(fileName);
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) {
				try {
					cache = AudioCacheMap.readFrom(file);
				} catch (FileNotFoundException e) {
					// A missing file means no index yet, so a fresh one is started; any other read
					// failure falls to the outer catch and gives ERROR.
					cache = new AudioCacheMap(null);
				}
			}
			cache.setFilePath(key, path);
			cache.setCached(key, true);
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			cache.writeTo(file);
			reply.setAction(BROADCAST + "SAVED").putExtra(EXTRA_PATH, path)
					.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
					.putExtra(EXTRA_AUTOPLAY_INTENT, (android.os.Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		} catch (IOException e) {
			e.printStackTrace();
			reply.setAction(BROADCAST + "ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
