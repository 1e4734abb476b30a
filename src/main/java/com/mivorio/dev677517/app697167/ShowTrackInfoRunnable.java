/*
 * Fills the Audio598348 screen's track info fields from an AudioItem alone and shows its info
 * dialog.
 */
package com.mivorio.dev677517.app697167;

final class ShowTrackInfoRunnable implements Runnable
{
	private final AudioItem item;
	private final Audio598348 outer;

	ShowTrackInfoRunnable(Audio598348 audio, AudioItem audioItem)
	{
		this.outer = audio;
		this.item = audioItem;
	}

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.resetTrackInfoViews();
    outer.hideProgressDialog();
    outer.trackInfoTitle = this.item.title;
    // Artist, album, year and Shoutcast are blanked so values from an earlier track do not remain.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = this.item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
