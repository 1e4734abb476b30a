/*
 * Gives the Audio598349 activity a track-info dialog for one AudioItem without any lookup result.
 * The static clearTrackInfo and resetTrackInfoFlags helpers run first, then the six fields are
 * written and populateTrackInfo refreshes the views, and only then does dialog 2 replace dialog 3.
 */
package com.mivorio.dev677517.app697167;

/**
 * Shows dialog 2 with only the item's own title and description, with every other field blank.
 */
final class Audio598349_ShowTrackInfoRunnable implements Runnable {
	final Audio598349 activity;
	final AudioItem item;

	Audio598349_ShowTrackInfoRunnable(Audio598349 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio598349.clearTrackInfo(this.activity);
		// Here the flags are reset before the fields are filled.
		Audio598349.resetTrackInfoFlags(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio598349.populateTrackInfo(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
