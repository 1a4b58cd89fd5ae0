/*
 * Reads a bundled asset's tags in doInBackground from the slice of the asset file that the
 * descriptor covers, then passes the result to the callback in onPostExecute. The result is null
 * when reading fails.
 */
package com.ixleto.nuevoluna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset; the descriptor is closed when done. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return StreamTrackInfoLoader.tags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			StreamTrackInfoLoader.release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// nothing more to release
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
