package com.ixleto.nuevoluna;

final class Audio515642DownloadListener implements MetadataTask.DownloadListener {
    final Audio515642 owner;
    final AudioItem AI;

    Audio515642DownloadListener(Audio515642 audio, AudioItem ai) {
        this.owner = audio;
        this.AI = ai;
    }

    @Override
    public final void onDownloadComplete(StreamInfo info) {
        owner.showTrackInfo(this.AI, info);
    }

    @Override
    public final void onDownloadError(String badHtml, int errorCode) {
        // Only error codes -3 and -1 keep the HTML for later; every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = badHtml;
                return;
            default:
                return;
        }
    }
}
