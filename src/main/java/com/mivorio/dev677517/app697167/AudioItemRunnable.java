package com.mivorio.dev677517.app697167;

/**
 * Fills the same fields as AudioInfoCallback with no track info: title and description from the
 * item, the rest blank.
 */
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
		Audio218827.access$5300(outer);
		Audio218827.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio218827.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
