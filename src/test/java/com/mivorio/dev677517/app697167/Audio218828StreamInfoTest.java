/*
 * Drives both screens through dialog 3, with pendingItem set by hand. A local server counts
 * requests and answers each with 404 and no body. askTwice polls until the screen has stored the
 * failed URL and the track info dialog is showing, checks the title, dismisses the dialog, and
 * does this twice. A single request in total shows that the second round reused the remembered
 * failure. The last test names an asset that is not in the APK and reads the toast.
 */
package com.mivorio.dev677517.app697167;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info of a live stream on Audio218828 and Audio218825: a stream whose status page fails
 * (a server on 127.0.0.1 that answers 404) shows only its title, is remembered, and is not
 * fetched again. An asset that cannot be opened gives unable_to_get_track_info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio218828StreamInfoTest {
    /**
     * Incremented on the server's thread and read on the test thread, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private AudioItem stream;

    @Before
    public void setUp() throws Exception {
        ScreenJobsTest.bindServices();
        // Port 0 lets the system pick a free port, which is read back when the stream URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        stream = new AudioItem("Test radio", "A stream", "http://127.0.0.1:" + server.getAddress().getPort() + "/live",
                AudioItem.TrackType.LIVE_STREAM);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Asks for the stream's track info twice and returns the badly answered URL the screen keeps. */
    private String askTwice(Activity screen, Runnable setPending, Supplier<String> lastBad) throws Exception {
        for (int round = 1; round <= 2; round++) {
            setPending.run();
            screen.showDialog(3);
            // Up to 250 × 20 ms. In round 2 lastBad is already set, so only the dialog is awaited.
            for (int i = 0; i < 250 && (lastBad.get() == null || !trackInfoShown()); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(trackInfoShown());
            assertEquals(stream.title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // One request over two rounds: the second round answered from the remembered failure
        // instead of fetching again.
        assertEquals(1, requests.get());
        return lastBad.get();
    }

    private static boolean trackInfoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    @Test
    public void audio218828RemembersAStreamWhoseStatusPageFailed() throws Exception {
        Audio218828 screen = Robolectric.setupActivity(Audio218828.class);
        assertEquals(stream.uri, askTwice(screen, () -> screen.pendingItem = stream, () -> screen.lastBadHtml));
        assertNull(screen.infoTask);
    }

    @Test
    public void audio218825ShowsOnlyTheOwnTextOfAStreamWhoseStatusPageFailed() throws Exception {
        Audio218825 screen = Robolectric.setupActivity(Audio218825.class);
        assertEquals(stream.uri, askTwice(screen, () -> screen.pendingItem = stream, () -> screen.metadataError));
        assertNull(screen.infoTask);
        assertEquals(stream.description, screen.trackDescription);
        // With the page failed, the comment is empty and the description is the item's own text.
        assertEquals("", screen.trackComment);
    }

    @Test
    public void aMissingAssetShowsTheFailure() {
        AudioItem missing = new AudioItem("Gone", null, "missing.wav", AudioItem.TrackType.ASSET);
        Audio218828 main = Robolectric.setupActivity(Audio218828.class);
        main.pendingItem = missing;
        main.showDialog(3);
        // A single idle of the main looper is enough for the failure toast; this case needs no
        // polling.
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion cannot pass on the first screen's toast.
        ShadowToast.reset();
        Audio218825 written = Robolectric.setupActivity(Audio218825.class);
        written.pendingItem = missing;
        written.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(written.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
