/*
 * Shows the track info dialog for one track without lookup data: progress is cleared and only the
 * track's title and description are filled in.
 */
package com.ixleto.nuevoluna;

final class Audio515639TrackInfoRunnable implements Runnable
{
    Audio515639TrackInfoRunnable(final Audio515639 outer_, final AudioItem track_)
    { outer = outer_; track = track_; }
    final Audio515639 outer;
    final AudioItem track;

    @Override
    public final void run()
    {
        outer.removeDialog(Audio515639.GETTING_TRACK_INFO_DIALOG);
        outer.hideTrackInfoProgress();
        outer.updateTrackInfoButtons();
        outer.trackInfoTitle = track.title;
        // The remaining fields are blanked so a previously shown track's values don't linger.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio515639.TRACK_INFO_DIALOG);
    }

}
