/*
 * Callback for one Audio218829 metadata request. A loaded result is forwarded to
 * owner.showTrackInfo along with the item captured at construction, and a failure only ever
 * updates lastBadHtml.
 */
package com.mivorio.dev677517.app697167;

final class Audio218829_StreamInfoListener implements DownloadListener {
  final Audio218829 owner;
  final AudioItem item;

  Audio218829_StreamInfoListener(Audio218829 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(TrackMetadata details) {
    owner.showTrackInfo(item, details);
  }

  @Override
  public final void onError(String url, int error) {
    // Only errors -3 and -1 keep url in lastBadHtml. Other codes are ignored.
    if (error == -3 || error == -1) {
      owner.lastBadHtml = url;
    }
  }
}
