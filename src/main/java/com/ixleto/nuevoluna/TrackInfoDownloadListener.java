package com.ixleto.nuevoluna;

final class TrackInfoDownloadListener implements MetadataTask.DownloadListener {
	final Audio515641 audio;
	final AudioItem item;

	TrackInfoDownloadListener(Audio515641 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(StreamInfo result) {
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onDownloadError(String url, int responseCode) {
		// Only the negative codes -3 and -1 record the URL; HTTP error codes leave lastBadHtml
		// unchanged.
		if (responseCode == -3) {
			audio.lastBadHtml = url;
		}
		else if (responseCode == -1) {
			audio.lastBadHtml = url;
		}
	}
}
