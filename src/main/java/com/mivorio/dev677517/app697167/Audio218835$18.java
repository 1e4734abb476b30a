package com.mivorio.dev677517.app697167;

final class Audio218835$18 implements Runnable {
      final Audio218835 this$0;
      final AudioItem item;

      Audio218835$18(Audio218835 this$0, AudioItem item) {
         this.this$0 = this$0;
         this.item = item;
      }

      @Override
      public final void run() {
         this.this$0.removeDialog(3);
         this.this$0.unregisterReceiver();
         this.this$0.stopTrackLoader();
         this.this$0.itemPath = this.item.title;
         this.this$0.artist = "";
         this.this$0.album = "";
         this.this$0.title = "";
         this.this$0.genre = "";
         this.this$0.itemUrl = this.item.description;
         this.this$0.setAlbumArtImage();
         this.this$0.infoReady = true;
         this.this$0.showDialog(2);
      }
   }
