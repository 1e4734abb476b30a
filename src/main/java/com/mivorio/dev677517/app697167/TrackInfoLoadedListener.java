/*
 * Fills the owner's track-info fields when track info arrives, with title and path from the item
 * and artist, album and year from the info, or empty strings when it is null. It then shows the
 * fields, sets infoLoaded, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev677517.app697167;

final class TrackInfoLoadedListener implements TrackInfoListener {

	TrackInfoLoadedListener(Audio598353 activity, AudioItem item) {
		 owner = activity;
		 this.item = item;
	 }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio598353.resetTrackInfo(owner);
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.artist = trackInfo.artist;
			owner.album = trackInfo.album;
			owner.year = trackInfo.year;
		}
		else {
			owner.artist = "";
			owner.album = "";
			owner.year = "";
		}
		owner.comment = "";
		owner.path = item.uri;
		Audio598353.showTrackFields(owner);
		owner.infoLoaded = true;
		Audio598353.clearSelection(owner);
		owner.showDialog(2);
	}

	final Audio598353 owner;
	final AudioItem item;
}
