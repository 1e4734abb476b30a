/*
 * Shows Audio598106's track-info dialog using only an AudioItem, without any fetched metadata. The
 * old info is cleared and the state view shown first. The title and description then come from the
 * item, the views are refreshed, and showingTrackInfo is set before dialog 2 opens.
 */
package com.mivorio.dev677517.app697167;

final class Audio598106_ShowTrackInfoRunnable implements Runnable {
	final Audio598106 owner;
	final AudioItem item;

	Audio598106_ShowTrackInfoRunnable(Audio598106 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's own title and description, with every fetched field
		// blank.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.showTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;

		// The views are updated before the dialog opens, so it shows the new values.
		owner.showDialog(2);
	}

}
