/*
 * Takes the result of Audio218835's tag lookup and shows it in dialog 2. It closes progress dialog
 * 3, drops the finished lookup, then copies the tags or blanks them. It takes the title and
 * description from the item and sets the album art, and only after that stops the loader and opens
 * the dialog.
 */
package com.mivorio.dev677517.app697167;

final class Audio218835_TrackInfoCallback implements TrackInfoListener {
      final Audio218835 activity;
      final AudioItem item;

      Audio218835_TrackInfoCallback(Audio218835 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo) {
         this.activity.removeDialog(3);
         this.activity.clearTrackInfoTask();
         this.activity.trackInfoTitle = this.item.title;
         // A null trackInfo clears artist, album and year, so no values from an earlier track
         // remain.
         if(trackInfo != null) {
            this.activity.artist = trackInfo.artist;
            this.activity.album = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
         } else {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.trackInfoYear = "";
         }

         // The stream status is always cleared, even when trackInfo is present.
         this.activity.trackInfoShoutcast = "";
         this.activity.trackInfoDescription = this.item.description;
         this.activity.setAlbumArtImage();
         // Set only after all fields and the album art are in place, just before dialog 2 is
         // shown.
         this.activity.infoReady = true;
         // The loader is stopped here, after infoReady is set; the stream fallback runnable stops
         // it before writing any field.
         this.activity.stopTrackLoader();
         this.activity.showDialog(2);
      }
   }
