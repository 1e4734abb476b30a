/*
 * Applies a TrackInfo lookup to the owning Audio218829 and switches to dialog 2. Title and
 * description come from the stored item, artist, album and year come from the result (or are empty
 * strings when it is null), and shoutcast is always blank.
 */
package com.mivorio.dev677517.app697167;

final class Audio218829_TrackInfoCallback implements TrackInfoListener {
  final Audio218829 owner;
  final AudioItem item;

  Audio218829_TrackInfoCallback(Audio218829 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    owner.removeDialog(3);

    owner.clearTrackInfoTask();

    owner.trackInfoTitle = item.title;

    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.resetTrackInfoScroll();

    // The flag is already true when postTrackInfo and showDialog run.
    owner.showingTrackInfo = true;

    owner.postTrackInfo();
    owner.showDialog(2);
  }
}
