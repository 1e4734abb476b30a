/*
 * Opens dialog 2 on the owning Audio218829 using only the stored AudioItem. Title and description
 * come from the item, and artist, album, year and shoutcast are set to empty strings, so values
 * from a previous track are never shown.
 */
package com.mivorio.dev677517.app697167;

final class Audio218829_ShowTrackInfoRunnable implements Runnable {
  final Audio218829 owner;
  final AudioItem item;

  Audio218829_ShowTrackInfoRunnable(Audio218829 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Same outcome as a null TrackInfo in Audio218829_TrackInfoCallback, except postTrackInfo runs
   * before the fields are set.
   */
  @Override
  public final void run() {
    owner.removeDialog(3);

    owner.clearTrackInfoTask();
    owner.postTrackInfo();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.resetTrackInfoScroll();

    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
