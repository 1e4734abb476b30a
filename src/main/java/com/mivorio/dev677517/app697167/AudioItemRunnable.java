/*
 * Shows dialog 2 for one AudioItem with only its title and description, blanking the other fields.
 * Unlike AudioInfoCallback, it calls postTrackInfo before the fields are set.
 */
package com.mivorio.dev677517.app697167;

final class AudioItemRunnable implements Runnable {
	final Audio218827 outer;
	final AudioItem item;
	
	AudioItemRunnable(Audio218827 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.postTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
