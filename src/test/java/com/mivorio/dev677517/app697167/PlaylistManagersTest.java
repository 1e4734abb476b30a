/*
 * Runs the same LOAD, EXPAND, SAVE and CANCEL checks against each <screen>_PlaylistManager
 * IntentService, loading the class by name for every parameter. setUp starts a local HTTP server
 * that serves a fixed RSS feed, creates the manager through a ServiceController, and records each
 * manager broadcast as its action suffix plus ":STATUS" when a status extra is present. run builds
 * a job intent and calls onHandleIntent directly on the test thread, then idles the main looper so
 * the broadcasts arrive. The manager's static status, held-playlist and hold methods are found by
 * signature through staticMethod. useArrays swaps in fake resource arrays so the track files can
 * point at the local server.
 */
package com.mivorio.dev677517.app697167;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Each manager, started by the intents its screen sends, runs LOAD, EXPAND, SAVE and CANCEL. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * All job extras share this key prefix; run and the receiver append the extra name to it.
     */
    private static final String X = "com.mivorio.dev677517.app697167.PlaylistManager.extra.";
    /**
     * The feed has three items: one with an enclosure and full metadata, one with no enclosure,
     * and one with only an enclosure. The tests expect the item without an enclosure to be left
     * out, so the feed expands to two tracks.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title>"
            + "<item><title>One</title><description>First</description><itunes:author>Host</itunes:author><pubDate>Wed, 01 Jan 2020 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Note</title></item>"
            + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item></channel></rss>";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        final List<Object[]> list = new ArrayList<>();
        // Each screen name becomes one parameter, and the test runs are named after it.
        for (String n : "218823 218825 218826 218827 218828 218829 218833 218834 218835 598106 598160 598348 598349 598353".split(" ")) {
            list.add(new Object[] { "Audio" + n });
        }
        return list;
    }

    private final String screen;
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String feed;
    private Class<?> cls;
    private ServiceController<IntentService> controller;
    private IntentService manager;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagersTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Binding to port 0 lets the system choose a free port, which is read back to build the
        // feed URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            final byte[] body = RSS.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
        // The manager class is named after the screen, so one test body serves every screen.
        cls = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
        manager = (IntentService) cls.getConstructor().newInstance();
        // The ServiceController wraps the existing instance and runs its onCreate. The same
        // controller is destroyed later in expandSaveAndLoad.
        controller = ServiceController.of(manager, null).create();
        final String prefix = "com.mivorio.dev677517.app697167." + screen + ".PlaylistManager.broadcast.";
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String status = intent.getStringExtra(X + "STATUS");
                // The shared action prefix is stripped and the status appended, so a not-loaded
                // broadcast with status STALE is recorded as PLAYLIST_NOT_LOADED:STALE.
                broadcasts.add(intent.getAction().substring(prefix.length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Gives the manager resource arrays 1-4: files, titles, descriptions, types. */
    private void useArrays(String... files) throws Exception {
        // The titles array is supplied twice, serving as both the titles and the descriptions, so
        // descriptions equal titles.
        final String[] titles = { "Clip", "Feed", "Song" }, types = { "asset", "podcast", "remote" };
        // Replacing the manager's base context means that its getResources call returns the fake
        // arrays. This must happen after create in setUp and before the job runs.
        final Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        base.set(manager, PlaylistTest.withArrays(app, files, titles, titles, types));
    }

    private Method staticMethod(Class<?> returns, Class<?>... params) {
        for (Method m : cls.getDeclaredMethods()) {
            // Returns the first static method whose return and parameter types match exactly; if
            // none matches, the test fails with an AssertionError.
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns && Arrays.equals(m.getParameterTypes(), params)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError(returns + " method missing in " + cls);
    }

    private PlaylistStatus status() throws Exception {
        // The status lookup takes a ContextWrapper, so the application itself is passed in.
        return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, app);
    }

    private Playlist held() throws Exception {
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    private void hold(Playlist playlist) throws Exception {
        staticMethod(void.class, Playlist.class).invoke(null, playlist);
    }

    /** Runs one job as the worker thread does and returns the broadcasts it sent. */
    private List<String> run(String job, Object... extras) throws Exception {
        final Intent intent = new Intent("com.mivorio.dev677517.app697167." + screen + ".PlaylistManager.action." + job, null, app, cls);
        // Extras come as name and value pairs. Long and Boolean values are put as their own types
        // and any other value is cast to String.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) intent.putExtra(X + extras[i], (Long) extras[i + 1]);
            else if (extras[i + 1] instanceof Boolean) intent.putExtra(X + extras[i], (Boolean) extras[i + 1]);
            else intent.putExtra(X + extras[i], (String) extras[i + 1]);
        }
        // Resource ids 1 to 4 select the arrays in the order useArrays passes them: files, titles,
        // descriptions, types.
        intent.putExtra(X + "FILES_RES_ID", 1).putExtra(X + "TITLES_RES_ID", 2).putExtra(X + "DESCRIPTIONS_RES_ID", 3).putExtra(X + "TRACK_TYPES_RES_ID", 4);
        // Clearing first means only this job's broadcasts are returned, as a copy that later jobs
        // cannot change.
        broadcasts.clear();
        final Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(broadcasts);
    }

    private void holdShell() throws Exception {
        // Builds a playlist with settings but no tracks and holds it, so that EXPAND fills it and
        // keeps its key, modes and owner.
        final Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.key = screen + "/playlist_1";
        shell.loadMode = Playlist.LoadMode.AUTOMATIC;
        shell.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shell.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shell.ownerClassName = screen;
        hold(shell.build());
    }

    @Test
    public void expandSaveAndLoad() throws Exception {
        useArrays("clip1.wav", feed, "http://127.0.0.1/song.mp3");
        holdShell();
        // With SAVE_AFTER_EXPANDING, one EXPAND job both expands and saves, and broadcasts the two
        // results in that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run("EXPAND", "FILENAME", "p.json", "SAVE_AFTER_EXPANDING", true));
        assertEquals(PlaylistStatus.SAVED, status());
        final Playlist expanded = held();
        assertEquals(screen + "/playlist_1", expanded.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(screen, expanded.ownerClassName);
        // Four tracks are the clip, the two feed items that have enclosures, and the song; index 1
        // is the first episode.
        assertEquals(4, expanded.size());
        final AudioItem episode = expanded.getItem(1);
        assertEquals("http://127.0.0.1/1.mp3", episode.uri);
        // The episode takes its author as the artist and the channel title as the album; its year
        // comes from the item's pubDate.
        assertTrue("One".equals(episode.title) && "Host".equals(episode.artist) && "Feed".equals(episode.album) && "2020".equals(episode.year));
        assertTrue(episode.isCacheable() && expanded.getItem(0).isAsset());

        // The current index is changed before saving, to show that it survives the save and load
        // round trip.
        expanded.setCurrentIndex(2);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run("SAVE", "FILENAME", "p.json"));
        assertEquals(PlaylistStatus.SAVED, status());
        // The max age is 86400000 ms, 24 hours, so a file that has just been written loads and is
        // reported as FRESH.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run("LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PlaylistStatus.FRESH, status());
        final Playlist loaded = held();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded) && loaded.hasSameOrder(expanded));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("2020", loaded.getItem(1).year);

        final File file = app.getFileStreamPath("p.json");
        // Backdating the file by 90000000 ms, 25 hours, exceeds the 24-hour limit, so the load is
        // refused with STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 90000000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run("LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PlaylistStatus.STALE, status());
        // The test expects a max age of 0 to load the backdated file anyway and report FRESH.
        run("LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", 0L);
        assertEquals(PlaylistStatus.FRESH, status());
        // Truncated JSON makes the next load fail with ERROR_LOADING, unlike a missing file, which
        // gives NOT_FOUND.
        try (FileWriter out = new FileWriter(file)) {
            out.write("{\"tracks\": [");
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run("LOAD", "FILENAME", "p.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run("LOAD", "FILENAME", "none.json"));

        // Both an empty filename and a null held playlist make SAVE fail with ERROR_SAVING.
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run("SAVE", "FILENAME", ""));
        hold(null);
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run("SAVE", "FILENAME", "p.json"));
        controller.destroy();
        // The status is still readable after the service is destroyed, and it keeps the last
        // result.
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void failedAndCancelledJobs() throws Exception {
        // The server has no /gone context, so fetching the feed fails; EXPAND reports
        // ERROR_EXPANDING and writes no file.
        useArrays("clip1.wav", feed.replace("/feed", "/gone"), "http://127.0.0.1/song.mp3");
        holdShell();
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), run("EXPAND", "FILENAME", "p.json", "SAVE_AFTER_EXPANDING", true));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(app.getFileStreamPath("p.json").exists());

        final Intent cancel = new Intent("com.mivorio.dev677517.app697167." + screen + ".PlaylistManager.action.CANCEL", null, app, cls);
        // CANCEL is delivered through onStartCommand, not as a job. The test expects both the
        // EXPAND and the LOAD that follow to report themselves cancelled.
        manager.onStartCommand(cancel, 0, 1);
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), run("EXPAND", "FILENAME", "p.json", "SAVE_AFTER_EXPANDING", true));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), run("LOAD", "FILENAME", "p.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
