/*
 * Implements DownloadListener for the Audio598349 activity. Neither callback touches dialogs
 * directly: the success path hands all display work to the activity's instance method, and the
 * error path only writes one field.
 */
package com.mivorio.dev677517.app697167;

/**
 * Bound to one activity and item. A successful load shows the track info for that item.
 */
final class Audio598349_StreamInfoListener implements DownloadListener {
	final Audio598349 activity;
	final AudioItem item;

	Audio598349_StreamInfoListener(Audio598349 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackMetadata trackInfo) {
		this.activity.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url; other codes are ignored.
		if ((code == -3) || (code == -1))
			this.activity.lastBadHtml = url;
	}
}
