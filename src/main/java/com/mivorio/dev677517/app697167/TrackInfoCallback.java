/*
 * Takes looked-up TrackInfo for an AudioItem, fills the Audio598348 screen's track info fields
 * using the item's title and description, then shows the info dialog.
 */
package com.mivorio.dev677517.app697167;

final class TrackInfoCallback implements TrackInfoListener
{
	private final AudioItem item;
	private final Audio598348 outer;

	TrackInfoCallback(Audio598348 audio, AudioItem audioItem)
	{
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
      outer.removeDialog(3);
      outer.resetTrackInfoViews();
      outer.trackInfoTitle = this.item.title;

      // A null result still opens the dialog, with artist, album and year blank instead of left
      // over from an earlier track.
      if (trackInfo != null)
      {
         outer.trackInfoArtist = trackInfo.artist;
         outer.trackInfoAlbum = trackInfo.album;
         outer.trackInfoYear = trackInfo.year;
      }
      else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }

      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = this.item.description;
      outer.updateTrackInfoViews();
      outer.showingTrackInfo = true;
      outer.hideProgressDialog();
      outer.showDialog(2);
    }
}
