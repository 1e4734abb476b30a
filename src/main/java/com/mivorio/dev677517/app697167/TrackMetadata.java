/*
 * Immutable value holding the counts and title of one status line. Every field is final, so the
 * single EMPTY instance can be handed to every caller. Callers test for "no status" with ==, which
 * works only because empty() always returns that one object.
 */
package com.mivorio.dev677517.app697167;

/**
 * The status line of a SHOUTcast v1 server (its /7.html page), as MetadataLoader reads it.
 * empty() is one shared instance: the screens compare against it by identity to mean "no status".
 */
final class TrackMetadata {
    /**
     * All zeros and an empty title: status 0 reads as server down, and getSongTitle still returns
     * a non-null string. A new instance built with the same values is not == EMPTY.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the server is up. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
