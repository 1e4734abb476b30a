package com.mivorio.dev677517.app697167;

// Shows the track info dialog without looked-up track info
final class Audio218833$18 implements Runnable {

	final Audio218833 this$0;

	final AudioItem val$a;

	Audio218833$18(Audio218833 this$0, AudioItem audioitem) {
		super();
		this.this$0 = this$0;
		val$a = audioitem;
	}

	@Override
	public final void run() {		
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.clearTrackInfoTask();
		this$0.postTrackInfo();
		
		this$0.trackInfoTitle = val$a.title;
		// No lookup result exists on this path, so only the item's own title and description are
		// shown.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = ""; 
		this$0.trackInfoDescription = val$a.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
