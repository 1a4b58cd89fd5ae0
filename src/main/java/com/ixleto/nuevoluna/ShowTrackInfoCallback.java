package com.ixleto.nuevoluna;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    final Audio515642 owner;
    final AudioItem AI;

    ShowTrackInfoCallback(Audio515642 audio, AudioItem ai) {
        this.owner = audio;
        this.AI = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 and opens dialog 2 after the fields are set, so the dialog shows the
        // new values.
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = this.AI.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.AI.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoButtons();
        owner.showDialog(2);
    }
}
