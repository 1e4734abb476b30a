/*
 * Runs AudioCacheService against a local HTTP server and captures the services it starts instead
 * of letting the system run them. runStartedServices hands each captured intent to a fresh
 * AudioCacheSaver or AudioCacheLoader, or to the single FileDownloader. It then idles the main
 * looper so broadcasts arrive in order. Status broadcasts and the cache and downloader error
 * broadcasts become short strings in events, which each test compares with the sequence it
 * expects. AsyncTasks run inline, and external storage is reported as mounted so files can be
 * written.
 */
package com.mivorio.dev677517.app697167;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev677517.app697167.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of the app's action and extra names, e.g. P + extra.FILE.
	 */
	private static final String P = "com.mivorio.dev677517.app697167.";
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	/**
	 * The server's handler thread reads this and cancelIntent, hence volatile; the cancel test
	 * sets cancelIntent before the slow download runs.
	 */
	private volatile FileDownloader downloader;
	private volatile Intent cancelIntent;
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs AsyncTask work on the calling thread, so it has finished before the next line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Only .mp3 paths are served as audio; every other path is text/html, which the errors
			// test expects to be rejected.
			ex.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
			// Declares 2000 bytes but writes them as two halves of 1000, so a cancel can land
			// between them; a complete download is 2000 bytes long.
			ex.sendResponseHeaders(200, 2000);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[1000]);
				out.flush();
				// The slow track is cancelled half way, as a screen would do through the service.
				if (path.startsWith("/slow"))
					downloader.onStartCommand(cancelIntent, 0, 2);
				out.write(new byte[1000]);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		downloader = Robolectric.setupService(FileDownloader.class);
		listen(P + "AudioCache.broadcast.STATUS_CHANGE", P + "extra.STATUS");
		listen(P + "AudioCache.broadcast.ERROR", P + "extra.ERROR_MESSAGE");
		listen(P + "FileDownloader.broadcast.ERROR", P + "extra.ERROR_MESSAGE");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void listen(String action, final String extra) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String uri = intent.getStringExtra(P + "extra.FILE");
				// e.g. STATUS_CHANGE for base + a.mp3 with status QUEUED is recorded as
				// a.mp3:QUEUED; an intent with no file from this server records just its extra.
				events.add((uri != null && uri.startsWith(base) ? uri.substring(base.length()) + ":" : "")
						+ intent.getStringExtra(extra));
			}
		}, filter);
	}

	/** Runs every service the code started, the way their IntentServices would, then the broadcasts. */
	private void runStartedServices() {
		Intent i;
		// Drains the queue, including services started while earlier ones were handled, until none
		// is left.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			String name = i.getComponent().getShortClassName();
			if (name.endsWith("AudioCacheSaver"))
				Robolectric.setupService(AudioCacheSaver.class).onHandleIntent(i);
			else if (name.endsWith("AudioCacheLoader"))
				Robolectric.setupService(AudioCacheLoader.class).onHandleIntent(i);
			else
				downloader.onHandleIntent(i);
			// Idling after each intent delivers its broadcasts before the next service runs,
			// keeping events in order.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private AudioCacheService startService(ServiceController<AudioCacheService> controller) {
		AudioCacheService service = controller.create().get();
		service.setCurrentFile("audio_cache.dat");
		// Whatever choosing the cache file started is run before the test goes on.
		runStartedServices();
		return service;
	}

	@Test
	public void downloadsTracksSavesThemAndFindsThemAgain() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
		AudioCacheService service = startService(controller);
		assertTrue(service.download(base + "a.mp3"));
		assertTrue(service.download(base + "b.mp3"));
		// While tracks are queued, the service runs in the foreground with the downloading
		// notification.
		assertEquals(app.getString(R.string.status_downloading),
				shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
		events.clear();
		// Only now are the two queued downloads run, one after the other.
		runStartedServices();

		assertEquals(Arrays.asList("a.mp3:QUEUED", "b.mp3:QUEUED", "a.mp3:DOWNLOADING", "a.mp3:DOWNLOADED",
				"b.mp3:DOWNLOADING", "b.mp3:DOWNLOADED"), events);
		File a = new File(service.getFilePath(base + "a.mp3"));
		// The full 2000 bytes, so both halves of the body arrived.
		assertEquals(2000, a.length());
		assertTrue(service.isDownloaded(base + "b.mp3"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// Asked again, a cached track is READY at once and no notification is left behind.
		assertTrue(service.download(base + "a.mp3"));
		// A cached track skips the queue and the notification entirely.
		assertEquals(CacheItemState.READY, service.getCacheItem(base + "a.mp3").state);
		assertTrue(shadowOf(service).isForegroundStopped());

		// A new instance reads the saved cache file.
		controller.destroy();
		// Runs what destroying the service started, which saves the cache file.
		runStartedServices();
		// The in-process map for this file is set to null, so the restarted instance's entries
		// have to come from the saved file.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		// An entry made before the cache file is chosen is kept when it is.
		restarted.setItemFlag(base + "c.mp3", true);
		restarted.setCurrentFile("audio_cache.dat");
		runStartedServices();
		// c.mp3 was never downloaded; it counts as downloaded only because its flag was set before
		// the file was chosen.
		assertTrue(restarted.isDownloaded(base + "c.mp3"));
		assertTrue(restarted.isDownloaded(base + "a.mp3"));
		assertTrue(restarted.isDownloaded(base + "b.mp3"));
		assertEquals(a.getAbsolutePath(), restarted.getFilePath(base + "a.mp3"));

		// DELETE removes the file.
		Intent delete = new Intent(P + "AudioCache.action.DELETE");
		delete.putExtra(P + "extra.FROM_URI", base + "a.mp3");
		// Delivered as a start command with startId 1, then the looper is idled for the file
		// removal and its broadcasts.
		restarted.onStartCommand(delete, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.exists());
		assertFalse(restarted.isDownloaded(base + "a.mp3"));
	}

	@Test
	public void cancelledDownloadIsNotCached() {
		AudioCacheService service = startService(Robolectric.buildService(AudioCacheService.class));
		String uri = base + "slow.mp3";
		events.clear();
		service.download(uri);
		Intent request = shadowOf(app).getNextStartedService();
		// The cancel intent is taken off the queue and kept, not run, so the server can deliver it
		// in the middle of the body.
		service.cancelDownload(uri);
		cancelIntent = shadowOf(app).getNextStartedService();
		// Runs the download on the test thread; the server handler calls onStartCommand with the
		// cancel while this read is in progress.
		downloader.onHandleIntent(request);
		shadowOf(Looper.getMainLooper()).idle();

		// No DOWNLOADED event: the cancel came after the first 1000 bytes, and no partial file is
		// kept.
		assertEquals(Arrays.asList("slow.mp3:QUEUED", "slow.mp3:DOWNLOADING", "slow.mp3:CANCELLED"), events);
		assertFalse(service.isDownloaded(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void errorsGiveTheirMessages() {
		AudioCacheService service = startService(Robolectric.buildService(AudioCacheService.class));
		// A file that cannot be deleted (a folder with content).
		String key = base + "kept.mp3";
		service.setItemFlag(key, true);
		String path = service.getFilePath(key);
		// A folder with a child at the cache path makes the deletion fail.
		assertTrue(new File(path, "x").mkdirs());
		events.clear();
		// true means the request was accepted; the failure comes afterwards as an error broadcast
		// carrying the path.
		assertTrue(service.deleteCachedFile(key));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("kept.mp3:" + app.getString(R.string.unable_to_delete_file, path)), events);

		// A page where audio was asked for is an error of the download.
		events.clear();
		assertTrue(service.download(base + "page"));
		runStartedServices();
		assertTrue(events.toString(), events.contains("page:ERROR"));
		// Both the ERROR status and the MIME message arrive; the test does not fix their order.
		assertTrue(events.toString(), events.contains("page:Unacceptable MIME type text/html"));
		assertFalse(new File(service.getFilePath(base + "page")).exists());

		// FileDownloader: a request without TO_PATH; a CANCEL request reaching the queue reports nothing.
		events.clear();
		// No action and no TO_PATH: this produces the only event, error_invalid_parameters.
		downloader.onHandleIntent(new Intent().putExtra(P + "extra.FROM_URI", base + "a.mp3"));
		// A CANCEL handled from the queue adds no event, so events holds just one message.
		downloader.onHandleIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + "a.mp3"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(app.getString(R.string.error_invalid_parameters)), events);
	}
}
