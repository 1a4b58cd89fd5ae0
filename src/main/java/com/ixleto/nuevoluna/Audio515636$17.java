package com.ixleto.nuevoluna;

/**
 * Fills the track info fields from a lookup result and shows dialog 2, closing dialog 3 first.
 */
final class Audio515636$17 implements TrackInfoListener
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
        Audio515636.access$5300(this$0);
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
        Audio515636.access$5100(this$0);
        // Set before access$5500 and showDialog so that code sees the dialog as showing.
        this$0.showingTrackInfo = true;
        Audio515636.access$5500(this$0);
        this$0.showDialog(2);
    }
}
