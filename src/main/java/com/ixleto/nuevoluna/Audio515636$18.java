package com.ixleto.nuevoluna;

/**
 * Shows the track info dialog with only the item's own title and description, for when no lookup
 * data is used.
 */
final class Audio515636$18 implements Runnable
{

    final Audio515636 this$0;
    final AudioItem val$item;

    Audio515636$18(Audio515636 audio515636, AudioItem audioitem)
    {
        this$0 = audio515636;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        this$0.updateTrackInfoButtons();
        // Every lookup field is reset to empty so values from an earlier track are not shown.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
