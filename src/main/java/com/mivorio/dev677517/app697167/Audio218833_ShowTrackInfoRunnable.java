/*
 * Runnable for Audio218833 that clears the running track-info task, calls postTrackInfo, fills the
 * fields from the AudioItem alone, resets the scroll offset and sets showingTrackInfo before
 * showing dialog 2. Its steps match Audio218833_TrackInfoCallback with a null result, apart from
 * where postTrackInfo is called.
 */
package com.mivorio.dev677517.app697167;

// Shows the track info dialog without looked-up track info
final class Audio218833_ShowTrackInfoRunnable implements Runnable {

	final Audio218833 activity;

	final AudioItem item;

	Audio218833_ShowTrackInfoRunnable(Audio218833 activity, AudioItem audioItem) {
		super();
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run() {		
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.postTrackInfo();
		
		activity.trackInfoTitle = item.title;
		// No lookup result exists on this path, so only the item's own title and description are
		// shown.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = ""; 
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
