/*
 * Unit tests for Playlist and AudioItem covering navigation under each repeat mode, shuffling, the
 * index and identity helpers, expandability, and the track-type predicates with a Parcel round
 * trip. list builds playlists of remote tracks through PlaylistExpander without a context.
 * withArrays fakes string-array resources by id and is also used by PlaylistManagersTest.
 */
package com.mivorio.dev677517.app697167;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** A context whose string arrays 1, 2, 3... are the given arrays. */
    static Context withArrays(Context base, String[]... arrays) {
        final Resources real = base.getResources();
        // Only getStringArray is overridden, and ids are 1-based: id 1 returns arrays[0], and an
        // id beyond the given arrays throws ArrayIndexOutOfBoundsException.
        final Resources fake = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays[id - 1];
            }
        };
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return fake;
            }
        };
    }

    private static Playlist list(String id, int size) {
        final String[] files = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            // The same array serves as files, titles and descriptions, so two lists built with the
            // same id and size have identical tracks.
            files[i] = "http://example.invalid/" + i + ".mp3";
            types[i] = "remote";
        }
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        final Playlist p = list("a", 3);
        // A new playlist starts at index -1, so a manual next moves to 0. With repeat OFF,
        // previous at index 0 fails and leaves the index unchanged.
        assertTrue(p.next(Playlist.AddMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // At the last index with repeat OFF, both automatic and manual next fail and the index
        // stays at 2.
        assertFalse(p.next(Playlist.AddMode.AUTOMATIC));
        assertFalse(p.next(Playlist.AddMode.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an automatic next stays on the same track, while a manual next advances
        // and wraps from 2 to 0.
        assertTrue(p.next(Playlist.AddMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AddMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous wraps from 0 to 2, and automatic next wraps from 2 to 0 and
        // then moves on to 1.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AddMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AddMode.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTracksAndCurrentTrack() {
        // Thirty tracks make it very unlikely that a shuffle leaves the order unchanged, which the
        // hasSameOrder check below relies on.
        final Playlist p = list("a", 30), copy = list("a", 30);
        assertTrue(p.hasSameOrder(copy));
        p.setCurrentIndex(7);
        final AudioItem current = p.getCurrentItem();
        p.shuffle();
        // The item that was current before the shuffle is still current afterwards, though its
        // index may have changed.
        assertSame(current, p.getCurrentItem());
        assertFalse(p.hasSameOrder(copy));
        assertEquals(30, p.size());
        for (int i = 0; i < 30; i++) {
            // Every URI from the unshuffled copy is still present, so shuffling only reorders the
            // tracks.
            assertNotEquals(-1, p.indexOfUri(copy.getUri(i)));
        }
    }

    @Test
    public void indexesAndIdentity() {
        final Playlist p = list("a", 2), same = list("a", 2);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertFalse(p.isCurrentIndex(-1));
        assertFalse(p.isValidIndex(2));
        assertNull(p.getItem(-1));
        p.setCurrentIndex(1);
        assertTrue(p.isCurrentIndex(1));

        final AudioItem item = same.getItem(1);
        // indexOf does not find an equal item taken from another list, while indexOfUri finds it
        // by its URI and areSame accepts it.
        assertEquals(-1, p.indexOf(item));
        assertEquals(1, same.indexOf(item));
        assertEquals(1, p.indexOfUri(item.uri));
        assertEquals(-1, p.indexOfUri("other"));
        assertTrue(AudioItem.areSame(p.getItem(1), item));
        assertFalse(AudioItem.areSame(p.getItem(0), item));
        // An empty item is never the same as a real one, in either direction.
        assertFalse(item.isSameItem(AudioItem.empty()));
        assertFalse(AudioItem.empty().isSameItem(item));

        // matches compares lists built separately and fails when only the id differs or the
        // argument is null; isSameAs holds only for the same instance.
        assertTrue(p.matches(same));
        assertFalse(p.matches(list("b", 2)));
        assertFalse(p.matches(null));
        assertFalse(p.isSameAs(same));
        assertTrue(p.isSameAs(p));
    }

    @Test
    public void expandableOnlyWithPodcastFeed() {
        final Context app = RuntimeEnvironment.getApplication();
        // Array 1 holds the types and array 2 the files. A list is expandable only when it has a
        // podcast entry whose file is non-empty.
        final Context plain = withArrays(app, new String[] { "asset", "live_stream" }, new String[] { "a.wav", "http://s" });
        assertFalse(Playlist.isExpandable(plain, 1, 2));
        final Context feed = withArrays(app, new String[] { "asset", "podcast" }, new String[] { "a.wav", "http://f" });
        assertTrue(Playlist.isExpandable(feed, 1, 2));
        final Context noUrl = withArrays(app, new String[] { "podcast" }, new String[] { "" });
        assertFalse(Playlist.isExpandable(noUrl, 1, 2));
    }

    @Test
    public void trackTypePredicates() {
        // expand takes files, titles, descriptions and types in that order, and the type strings
        // pick each item's TrackType.
        final Playlist p = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
                .expand(new String[] { "a.wav", "http://r", "http://s" }, new String[] { "A", "R", "S" },
                        new String[] { "", "", "" }, new String[] { "asset", "remote", "live_stream" }).build();
        final AudioItem asset = p.getItem(0), remote = p.getItem(1), live = p.getItem(2);
        // An asset is only an asset. A remote track is remote and cacheable. A live stream is
        // remote but not cacheable.
        assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.isRemote() && !asset.type.isLiveStream());
        assertTrue(!remote.isAsset() && remote.isCacheable() && remote.isRemote() && !remote.type.isLiveStream());
        assertTrue(!live.isAsset() && !live.isCacheable() && live.isRemote() && live.type.isLiveStream());

        final Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(live, 0);
        // The parcel is rewound to the start before the item is read back; the read item keeps its
        // identity, type and title.
        parcel.setDataPosition(0);
        final AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(back.isSameItem(live) && back.type.isLiveStream() && "S".equals(back.title));
    }
}
