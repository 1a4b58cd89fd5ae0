package com.ixleto.nuevoluna;

/**
 * Fills the track info fields from a lookup result and shows dialog 2, closing dialog 3 first.
 */
final class Audio515636$17 implements TrackInfoCallback
{

    final Audio515636 this$0;
    final AudioItem val$item;

    Audio515636$17(Audio515636 audio515636, AudioItem audioitem)
    {
        this$0 = audio515636;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with empty artist, album and year instead of stale
        // values.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Shoutcast info is always cleared here; the description comes from the item, not the
        // lookup.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        // Set before access$5500 and showDialog so that code sees the dialog as showing.
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoButtons();
        this$0.showDialog(2);
    }
}
