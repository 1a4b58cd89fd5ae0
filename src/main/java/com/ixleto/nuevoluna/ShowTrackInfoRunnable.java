package com.ixleto.nuevoluna;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio515642 owner;
    final AudioItem AI;

    ShowTrackInfoRunnable(Audio515642 audio, AudioItem ai) {
        this.owner = audio;
        this.AI = ai;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        // The buttons are updated before the fields are reset; onPrepareDialog fills the dialog
        // from the reset fields, so it opens with the title and description only.
        owner.updateTrackInfoButtons();
        owner.trackInfoTitle = this.AI.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.AI.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
