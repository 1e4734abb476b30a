/*
 * Holds the Audio218828 and the AudioItem of one metadata request, so each callback acts on the
 * item that request was made for. Neither callback touches a dialog: success only calls
 * showTrackInfo, and failure can only change lastBadHtml.
 */
package com.mivorio.dev677517.app697167;

/**
 * Passes resolved metadata back to the outer activity together with the item it was requested for.
 */
final class Audio218828_StreamInfoListener implements DownloadListener {

    final Audio218828 outer;
    final AudioItem item;

    Audio218828_StreamInfoListener(Audio218828 parent, AudioItem audioItem) {

        this.outer = parent;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata metadata) {

        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {

        // Only error codes -3 and -1 keep the url in lastBadHtml. Other errors leave it
        // unchanged.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.outer.lastBadHtml = url;
        }
    }
}
