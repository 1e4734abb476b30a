/*
 * A DownloadListener bound to one Audio218826 and one AudioItem for the length of a single
 * request. A loaded result goes to the owner's showTrackInfo together with the item it was asked
 * for. A failure can only write the owner's metadataError field.
 */
package com.mivorio.dev677517.app697167;

final class Audio218826_StreamInfoListener implements DownloadListener {
   final Audio218826 audio;
   final AudioItem item;

   Audio218826_StreamInfoListener(Audio218826 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(TrackMetadata metadata) {
      this.audio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 store the url in metadataError. Any other code is ignored and
      // leaves the earlier value in place.
      switch(code) {
      case -3:
      case -1:
         this.audio.metadataError = url;
      default:
      }
   }
}
