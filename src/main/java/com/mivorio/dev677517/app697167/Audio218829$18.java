package com.mivorio.dev677517.app697167;

final class Audio218829$18 implements Runnable {
  final Audio218829 owner;
  final AudioItem item;

  Audio218829$18(Audio218829 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Same outcome as a null TrackInfo in Audio218829$17, except access$5500 runs before the fields
   * are set.
   */
  @Override
  public final void run() {
    owner.removeDialog(3);

    Audio218829.access$5300(owner);
    Audio218829.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    Audio218829.access$5100(owner);

    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
