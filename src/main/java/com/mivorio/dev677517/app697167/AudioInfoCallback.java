/*
 * Handles the track-info result for one AudioItem. It closes dialog 3, clears the pending task and
 * fills the track-info fields from the item and the result, then shows dialog 2.
 */
package com.mivorio.dev677517.app697167;

final class AudioInfoCallback implements TrackInfoListener {
	final Audio218827 outer;
	final AudioItem item;
	
	AudioInfoCallback(Audio218827 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.postTrackInfo();
		outer.showDialog(2);
	}
}
