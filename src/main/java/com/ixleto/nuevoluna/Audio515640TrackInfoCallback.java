/*
 * Applies a TrackInfo lookup result for one track to an Audio515640 activity: dialog 3 is removed,
 * progress is hidden, the fields are filled, then dialog 2 is shown.
 */
package com.ixleto.nuevoluna;

final class Audio515640TrackInfoCallback implements TrackInfoCallback
{
    Audio515640TrackInfoCallback(final Audio515640 outer_, final AudioItem track_)
    { outer = outer_; track = track_; }
    final Audio515640 outer;
    final AudioItem track;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.hideTrackInfoProgress();
        outer.trackInfoTitle = track.title;
        // For a null info, artist, album and year become empty strings, so an earlier track's
        // values don't carry over.
        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoButtons();
        outer.showDialog(2);
    }

}
