/*
 * Runs every test once per screen class and starts a local HTTP server for each test that answers
 * 404 and counts its requests. After the screen is built, its private playlist field is swapped by
 * reflection for two rows: a live stream on that server and an asset that does not exist. Each
 * test picks a row through the context menu handler and polls the main looper until the track-info
 * dialog shows or time runs out.
 */
package com.mivorio.dev677517.app697167;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The failure paths of the track-info lookup of Audio598348 (inline listeners) and Audio598353 (its
 * helpers): a stream whose status page failed is not asked again, and an asset that cannot be opened
 * gives unable_to_get_track_info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoFailuresTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds the one constructor argument, and the name pattern puts the class into
        // each test's name.
        return Arrays.asList(new Object[][] {{Audio598348.class}, {Audio598353.class}});
    }

    private final Class<? extends Activity> screen;
    /**
     * A new test instance is made for each test, so the count starts at zero every time.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Activity activity;

    public TrackInfoFailuresTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back later to build the stream
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        ScreenJobsTest.bindServices();
        activity = Robolectric.buildActivity(screen).setup().get();
        // Both screen classes must declare a field with exactly this name. It is set after setup,
        // so it replaces whatever playlist the screen loaded.
        Field playlist = screen.getDeclaredField("playlist");
        playlist.setAccessible(true);
        playlist.set(activity, new Playlist("test", "test", Arrays.asList(
                new AudioItem("Radio", "", "http://127.0.0.1:" + server.getAddress().getPort() + "/stream", AudioItem.TrackType.LIVE_STREAM),
                new AudioItem("Lost", "", "missing.wav", AudioItem.TrackType.ASSET))));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void trackInfo(int row) throws Exception {
        // The playlist row is passed as the item id, together with group id 6.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Polls at most 250 times with 20 ms sleeps, about 5 s, idling the main looper so results
        // posted from background threads reach the UI. A timeout is not reported here; the test's
        // asserts catch it.
        for (int i = 0; i < 250 && !infoShown(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private boolean infoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title_text check makes only the track-info dialog count, not any other dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsShownWithoutAskingAgain() throws Exception {
        trackInfo(0);
        assertTrue(infoShown());
        assertEquals("Radio", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals(1, requests.get());

        ShadowDialog.getLatestDialog().dismiss();
        trackInfo(0);
        assertTrue(infoShown());
        // The count stays at 1 after the second lookup, which shows that the screen remembers the
        // failed status page instead of requesting it again.
        assertEquals(1, requests.get());
    }

    @Test
    public void anAssetThatCannotBeOpenedGivesUnableToGetTrackInfo() throws Exception {
        trackInfo(1);
        // No dialog appears on this path, so trackInfo waits its full 5 s before the toast is
        // checked.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
