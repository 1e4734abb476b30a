/*
 * Completes an Audio218833 track-info lookup. Dialog 3 is removed and the task cleared, the fields
 * are filled from the AudioItem and the TrackInfo, the scroll offset is reset, and dialog 2 is
 * shown with showingTrackInfo already true. postTrackInfo runs after the flag is set and just
 * before the dialog opens.
 */
package com.mivorio.dev677517.app697167;

// Shows the track info dialog once the track info has been looked up
final class Audio218833_TrackInfoCallback implements TrackInfoListener {

	final Audio218833 activity;
	final AudioItem item;

	Audio218833_TrackInfoCallback(Audio218833 activity, AudioItem audioItem) {
		super();
		this.activity = activity;

		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		// The title always comes from the stored item, never from the TrackInfo, so it is shown
		// even when the lookup returns null.
		activity.trackInfoTitle = item.title;
		
		// A null result clears artist, album and year, so values left from a previous track are
		// not shown.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// The Shoutcast field is always cleared for this item.
		activity.trackInfoShoutcast = ""; 
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		// Set before showDialog so showingTrackInfo is already true when dialog 2 is shown.
		activity.showingTrackInfo = true;
		activity.postTrackInfo();
		activity.showDialog(2);
	}
}
