package com.ixleto.nuevoluna;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio515641 audio;

	TrackInfoErrorRunnable(Audio515641 audio) {
		super();
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio515641.DIALOG_GETTING_TRACK_INFO);
		// audio is used as the Context for the toast after the progress dialog is removed.
		android.widget.Toast.makeText(audio, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
