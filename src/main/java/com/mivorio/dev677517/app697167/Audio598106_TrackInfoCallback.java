/*
 * Shows the result of Audio598106's tag lookup in dialog 2, after progress dialog 3 is removed.
 * Tags are copied when info is present and blanked when it is null. Title and description always
 * come from the item and the stream status is always blank, so only the tag fields depend on the
 * lookup.
 */
package com.mivorio.dev677517.app697167;

final class Audio598106_TrackInfoCallback implements TrackInfoListener {
	final Audio598106 owner;
	final AudioItem item;

	Audio598106_TrackInfoCallback(Audio598106 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Old track info is cleared first so nothing from a previous track survives.
		owner.removeDialog(3);
		owner.clearTrackInfo();

		owner.trackInfoTitle = item.title;
		
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The views are refreshed before showingTrackInfo is set and dialog 2 is shown, so the
		// dialog opens with the new values.
		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;

		owner.showTrackInfoState();
		owner.showDialog(2);
	}

}
