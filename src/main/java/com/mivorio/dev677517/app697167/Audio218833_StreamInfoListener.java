/*
 * Each instance is bound to one Audio218833 and one AudioItem. onTrackLoaded passes the result
 * together with that item to showTrackInfo, and onError can only ever write lastBadHtml.
 */
package com.mivorio.dev677517.app697167;

// Receives the result of loading a track
final class Audio218833_StreamInfoListener implements DownloadListener {

	final Audio218833 activity;

	final AudioItem item;

	Audio218833_StreamInfoListener(Audio218833 activity, AudioItem audioItem) {
		super();
		this.activity = activity;

		item = audioItem;
	}

	@Override
	public final void onTrackLoaded(TrackMetadata result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int error) {
		// Only errors -3 and -1 record lastBadHtml. Other errors leave the previous value
		// unchanged.
		if (error == -3 || error == -1) {
			// Remember the url for these errors
			activity.lastBadHtml = url;
		}		
	}
}
