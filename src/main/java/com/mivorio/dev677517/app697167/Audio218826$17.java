package com.mivorio.dev677517.app697167;

final class Audio218826$17 implements TrackInfoListener {
   final Audio218826 audio;
   final AudioItem item;

   Audio218826$17(Audio218826 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audio.removeDialog(3);
      Audio218826.access$5300(this.audio);
      this.audio.trackTitle = this.item.title;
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
      Audio218826.access$5100(this.audio);
      // The ready flag is set only after every track field has been filled, and before dialog 2 is
      // shown.
      this.audio.trackInfoReady = true;
      Audio218826.access$5500(this.audio);
      this.audio.showDialog(2);
   }
}
