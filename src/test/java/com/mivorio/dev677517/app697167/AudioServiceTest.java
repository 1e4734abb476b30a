/*
 * Exercises AudioService under Robolectric by sending it start commands, then checking its state,
 * the playlist's current index and the local broadcasts it sends. setUp registers the two asset
 * clips with ShadowMediaPlayer as one-second media. It installs a receiver that records every
 * service broadcast and each reported state, then creates the service and gives it a two-track
 * playlist. Tests drive the service through command, which idles the main looper so that posted
 * work and broadcasts have landed before any assertion, and they read results back through last.
 * Tests that need a clip to finish advance looper time past its 1000 ms length with idleFor.
 */
package com.mivorio.dev677517.app697167;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Keeps the EXTRA_STATE of each state-change broadcast in arrival order, so a test can assert
     * the whole sequence of transitions and not only the final state.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Holds every broadcast received in arrival order; last scans it for the newest one of a given
     * action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // A clip's descriptor is new on every open: the clips are told apart by their offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String clip : new String[] {"clip1.wav", "clip2.wav"}) {
            AssetFileDescriptor fd = context.getAssets().openFd(clip);
            // The data source key must equal the one the service builds when it opens the same
            // asset, and because of the transform that key depends only on the offset.
            // MediaInfo(1000, 0) gives each clip a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent's categories must all be present in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
                if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                }
            }
        }, filter);
        playlist = new Playlist("Audio218828/playlist_0", "Clips", new ArrayList<>(Arrays.asList(
                new AudioItem("One", null, "clip1.wav", AudioItem.TrackType.ASSET),
                new AudioItem("Two", null, "clip2.wav", AudioItem.TrackType.ASSET))));
        // The service is only created, not started; each test starts it by calling onStartCommand
        // through command.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // Clears the descriptor transform installed in setUp so that it does not carry over into
        // later tests.
        DataSource.reset();
    }

    private void command(String action, int index) {
        // Flags are 0 and the start id is fixed at 1, and the track index travels in
        // EXTRA_TRACK_INDEX. Idling the main looper afterwards runs whatever the service posted,
        // so state and broadcasts are settled on return.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the most recent broadcast with this action, or null if none has arrived since setUp.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** The Play button sends index -1 when no track is current: the first track plays. */
    @Test
    public void playPauseResumeStop() {
        // Before any track is loaded, the service reports a position of -1.
        assertEquals(-1, service.getPosition());
        command(service.getPlayAction(), -1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals("One", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertTrue(last(AudioService.BROADCAST_TRACK_CHANGED) != null);
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        service.seekTo(400);
        // The seek is reported through a position broadcast that is delivered only once the looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
        command(service.getPauseAction(), 0);
        command(service.getPlayAction(), 0);
        // Resuming after a pause continues from the paused point instead of restarting, so the
        // position lies between the 400 ms seek and the 1000 ms end.
        assertTrue(service.getPosition() >= 400 && service.getPosition() < 1000);
        command(service.getStopAction(), 0);
        // The Preparing state appears only once, because the resume after the pause goes straight
        // back to Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        // Stopping releases the track, which brings the position back to -1.
        assertEquals(-1, service.getPosition());
        assertFalse(service.hasTrack());
    }

    @Test
    public void nextAndPrevChangeTrack() {
        command(service.getPlayAction(), 0);
        // Next moves from track 0 to track 1 and keeps playing; Prev then returns to track 0.
        command(service.getNextAction(), 0);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        command(service.getPrevAction(), 0);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    /** At the end of the last track ALL_TRACKS wraps, ONE_TRACK plays it again and OFF stops. */
    @Test
    public void endOfTrackFollowsRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Playback starts on the last track, index 1. Idling for 1100 ms passes its 1000 ms end,
        // and ALL_TRACKS then wraps the index to 0.
        command(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, track 0 ends after a further 1100 ms and starts again, so the index
        // stays 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, Next moves to the last track, index 1. When that track ends nothing
        // follows, so the index stays 1 and the service stops.
        command(service.getNextAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableTrackSendsError() {
        String url = "http://127.0.0.1/missing.mp3";
        // Opening this URL makes the shadow player throw the given IOException, which produces the
        // failure the test checks for.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not found"));
        playlist = new Playlist("Audio218828/playlist_1", "Radio", new ArrayList<>(Arrays.asList(
                new AudioItem("Radio", null, url, AudioItem.TrackType.LIVE_STREAM))));
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        // The failure leaves the service stopped and sends an error whose message is built from
        // the track title.
        assertTrue(service.isStopped());
        assertEquals("Cannot play Radio", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        // A live stream that ends loses its name.
        assertEquals(null, service.getNowPlayingText());
    }

    /** Cache and play after the screen is gone: the playlist is loaded again, then played. */
    @Test
    public void playForAnotherPlaylistWaitsForItsLoad() {
        Playlist other = new Playlist("Audio218829/playlist_0", "Other", new ArrayList<>(Arrays.asList(
                new AudioItem("Three", null, "clip2.wav", AudioItem.TrackType.ASSET))));
        // The intent names a playlist other than the current one and carries a title. The service
        // only shows the title and waits in the stopped state.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, other.id).putExtra(AudioService.EXTRA_TITLE, "Three"), 0, 1);
        assertTrue(service.isStopped());
        assertEquals("Three", service.getNowPlayingText());
        // Loading a playlist whose id differs from the requested one does not start playback. The
        // requested playlist is swapped in and played once the looper runs.
        AudioService.onPlaylistLoaded(playlist);
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertTrue(service.isPlaying());
    }

    /** A downloaded track plays from its cached file; one not cached streams from its URL. */
    @Test
    public void cachedTrackPlaysFromItsFile() throws IOException {
        String url = "http://127.0.0.1/one.mp3";
        // The static cache directory is set before the map is built, so that getFilePath points
        // into the app's cache directory.
        AudioCacheMap.directory = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFlag(url, true);
        // An empty file is created at the cached path so that the path exists on disk when the
        // service checks it.
        new File(cache.getFilePath(url)).createNewFile();
        AudioCacheService.putCacheMap(AudioService.CACHE_FILE, cache);
        // Both sources are registered so that either path prepares; isStreaming is what tells
        // which one the service chose.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(url)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        playlist = new Playlist("Audio218828/playlist_2", "Remote", new ArrayList<>(Arrays.asList(
                new AudioItem("One", null, url, AudioItem.TrackType.REMOTE))));
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // Clearing the cached flag makes the next play of the same track stream from its URL.
        cache.setFlag(url, false);
        command(service.getPlayAction(), 0);
        assertTrue(service.isStreaming());
        // The shared cache map is removed so that later tests start without it.
        AudioCacheService.putCacheMap(AudioService.CACHE_FILE, null);
    }
}
