/*
 * Tests the MetadataLoader and TrackInfoReader tasks against a local HTTP server whose status
 * code, body and delay come from the volatile fields. A DownloadListener appends each metadata
 * object or "url code" string to calls, in order. Each task runs to completion before the main
 * looper is idled, so callbacks land on the test thread before the asserts.
 */
package com.mivorio.dev677517.app697167;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String url;
    /**
     * These fields are volatile because the server's handler thread reads them while the test
     * thread writes them.
     */
    private volatile int code = 200;
    private volatile String page = "12,1,30,100,9,128,Song";
    private volatile String path, agent;
    private volatile boolean hold;
    /**
     * requested tells the test that a request has arrived; release lets a held handler answer.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    private final List<Object> calls = new ArrayList<>();
    private final DownloadListener listener = new DownloadListener() {
        @Override public void onTrackLoaded(TrackMetadata metadata) { calls.add(metadata); }
        @Override public void onError(String url, int code) { calls.add(url + " " + code); }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            agent = exchange.getRequestHeaders().getFirst("User-Agent");
            requested.countDown();
            try {
                // With hold set, the response waits up to 10 s, which gives the cancel test a
                // window while the request is in flight.
                if (hold) release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URL ends in ";stream.mp3", yet statusPageGivesTheFields expects the request path
        // "/7.html", so the loader asks a different path than the stream's.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * get blocks for up to 10 s until doInBackground ends. The idle then runs the result callback
     * posted to the main looper.
     */
    private static void run(AsyncTask<Object, Void, ?> task, Object source) throws Exception {
        task.execute(source);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesTheFields() throws Exception {
        // The fields are wrapped in HTML, and the title itself holds a comma, so everything after
        // the sixth number is kept as one title.
        page = "<html><head></head><body>12,1,30,100,9,128,Artist - Song, Live</body></html>";
        run(new MetadataLoader(listener), url);
        assertEquals("/7.html", path);
        assertTrue(agent.startsWith("Mozilla"));
        assertEquals(1, calls.size());
        TrackMetadata m = (TrackMetadata) calls.get(0);
        assertEquals(Arrays.asList(12, 1, 30, 100, 9, 128), Arrays.asList(m.currentListeners, m.status,
                m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate));
        assertEquals("Artist - Song, Live", m.getSongTitle());
    }

    @Test
    public void failuresReportTheUrlAndCodeThenNull() throws Exception {
        page = "<html><body>Stream page</body></html>";
        run(new MetadataLoader(listener), url);
        page = "12,1,30,100,9,128,Song";
        code = 404;
        run(new MetadataLoader(listener), url);
        server.stop(0);
        run(new MetadataLoader(listener), url);
        // Each failure reports onError and then onTrackLoaded(null). A body with no fields gives
        // -3, while both the 404 and a stopped server give -1.
        assertEquals(Arrays.asList(url + " -3", null, url + " -1", null, url + " -1", null), calls);
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        hold = true;
        MetadataLoader task = new MetadataLoader(listener);
        task.execute(url);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The cancel comes after the request arrives but before any reply, and only then is the
        // handler released.
        task.cancel(true);
        release.countDown();
        // Polls up to 200 times at 50 ms, about 10 s, until the task reaches FINISHED.
        for (int i = 0; i < 200 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void tagsOfAClipOrNullWithoutTags() throws Exception {
        String clip = url.replace(";stream.mp3", "clip.mp3");
        int[] keys = {METADATA_KEY_TITLE, METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR, METADATA_KEY_GENRE};
        String[] tags = {"Song", "Artist", "Album", "2001", "Rock"};
        // The shadow stores tags by the exact data-source string, so the reader gets them only for
        // this path.
        for (int i = 0; i < keys.length; i++) ShadowMediaMetadataRetriever.addMetadata(clip, keys[i], tags[i]);
        List<TrackInfo> infos = new ArrayList<>();
        run(new TrackInfoReader(infos::add), clip);
        // No tags are registered for this path, so the reader passes null.
        run(new TrackInfoReader(infos::add), "/data/cache/untagged.mp3");
        TrackInfo info = infos.get(0);
        assertEquals(Arrays.asList(tags), Arrays.asList(info.title, info.artist, info.album, info.year, info.genre));
        assertEquals(Arrays.asList(info, null), infos);
    }
}
