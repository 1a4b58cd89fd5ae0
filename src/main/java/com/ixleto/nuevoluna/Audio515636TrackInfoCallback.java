package com.ixleto.nuevoluna;

/**
 * Fills the track info fields from a lookup result and shows the track info dialog, closing the progress dialog first.
 */
final class Audio515636TrackInfoCallback implements TrackInfoCallback
{

    final Audio515636 activity;
    final AudioItem item;

    Audio515636TrackInfoCallback(Audio515636 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // removeDialog drops the progress dialog, so the next showDialog for it builds a new one.
        activity.removeDialog(Audio515636.DIALOG_GETTING_TRACK_INFO);
        activity.hideTrackInfoProgress();
        // The title always comes from the item, whatever the lookup returned.
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year instead of stale
        // values.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast info is always cleared here; the description comes from the item, not the
        // lookup.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        // Set before updateTrackInfoButtons and showDialog so that code sees the dialog as showing.
        activity.showingTrackInfo = true;
        activity.updateTrackInfoButtons();
        activity.showDialog(Audio515636.DIALOG_TRACK_INFO);
    }
}
