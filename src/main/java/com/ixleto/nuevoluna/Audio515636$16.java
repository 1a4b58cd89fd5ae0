package com.ixleto.nuevoluna;

/**
 * Download callback for one track; the result goes back to the activity together with the item it
 * was started for.
 */
final class Audio515636$16 implements MetadataTask.DownloadListener
{

    final Audio515636 this$0;
    final AudioItem val$item;

    Audio515636$16(Audio515636 audio515636, AudioItem audioitem)
    {
        this$0 = audio515636;
        val$item = audioitem;
    }

    @Override
    public final void onDownloadComplete(StreamInfo result)
    {
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Only statuses -3 and -1 keep the returned text as the last bad HTML; other statuses are
        // ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
