package com.mivorio.dev677517.app697167;

final class Audio218835$16 implements DownloadListener {
      final Audio218835 this$0;
      final AudioItem item;

      Audio218835$16(Audio218835 this$0, AudioItem item) {
         this.this$0 = this$0;
         this.item = item;
      }

      @Override
      public final void onTrackLoaded(TrackMetadata metadata) {
         this.this$0.getAlbumInfo(this.item, metadata);
      }

      @Override
      public final void onError(String what, int arg) {
         // Only error codes -3 and -1 store the message in errorMessage. Other codes are dropped.
         if(arg == -3 || arg == -1) {
            this.this$0.errorMessage = what;
         }

      }
   }
