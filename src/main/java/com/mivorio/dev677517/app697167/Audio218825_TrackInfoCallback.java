/*
 * Handles tag data read for one AudioItem. It clears the progress dialog and the pending task,
 * copies the item's title and description plus any artist, album and genre into the audio object,
 * and opens dialog 2.
 */
package com.mivorio.dev677517.app697167;

final class Audio218825_TrackInfoCallback implements TrackInfoListener {
   final Audio218825 audio;
   final AudioItem item;

   Audio218825_TrackInfoCallback(Audio218825 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audio.removeDialog(3);
      this.audio.clearTrackInfoTask();
      this.audio.trackTitle = this.item.title;
      // A null info still opens the dialog, with the three tag fields blanked rather than left at
      // earlier values.
      if(info != null) {
         this.audio.trackArtist = info.artist;
         this.audio.trackAlbum = info.album;
         this.audio.trackGenre = info.genre;
      } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackGenre = "";
      }

      this.audio.trackComment = "";
      this.audio.trackDescription = this.item.description;
      this.audio.resetTrackInfoScroll();
      // The ready flag is set only after every track field has been filled, and before dialog 2 is
      // shown.
      this.audio.trackInfoReady = true;
      this.audio.postTrackInfo();
      this.audio.showDialog(2);
   }
}
