package com.mivorio.dev677517.app697167;

final class Audio218834$18 implements Runnable {
   final AudioItem val$item;
   final Audio218834 this$0;

   Audio218834$18(Audio218834 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfoTask();
      this.this$0.postTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.resetTrackInfoScroll();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
