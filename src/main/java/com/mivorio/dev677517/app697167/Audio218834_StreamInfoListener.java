/*
 * Receives the result of a stream metadata download for one item. A loaded result is handed with
 * the item to the activity's showTrackInfo. An error changes nothing but lastBadHtml.
 */
package com.mivorio.dev677517.app697167;

final class Audio218834_StreamInfoListener implements DownloadListener {
   final AudioItem item;
   final Audio218834 activity;

   Audio218834_StreamInfoListener(Audio218834 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 keep the url in lastBadHtml; other errors are dropped.
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = url;
      }

   }

   @Override
   public final void onTrackLoaded(TrackMetadata info) {
      this.activity.showTrackInfo(this.item, info);
   }
}
