/*
 * Saves an in-memory audio cache index, looked up by file name through AudioCacheService.getCache,
 * to the file of that name in the app's files dir, on the IntentService worker thread. Each
 * request ends with a local broadcast whose action is BROADCAST plus SAVED or ERROR and which
 * carries the file name back, so listeners can tell requests apart.
 */
package com.ixleto.nuevoluna;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the cache index registered under FILENAME to that file in the app's files dir. */
public class AudioCacheSaver extends IntentService {

	static final String BROADCAST = "com.ixleto.nuevoluna.AudioCacheSaver.broadcast.";
	static final String EXTRA_FILENAME = "com.ixleto.nuevoluna.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before super queues the intent, so the notification is up at once even while
		// earlier requests are still waiting.
		showForegroundNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}

	/** A service started with startForegroundService must show a notification at once. */
	static void showForegroundNotification(Service service) {
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(service.getString(R.string.app_name)).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		// Stays ERROR when no cache is registered under the name or the write throws, so a reply
		// is sent in every case.
		String result = "ERROR";
		if (cache != null) {
			try {
				cache.writeTo(getFileStreamPath(fileName));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent reply = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
