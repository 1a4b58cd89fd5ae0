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
	public final void onDownloadError(String url, int errorCode) {
		// Only a bad URL and a page that is not a status page record the URL; HTTP error codes
		// leave lastBadHtml unchanged.
		if (errorCode == MetadataTask.ERROR_BAD_URL) {
			audio.lastBadHtml = url;
		}
		else if (errorCode == MetadataTask.ERROR_NOT_STATUS_PAGE) {
			audio.lastBadHtml = url;
		}
	}
}
