/*
 * Receives the result of Audio218835's stream-status lookup. Loaded metadata goes to showTrackInfo
 * together with the item captured at construction. An error may record the failing url in
 * lastBadHtml.
 */
package com.mivorio.dev677517.app697167;

final class Audio218835_StreamInfoListener implements DownloadListener {
      final Audio218835 activity;
      final AudioItem item;

      Audio218835_StreamInfoListener(Audio218835 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void onTrackLoaded(TrackMetadata metadata) {
         this.activity.showTrackInfo(this.item, metadata);
      }

      @Override
      public final void onError(String url, int errorCode) {
         // Only error codes -3 and -1 store the url in lastBadHtml. Other codes are dropped.
         if(errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = url;
         }

      }
   }
