/*
 * Loads a saved cache index on a worker thread, hands the parsed map to
 * AudioCacheService.putCache, and reports the outcome by local broadcast, echoing the file name
 * and merge flag.
 */
package com.ixleto.nuevoluna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the cache index file FILENAME and registers it with AudioCacheService.putCache. */
public class AudioCacheLoader extends IntentService {

	static final String BROADCAST = "com.ixleto.nuevoluna.AudioCacheLoader.broadcast.";
	static final String EXTRA_FILENAME = "com.ixleto.nuevoluna.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.ixleto.nuevoluna.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			// A missing file raises FileNotFoundException, an IOException subclass, so its catch
			// must come first to be reported apart from read or parse errors.
			AudioCacheService.putCache(fileName, AudioCacheMap.readFrom(getFileStreamPath(fileName)));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The action is BROADCAST plus LOADED, FILE_NOT_FOUND or ERROR; the merge flag, default
		// false, is only passed through.
		Intent reply = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, fileName)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
