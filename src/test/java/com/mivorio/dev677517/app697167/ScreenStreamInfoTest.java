/*
 * Drives the stream-info listeners of Audio598106 and Audio598160 by hand, with the error codes
 * and the null track that a failed lookup reports. It then asks for the live stream's track info
 * again through a hand-made menu item and checks what the dialog shows and that infoTask stays
 * null. A last test asks for the info dialog with no track chosen.
 */
package com.mivorio.dev677517.app697167;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info of a live stream on Audio598106 and Audio598160: a stream whose status page failed is
 * remembered in lastBadHtml and then shows only its own text, and a lookup with no track fails.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStreamInfoTest {

    @Before
    public void setUp() {
        // Binds made by the screens reach fresh real services; unlike ScreenJobsTest, started
        // services are never run here.
        ScreenJobsTest.bindServices();
    }

    private static AudioItem stream(Activity screen) {
        // Row 2 of the adapter is the live stream.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
    }

    /** Picks "track info" for the live stream (row 2) and returns the title that dialog 2 shows. */
    private static String trackInfoOfStream(Activity screen) {
        // The constructor sets only the item id, here the row; getGroupId is overridden to 6, the
        // track-info group, so the screen treats the item as that entry.
        RoboMenuItem item = new RoboMenuItem(2) {
            @Override
            public int getGroupId() {
                return 6;
            }
        };
        screen.onContextItemSelected(item);
        // Idling lets the dialog appear before its title is read.
        ShadowLooper.idleMainLooper();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void audio598106RemembersAStreamWhoseStatusPageFailed() {
        Audio598106 screen = Robolectric.setupActivity(Audio598106.class);
        ShadowLooper.idleMainLooper();
        AudioItem stream = stream(screen);
        // What MetadataLoader reports for a stream whose status page could not be read.
        DownloadListener listener = new Audio598106_StreamInfoListener(screen, stream);
        // Error -1 followed by a null track is what marks the stream as failed.
        listener.onError(stream.uri, -1);
        listener.onTrackLoaded(null);
        ShadowLooper.idleMainLooper();
        assertEquals(stream.uri, screen.lastBadHtml);

        assertEquals(stream.title, trackInfoOfStream(screen));
        // No info task is created, because the remembered stream is answered from its own title.
        assertNull(screen.infoTask);
    }

    @Test
    public void audio598160ShowsOnlyTheOwnTextOfAStreamWhoseStatusPageFailed() {
        Audio598160 screen = Robolectric.setupActivity(Audio598160.class);
        ShadowLooper.idleMainLooper();
        AudioItem stream = stream(screen);
        DownloadListener listener = new Audio598160_StreamInfoListener(screen, stream);
        // Only codes -1 and -3 mark the stream; a cancelled lookup (-2) does not.
        listener.onError(stream.uri, -2);
        assertNull(screen.lastBadHtml);
        listener.onError(stream.uri, -3);
        listener.onTrackLoaded(null);
        ShadowLooper.idleMainLooper();
        assertEquals(stream.uri, screen.lastBadHtml);
        // The failed lookup still ends with the dialog showing the stream's own title.
        assertEquals(stream.title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());

        // The next lookup starts no task: Audio598160_ShowTrackInfoRunnable shows the title and
        // description only.
        assertEquals(stream.title, trackInfoOfStream(screen));
        assertNull(screen.infoTask);
        // Only the stream's own description is kept, and the shoutcast text is left empty.
        assertEquals(stream.description, screen.trackInfoDescription);
        assertEquals("", screen.trackInfoShoutcast);
    }

    @Test
    public void audio598160LookupWithNoTrackShowsTheFailure() {
        Audio598160 screen = Robolectric.setupActivity(Audio598160.class);
        ShadowLooper.idleMainLooper();
        // Dialog 3 is requested with no track chosen, and the screen answers with a failure toast.
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
