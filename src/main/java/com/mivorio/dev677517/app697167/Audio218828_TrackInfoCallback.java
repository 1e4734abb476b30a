/*
 * Fills the owning Audio218828's trackInfo fields for one AudioItem from a TrackInfo lookup. Title
 * and description always come from the item, artist, album and year come from the result, and the
 * shoutcast field is always blank. The order is fixed: dialog 3 is removed and the task cleared
 * first, then the fields, scroll reset and flag are set, then postTrackInfo runs and dialog 2
 * opens.
 */
package com.mivorio.dev677517.app697167;

/**
 * Replaces dialog 3 with dialog 2 once track details arrive.
 */
final class Audio218828_TrackInfoCallback implements TrackInfoListener {

    final Audio218828 outer;
    final AudioItem item;

    Audio218828_TrackInfoCallback(Audio218828 parent, AudioItem audioItem) {

        this.outer = parent;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        this.outer.removeDialog(3);

        this.outer.clearTrackInfoTask();

        this.outer.trackInfoTitle = this.item.title;

        // A null trackInfo still opens the dialog, with empty artist, album and year rather than
        // null.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        this.outer.resetTrackInfoScroll();

        // Set before showDialog so the flag is already true when dialog 2 is built.
        this.outer.showingTrackInfo = true;

        this.outer.postTrackInfo();

        this.outer.showDialog(2);
    }
}
