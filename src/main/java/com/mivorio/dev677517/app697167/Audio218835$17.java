package com.mivorio.dev677517.app697167;

final class Audio218835$17 implements TrackInfoListener {
      final Audio218835 this$0;
      final AudioItem item;

      Audio218835$17(Audio218835 this$0, AudioItem item) {
         this.this$0 = this$0;
         this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo metadata) {
         this.this$0.removeDialog(3);
         this.this$0.unregisterReceiver();
         this.this$0.itemPath = this.item.title;
         // Null metadata clears artist, album and title, so no values from an earlier track
         // remain.
         if(metadata != null) {
            this.this$0.artist = metadata.artist;
            this.this$0.album = metadata.album;
            this.this$0.title = metadata.year;
         } else {
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.title = "";
         }

         // Genre is always cleared, even when metadata is present.
         this.this$0.genre = "";
         this.this$0.itemUrl = this.item.description;
         this.this$0.setAlbumArtImage();
         // Set only after all fields and the album art are in place, just before dialog 2 is
         // shown.
         this.this$0.infoReady = true;
         this.this$0.stopTrackLoader();
         this.this$0.showDialog(2);
      }
   }
