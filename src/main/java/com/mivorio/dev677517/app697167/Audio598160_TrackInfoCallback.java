/*
 * Completes a tag lookup for the Audio598160 screen. It writes the six track-info fields on the
 * activity, refreshes the views through the static helpers, marks the info as showing and swaps
 * the progress dialog 3 for dialog 2. It keeps no state beyond the activity and item it was built
 * with.
 */
package com.mivorio.dev677517.app697167;

// Listener that shows the track info dialog once the lookup has finished.
final class Audio598160_TrackInfoCallback
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio598160.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blank. Title and description always come
        // from the item.
        if (trackInfo != null) {
            // The tags of a non-null result are copied as they are, so a null field inside the
            // result reaches the activity unchanged.
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always blank here, whether or not track info arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio598160.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        // Runs after the views are updated, unlike in the runnable that shows only the item's own
        // text.
        Audio598160.clearTrackInfoFields(outer);
        outer.showDialog(2);
    }

    /**
     * Activity that receives the fields and owns both dialogs.
     */
    final Audio598160 outer;
    final AudioItem item;

    Audio598160_TrackInfoCallback(Audio598160 activity, AudioItem audioItem)
    {

        super();

        outer = activity;

        item = audioItem;

    }
}
