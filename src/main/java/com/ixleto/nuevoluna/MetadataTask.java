package com.ixleto.nuevoluna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the station stats of a live stream from the status page beside it (/7.html on the
 * stream's host and port).
 */
class MetadataTask extends TrackInfoTask<String, StreamInfo> {

	interface DownloadListener {
		void onDownloadComplete(StreamInfo result);

		/** -1: the page is not a status page; -2: it could not be read; -3: no status page URL; >0: HTTP status. */
		void onDownloadError(String url, int errorCode);
	}

	static final int ERROR_NOT_STATUS_PAGE = -1;
	static final int ERROR_READ = -2;
	static final int ERROR_BAD_URL = -3;

	private final DownloadListener listener;
	private String url;
	private int errorCode;

	MetadataTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			// Only the protocol, host and port of the stream are kept, and its path and query are
			// dropped. getPort() is -1 when the URL names no port, and URL then uses the
			// protocol's default.
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// SHOUTcast answers only clients that do not look like a player.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				errorCode = code;
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reading stops at end of stream, on cancel, or once 64 KiB are held. The size is
			// checked before each write, so the last chunk can take it up to 4 KiB past that.
			for (int n; (n = in.read(buffer)) > 0 && bytes.size() < 65536 && !isCancelled(); ) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			StreamInfo info = StreamInfo.parse(bytes.toString("UTF-8"));
			// The body is read but is not in the seven-field form, so null goes to onPostExecute
			// with this code.
			if (info == null) {
				errorCode = ERROR_NOT_STATUS_PAGE;
			}
			return info;
		} catch (MalformedURLException | ClassCastException e) {
			errorCode = ERROR_BAD_URL;
		} catch (IOException e) {
			errorCode = ERROR_READ;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	/** A failed lookup is reported, then completes with StreamInfo.empty() so the caller can go on. */
	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) {
			listener.onDownloadError(url, errorCode);
			info = StreamInfo.empty();
		}
		listener.onDownloadComplete(info);
	}
}
