/*
 * Shows the track info dialog with only the item's title and description. It closes the progress
 * dialog, clears the pending lookup, blanks the artist, album, year and stats fields, sets
 * showingTrackInfo and then shows the dialog.
 */
package com.ixleto.nuevoluna;

final class Audio515636TrackInfoRunnable implements Runnable
{

    final Audio515636 activity;
    final AudioItem item;

    Audio515636TrackInfoRunnable(Audio515636 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio515636.DIALOG_GETTING_TRACK_INFO);
        activity.hideTrackInfoProgress();
        activity.updateTrackInfoButtons();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio515636.DIALOG_TRACK_INFO);
    }
}
