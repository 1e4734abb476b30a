package com.mivorio.dev677517.app697167;

final class Audio218835_TrackInfoCallback implements TrackInfoListener {
      final Audio218835 activity;
      final AudioItem item;

      Audio218835_TrackInfoCallback(Audio218835 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo metadata) {
         this.activity.removeDialog(3);
         this.activity.unregisterReceiver();
         this.activity.itemPath = this.item.title;
         // Null metadata clears artist, album and title, so no values from an earlier track
         // remain.
         if(metadata != null) {
            this.activity.artist = metadata.artist;
            this.activity.album = metadata.album;
            this.activity.title = metadata.year;
         } else {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.title = "";
         }

         // Genre is always cleared, even when metadata is present.
         this.activity.genre = "";
         this.activity.itemUrl = this.item.description;
         this.activity.setAlbumArtImage();
         // Set only after all fields and the album art are in place, just before dialog 2 is
         // shown.
         this.activity.infoReady = true;
         this.activity.stopTrackLoader();
         this.activity.showDialog(2);
      }
   }
