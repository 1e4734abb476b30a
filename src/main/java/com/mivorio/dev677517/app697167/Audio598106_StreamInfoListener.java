/*
 * Receives the outcome of Audio598106's stream-status lookup. Metadata goes to showTrackInfoDialog
 * with the item captured at construction, and a failure may record the failing url in lastBadHtml.
 */
package com.mivorio.dev677517.app697167;

final class Audio598106_StreamInfoListener implements DownloadListener {
	final Audio598106 owner;
	final AudioItem item;

	Audio598106_StreamInfoListener(Audio598106 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackMetadata metadata) {
		owner.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the url in lastBadHtml. Other errors leave it
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = url;
        }
	}

}
