/*
 * Completes a tag lookup for the Audio598349 activity. It writes the six track-info fields from
 * the item and, when present, the result. It then calls populateTrackInfo, marks the info as
 * showing and resets the flags before dialog 2 replaces dialog 3. The activity and item are fixed
 * at construction.
 */
package com.mivorio.dev677517.app697167;

/**
 * Replaces dialog 3 with dialog 2, filled from the loaded info and the item.
 */
final class Audio598349_TrackInfoCallback implements TrackInfoListener {
	final Audio598349 activity;
	final AudioItem item;

	Audio598349_TrackInfoCallback(Audio598349 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audio598349.clearTrackInfo(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// Null info leaves artist, album and year blank. Title and description still come from the
		// item.
		if (trackInfo != null) {
			// The tags of a non-null result are copied directly, so a null tag inside it reaches
			// the activity unchanged.
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}else{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Always cleared, whatever info arrived.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio598349.populateTrackInfo(this.activity);
		this.activity.showingTrackInfo = true;
		// Here the flags are reset after populating and after showingTrackInfo is set.
		Audio598349.resetTrackInfoFlags(this.activity);
		this.activity.showDialog(2);
	}
}
