package com.mivorio.dev677517.app697167;

final class Audio218834$16 implements DownloadListener {
   final AudioItem val$item;
   final Audio218834 this$0;

   Audio218834$16(Audio218834 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep the message in lastBadHtml; other errors are dropped.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = message;
      }

   }

   @Override
   public final void onTrackLoaded(TrackMetadata info) {
      this.this$0.showTrackInfo(this.val$item, info);
   }
}
