package com.ixleto.nuevoluna;

/**
 * Ties one metadata fetch to the AudioItem it was started for, so the result is shown for that
 * item.
 */
final class Audio515642DownloadListener implements MetadataTask.DownloadListener {
    final Audio515642 owner;
    final AudioItem item;

    Audio515642DownloadListener(Audio515642 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(StreamInfo info) {
        owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onDownloadError(String url, int errorCode) {
        // Only a bad URL or a page that is not a status page keeps the url for later; every other
        // code is ignored.
        switch (errorCode) {
            case MetadataTask.ERROR_BAD_URL:
            case MetadataTask.ERROR_NOT_STATUS_PAGE:
                // Overwrites any earlier url; only the latest failing one is kept.
                owner.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
