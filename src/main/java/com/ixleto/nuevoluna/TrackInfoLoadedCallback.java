/*
 * Called with the looked-up track info. It dismisses the progress indicator, fills the track-info
 * fields from the item and the info, refreshes the views and shows the info dialog.
 */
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
		// The progress dialog is dismissed and the task released before the info dialog is shown.
		audio.removeDialog(Audio515641.DIALOG_GETTING_TRACK_INFO);

		audio.hideTrackInfoProgress();

		audio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left empty.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.refreshTrackInfoViews();

		audio.showingTrackInfo = true;
		audio.updateTrackInfoButtons();
		audio.showDialog(Audio515641.DIALOG_TRACK_INFO);
	}
}
