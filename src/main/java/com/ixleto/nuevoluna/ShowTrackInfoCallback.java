/*
 * Handles fetched track info for one AudioItem: it closes dialog 3 and hides progress, then copies
 * the item's title and description and the info's artist, album and year into the owner. A null
 * trackInfo leaves those three fields empty. Finally it refreshes the views, marks info as shown,
 * updates the buttons and opens dialog 2.
 */
package com.ixleto.nuevoluna;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    final Audio515642 owner;
    final AudioItem item;

    ShowTrackInfoCallback(Audio515642 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = this.item.title;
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
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoButtons();
        owner.showDialog(2);
    }
}
