/*
 * Hands a TrackInfo lookup result for one track back to an Audio515639 activity. The progress
 * dialog and indicator are cleared before the fields are set and the dialog opens.
 */
package com.ixleto.nuevoluna;

/**
 * Fills the track info fields of the owning activity once track info arrives, then shows the track info dialog.
 */
final class Audio515639TrackInfoCallback implements TrackInfoCallback
{
    Audio515639TrackInfoCallback(final Audio515639 outer_, final AudioItem track_)
    { outer = outer_; track = track_; }
    final Audio515639 outer;
    final AudioItem track;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(Audio515639.GETTING_TRACK_INFO_DIALOG);
        outer.hideTrackInfoProgress();
        outer.trackInfoTitle = track.title;
        // A null info still opens the dialog, with artist, album and year blanked so an earlier
        // track's values don't remain.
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
        // Shoutcast is cleared either way; title and description always come from the track.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoButtons();
        outer.showDialog(Audio515639.TRACK_INFO_DIALOG);
    }

}
