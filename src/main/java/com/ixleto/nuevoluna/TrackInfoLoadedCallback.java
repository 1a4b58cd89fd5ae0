package com.ixleto.nuevoluna;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio515641 audio;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio515641 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is dismissed and the downloader released before the info dialog 2 is shown.
		audio.removeDialog(3);

		audio.hideTrackInfoProgress();

		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			// A null info still opens the dialog, with empty fields in place of artist, album and
			// year.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.refreshTrackInfoViews();

		audio.showingTrackInfo = true;
		audio.updateTrackInfoButtons();
		audio.showDialog(2);
	}
}
