/*
 * Relays a MetadataTask download outcome for one track to its Audio515640 activity: a result goes
 * to showTrackInfo with that track, and some failures store the url.
 */
package com.ixleto.nuevoluna;

final class Audio515640DownloadListener implements MetadataTask.DownloadListener
{
    Audio515640DownloadListener(final Audio515640 outer_, final AudioItem track_)
    { outer = outer_; track = track_; }
    final Audio515640 outer;
    final AudioItem track;

    @Override
    public final void onDownloadComplete(StreamInfo results)
    { outer.showTrackInfo(track, results);  }

    @Override
    public final void onDownloadError(String url, int errorType)
    {
        // Only these two error types keep the url.
        switch (errorType)
        {
            case MetadataTask.ERROR_BAD_URL:
            case MetadataTask.ERROR_NOT_STATUS_PAGE:
                // Other error types leave lastBadHtml at its earlier value.
                outer.lastBadHtml = url;
        }
    }
}
