/*
 * Runs HTTP downloads, each on its own thread, keyed by source URI, so a second request for a URI
 * already running is ignored. A download replies by local broadcasts: DOWNLOADING, PROGRESS at
 * most every 250 ms, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's cache file
 * name and URI. Cancelling is cooperative: the CANCEL action marks the URI and the copy loop
 * checks the mark between reads, deleting the partial file. The service stops itself once its set
 * of running URIs is empty.
 */
package com.ixleto.nuevoluna;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one worker thread a download, and reports by local
 * broadcasts. The CANCEL action stops the download of FROM_URI.
 */
public class FileDownloader extends Service {

	static final String ACTION_CANCEL = "com.ixleto.nuevoluna.FileDownloader.action.CANCEL";
	static final String BROADCAST = "com.ixleto.nuevoluna.FileDownloader.broadcast.";
	static final String EXTRA = "com.ixleto.nuevoluna.extra.";

	private static final long PROGRESS_PERIOD_MS = 250L;

	/**
	 * URIs with a live worker thread; concurrent sets because the workers and the main thread both
	 * touch them.
	 */
	private final Set<String> running = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * Cancel marks, set only for running URIs and consumed by the copy loop.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// A CANCEL for a URI that isn't downloading is dropped, so it can't cancel a later
			// request.
			if (running.contains(uri)) {
				cancelled.add(uri);
			}
		} else if (running.add(uri)) {
			// Clears a mark left over when a download ended before its loop saw the cancel.
			cancelled.remove(uri);
			new Thread(new Runnable() {
				@Override
				public void run() {
					download(intent, uri);
					running.remove(uri);
					if (running.isEmpty()) {
						// stopSelf(startId) stops only if no later start request came in; a later
						// request keeps the service alive until its own thread ends.
						stopSelf(startId);
					}
				}
			}, "FileDownloader").start();
		}
		return START_NOT_STICKY;
	}

	private void download(Intent request, String uri) {
		String path = request.getStringExtra(EXTRA + "TO_PATH");
		File file = new File(path);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Anything but 200 is an error, and nothing is written to the file.
			if (code != HttpURLConnection.HTTP_OK) {
				send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "HTTP " + code + " " + connection.getResponseMessage()));
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null) {
				for (String mime : refused) {
					// Prefix match on the lowercased Content-Type, so text/html; charset=utf-8 is
					// refused by an entry text/html; entries must be lowercase to match.
					if (type.toLowerCase().startsWith(mime)) {
						send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Unacceptable content type " + type));
						return;
					}
				}
			}
			send(reply(request, "DOWNLOADING").putExtra(EXTRA + "TO_PATH", path));
			// -1 when the server sends no length; PROGRESS passes it on as is.
			long total = connection.getContentLength();
			long read = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[16384];
				// read returns -1 at end of stream; the loop also stops on 0.
				for (int n; (n = in.read(buffer)) > 0; ) {
					// remove consumes the mark, so one cancel ends this download only.
					if (cancelled.remove(uri)) {
						out.close();
						file.delete();
						send(reply(request, "CANCELLED"));
						return;
					}
					out.write(buffer, 0, n);
					read += n;
					long now = System.currentTimeMillis();
					// With lastProgress starting at 0 the first chunk always reports, then at most
					// one PROGRESS goes out per 250 ms.
					if (now - lastProgress >= PROGRESS_PERIOD_MS) {
						lastProgress = now;
						send(reply(request, "PROGRESS").putExtra(EXTRA + "TO_PATH", path)
								.putExtra(EXTRA + "PROGRESS_BYTES", read).putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			} finally {
				in.close();
				out.close();
			}
			send(reply(request, "DOWNLOADED").putExtra(EXTRA + "TO_PATH", path)
					.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
					.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
		} catch (IOException e) {
			// On a read or write failure the partial file is removed before ERROR is sent.
			file.delete();
			send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Every reply carries the request's AUDIO_CACHE_FILENAME and FROM_URI. */
	private static Intent reply(Intent request, String what) {
		return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"))
				.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
	}

	private void send(Intent reply) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
