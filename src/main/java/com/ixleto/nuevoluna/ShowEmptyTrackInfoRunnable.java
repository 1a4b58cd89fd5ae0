/*
 * On the UI side, shows the track-info dialog for an item that has no downloaded metadata. Only
 * the item's title and description are filled in, and the other fields are cleared.
 */
package com.ixleto.nuevoluna;

final class ShowEmptyTrackInfoRunnable implements Runnable {
	final Audio515641 audio;
	final AudioItem item;

	ShowEmptyTrackInfoRunnable(Audio515641 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio515641.DIALOG_GETTING_TRACK_INFO);
		audio.hideTrackInfoProgress();
		audio.updateTrackInfoButtons();
		audio.trackInfoTitle = item.title;
		// Cleared so that values from an earlier track are not shown.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.refreshTrackInfoViews();
		
		audio.showingTrackInfo = true;
		audio.showDialog(Audio515641.DIALOG_TRACK_INFO);		
	}
}
