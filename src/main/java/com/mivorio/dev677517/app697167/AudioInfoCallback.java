package com.mivorio.dev677517.app697167;

final class AudioInfoCallback implements TrackInfoListener {
	final Audio218827 outer;
	final AudioItem item;
	
	AudioInfoCallback(Audio218827 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio218827.access$5300(outer);
		outer.infoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so the previous track's values are not
		// shown.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			Audio218827 audio = outer;
			String year = trackInfo.year;
			audio.infoYear = year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		// Always cleared; only title and description come from the item.
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio218827.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio218827.access$5500(outer);
		outer.showDialog(2);
	}
}
