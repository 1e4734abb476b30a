/*
 * An immutable track description, identified by its uri, plus optional tag fields that can be set
 * after construction. TrackType decides how AudioService plays an item and whether it can be
 * cached. Items cross screen and service boundaries as Parcelables, written and read in one fixed
 * field order.
 */
package com.mivorio.dev677517.app697167;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist, filled from the index-aligned resource arrays (title, file,
 * description, type) or from the episodes of an expanded podcast feed.
 */
public class AudioItem implements Parcelable {

    /** The entries of a screen's track_types array, written in lower case ("live_stream"). */
    public enum TrackType {
        /** A file bundled under assets/, relative to Playlist.folder. */
        ASSET,
        /** A remote audio file, played from its URL and cacheable. */
        REMOTE,
        /** A live stream URL: no fixed file, so never cached, downloaded or set as a ringtone. */
        LIVE_STREAM,
        /** A podcast RSS feed URL, expanded into one REMOTE item per episode. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType parse(String name) {
            // Locale.US keeps upper-casing the same on every device locale, so " live_stream"
            // parses to LIVE_STREAM. An unknown name throws IllegalArgumentException from valueOf.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Its uri is null, so isSameItem is always false for it, even against itself. areSame(EMPTY,
     * EMPTY) is still true by identity.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.REMOTE);

    public final String title;
    public final String description;
    /** Asset file name or URL; also the AudioCacheService key. */
    public final String uri;
    public final TrackType type;
    /** Tags for the share text, filled from podcast episodes. */
    public String artist;
    public String album;
    public String year;

    AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** A sentinel that matches no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // && binds tighter than ||: true for the same reference, else a must be non-null and match
        // b.
        return a == b || a != null && a.isSameItem(b);
    }

    /** The same track, also across two copies of a playlist: compared by location. */
    public boolean isSameItem(AudioItem other) {
        // Title and type are ignored: two items with the same uri are the same track.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        // Only REMOTE: assets, live streams and unexpanded podcast feeds are never cacheable.
        return type == TrackType.REMOTE;
    }

    /** Items with a URL, which the share text appends. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // The type goes by name(), which is upper case, so the reader uses valueOf and not parse.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow the write order exactly: title, description, uri, type, then the
            // three tags.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
