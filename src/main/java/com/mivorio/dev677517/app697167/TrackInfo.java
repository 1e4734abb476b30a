/*
 * Plain holder with package-private mutable fields, which TrackInfoReader fills one tag at a time.
 */
package com.mivorio.dev677517.app697167;

/**
 * The tags of an audio file, as TrackInfoReader reads them. A tag the file lacks is null.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String genre;
}
