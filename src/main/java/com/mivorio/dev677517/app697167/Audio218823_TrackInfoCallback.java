/*
 * Turns one track-info lookup result, or its absence, into the activity's track fields and then
 * opens dialog 2. The activity and the item are fixed at construction, so each lookup needs its
 * own instance.
 */
package com.mivorio.dev677517.app697167;

final class Audio218823_TrackInfoCallback implements TrackInfoListener {
    final Audio218823 audio;
    final AudioItem item;

    Audio218823_TrackInfoCallback(Audio218823 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo still shows dialog 2,
        // with blank artist, album and genre. Title and path always come from the item.
        audio.removeDialog(3);
        Audio218823.clearTrackInfoTask(audio);
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        // The comment field is blanked on every result, because this callback only takes artist,
        // album and genre from the lookup.
        audio.trackComment = "";
        audio.trackPath = item.uri;
        audio.formatTrackInfo();
        audio.trackInfoRequested = true;
        Audio218823.refreshDisplay(audio);
        audio.showDialog(2);
    }
}
