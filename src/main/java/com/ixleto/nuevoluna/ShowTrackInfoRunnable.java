package com.ixleto.nuevoluna;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio515642 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio515642 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        // The buttons are updated before the fields are reset; onPrepareDialog fills the dialog
        // from the reset fields, so it opens with the title and description only.
        owner.updateTrackInfoButtons();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
