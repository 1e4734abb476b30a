/*
 * A download listener for one AudioItem. Loaded metadata goes to showTrackInfo, and error codes -3
 * and -1 record the failing URL in lastBadHtml.
 */
package com.mivorio.dev677517.app697167;

final class AudioItemCallback implements DownloadListener {
	final Audio218827 outer;
	final AudioItem item;
	
	AudioItemCallback(Audio218827 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackLoaded(TrackMetadata trackMetadata) {
		outer.showTrackInfo(item, trackMetadata);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Other codes leave lastBadHtml as it was.
		if ((errorCode == -3) || (errorCode == -1))
			outer.lastBadHtml = url;
	}
}
