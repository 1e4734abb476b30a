package com.mivorio.dev677517.app697167;

// Receives the result of loading a track
final class Audio218833$16 implements DownloadListener {

	final Audio218833 this$0;

	final AudioItem val$a;

	Audio218833$16(Audio218833 this$0, AudioItem audioitem) {
		super();
		this.this$0 = this$0;

		val$a = audioitem;
	}

	@Override
	public final void onTrackLoaded(TrackMetadata result) {
		this$0.showTrackInfo(val$a, result);
	}
	
	@Override
	public final void onError(String lastHtml, int error) {
		// Only errors -3 and -1 record lastBadHtml. Other errors leave the previous value
		// unchanged.
		if (error == -3 || error == -1) {
			// Remember the last HTML for these errors
			this$0.lastBadHtml = lastHtml;
		}		
	}
}
