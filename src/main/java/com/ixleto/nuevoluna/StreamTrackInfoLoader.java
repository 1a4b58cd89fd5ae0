package com.ixleto.nuevoluna;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of an audio file at an http(s) URL or a local path. */
class StreamTrackInfoLoader extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	StreamTrackInfoLoader(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
				// http(s) sources use the header-map overload. A plain string is taken as a local
				// path.
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return tags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}

	/** The artist, album and year tags, or null when the file has none of them. */
	static TrackInfo tags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Null only when all three tags are missing, so the callback can tell that no tags were
		// found.
		return info.artist == null && info.album == null && info.year == null ? null : info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// Newer SDKs declare an IOException on release(). Either kind of failure is ignored,
			// because the retriever is no longer used.
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// already released
		}
	}
}
