package com.mivorio.dev677517.app697167;

/**
 * Bound to one activity and item. A successful load shows the track info for that item.
 */
final class Audio598349_StreamInfoListener implements DownloadListener {
	final Audio598349 activity;
	final AudioItem item;

	Audio598349_StreamInfoListener(Audio598349 paramAudio598349, AudioItem paramAudioItem) {
		this.activity = paramAudio598349;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackLoaded(TrackMetadata paramTrackInfo2) {
		this.activity.showTrackInfo(this.item, paramTrackInfo2);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 keep the returned string; other codes are ignored.
		if ((paramInt == -3) || (paramInt == -1))
			this.activity.lastBadHtml = paramString;
	}
}
