package com.ixleto.nuevoluna;

/**
 * Download callback for one track; the result goes back to the activity together with the item it
 * was started for.
 */
final class Audio515636DownloadListener implements MetadataTask.DownloadListener
{

    final Audio515636 activity;
    final AudioItem item;

    Audio515636DownloadListener(Audio515636 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(StreamInfo result)
    {
        // The item stored at creation goes with the result, whatever track is selected by now.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String url, int errorCode)
    {
        // Only a bad URL or a page that is not a status page keeps the url as the last bad one;
        // other errors are ignored.
        if (errorCode == MetadataTask.ERROR_BAD_URL || errorCode == MetadataTask.ERROR_NOT_STATUS_PAGE)
        {
            activity.lastBadHtml = url;
        }
    }
}
