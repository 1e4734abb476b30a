/*
 * Runs once on the owner activity: it drops dialog 3, resets and clears the owner's track state,
 * then fills only the title and path from the item and opens dialog 2.
 */
package com.mivorio.dev677517.app697167;

/**
 * Shows the track fields without tag data. Only the title and path come from the item, and the
 * other fields are blank.
 */
final class Audio598353_ShowTrackInfoRunnable implements Runnable {
	 Audio598353_ShowTrackInfoRunnable(Audio598353 activity, AudioItem item) {
		 owner = activity;
		 this.item = item;
	 }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio598353.resetTrackInfo(owner);
		Audio598353.clearSelection(owner);
		owner.trackTitle = item.title;
		owner.artist = "";
		owner.album = "";
		owner.year = "";
		owner.comment = "";
		owner.path = item.uri;
		Audio598353.showTrackFields(owner);
		// Set only after showTrackFields has filled the fields, and before dialog 2 is asked for.
		owner.infoLoaded = true;
		owner.showDialog(2);
	}

	final Audio598353 owner;
	final AudioItem item;
}
