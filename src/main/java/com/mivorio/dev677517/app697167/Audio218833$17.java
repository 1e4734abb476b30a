package com.mivorio.dev677517.app697167;

// Shows the track info dialog once the track info has been looked up
final class Audio218833$17 implements TrackInfoListener {

	final Audio218833 this$0;
	final AudioItem val$a;

	Audio218833$17(Audio218833 this$0, AudioItem audioitem) {
		super();
		this.this$0 = this$0;

		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.clearTrackInfoTask();
		this$0.trackInfoTitle = val$a.title;
		
		// A null result clears artist, album and year, so values left from a previous track are
		// not shown.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		
		// The Shoutcast field is always cleared for this item.
		this$0.trackInfoShoutcast = ""; 
		this$0.trackInfoDescription = val$a.description;
		this$0.resetTrackInfoScroll();
		// Set before showDialog so showingTrackInfo is already true when dialog 2 is shown.
		this$0.showingTrackInfo = true;
		this$0.postTrackInfo();
		this$0.showDialog(2);
	}
}
