/*
 * Runs the same user-level jobs against every playlist screen listed in screens(), one run per
 * screen name. setUp points Robolectric's media player at the shipped .wav assets, builds real
 * AudioService and AudioCacheService instances and makes binds reach them. It then seeds a saved
 * playlist for screens with podcast tracks and opens the screen through the launcher. After each
 * user action, settle hands any started services to the real instances or runs them inline and
 * then idles the main looper. await polls that loop for results produced off the main thread, rows
 * are reached through a measured and laid-out RecyclerView, and context menu entries are matched
 * by action group.
 */
package com.mivorio.dev677517.app697167;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of every playlist screen, each screen opened from the launcher as a user opens it, with the
 * real AudioService and AudioCacheService bound to it. Each screen ships an asset track (row 0), a remote
 * track (row 1) and a live stream (row 2).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * The {0} pattern puts the screen's name in each test's name; each String becomes the
     * constructor's screen argument.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each screen adds itself here once it has joined the build.
        return Arrays.asList(new Object[][] {
                {"Audio598349"}, {"Audio218823"}, {"Audio598106"}, {"Audio598160"}, {"Audio218827"}, {"Audio218834"}, {"Audio218833"}, {"Audio218835"}, {"Audio598348"}, {"Audio598353"}, {"Audio218829"}, {"Audio218826"}, {"Audio218828"}, {"Audio218825"},
        });
    }

    /**
     * Package prefix: launcher entries hold fully qualified class names, and the screens' service
     * actions begin with it too.
     */
    private static final String P = "com.mivorio.dev677517.app697167.";
    /**
     * Group ids of the row context menu entries; contextAction matches on these and expects each
     * entry's item id to be the row position.
     */
    private static final int GROUP_RINGTONE = 1, GROUP_NOTIFICATION = 2, GROUP_SHARE = 4, GROUP_TRACK_INFO = 6,
            GROUP_DOWNLOAD = 12, GROUP_CANCEL_DOWNLOAD = 13, GROUP_PLAY_CACHED = 15, GROUP_DELETE = 19;

    private final String screen;
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Rebuilt by open, so after restart or recreate the tests fetch activity from it again.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage counts as mounted so that storage-dependent actions go ahead;
        // harmlessMistakesGiveTheirMessages unmounts it on purpose.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each openFd yields a new descriptor, so keying asset sources by start offset lets the
        // screen's own opening of a clip match what is registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String clip : app.getAssets().list("")) {
            if (!clip.endsWith(".wav")) continue;
            AssetFileDescriptor fd = app.getAssets().openFd(clip);
            // Every .wav asset gets a 60000 ms duration and no preparation delay, so players built
            // on it can prepare and seeks up to 60 s stay in range.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService.putCacheMap("audio_cache.dat", null); // the cache of an earlier test's app, which shares its tracks
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Done before the screen opens, so the binds it makes in onCreate find these instances.
        bindServices(audio, cache);
        if (expandable()) {
            // What an earlier expansion saved: LOAD finds it fresh, so no feed is fetched.
            new Playlist.PlaylistLoader(new Playlist(screen + "/playlist", screen, shippedTracks())).save(app, screen + "_playlist.json");
        }
        open();
    }

    @After
    public void tearDown() {
        // The screen's receivers sit in the process-wide LocalBroadcastManager until it stops.
        controller.pause().stop().destroy();
        // Removes the descriptor transform so that it does not carry over into other test classes.
        DataSource.reset();
    }

    /** The screens' binds reach these real services, as they would on a device. */
    static void bindServices(AudioService audio, AudioCacheService cache) {
        Application app = RuntimeEnvironment.getApplication();
        // A bind to AudioService by component gets its binder; the cache is also registered for
        // its exact intent, so a bind with that intent gets the cache's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    static void bindServices() {
        // Fresh services for tests that only need the screens' binds to succeed, such as
        // ScreenStreamInfoTest.
        bindServices(Robolectric.buildService(AudioService.class).create().get(), Robolectric.buildService(AudioCacheService.class).create().get());
    }

    /** Opens the screen through its launcher entry. */
    private void open() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // The screen's index in launcher_classes is its row in the launcher list; a missing entry
        // gives -1 and fails the assertion with the screen's name.
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.launcher_classes)).indexOf(P + screen);
        assertTrue(screen + " is on the launcher", entry >= 0);
        shadowOf(LauncherActivityTest.findList(launcher.getWindow().getDecorView())).performItemClick(entry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The activity is built from the class named in the launcher's intent and receives that
        // intent, so any extras the launcher adds reach the screen; setup runs create, start and
        // resume.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        settle();
    }

    private void restart() throws Exception {
        controller.pause().stop().destroy();
        open();
    }

    /** Hands the services that the screen started to the real ones, and runs the main looper. */
    private void settle() throws Exception {
        // Five rounds, because handling one start can post work that starts or binds further
        // services; each round first idles the looper and then drains the started-service queue.
        for (int round = 0; round < 5; round++) {
            ShadowLooper.idleMainLooper();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    // AudioService starts go to the one real instance the screen is bound to,
                    // which keeps its state visible to the assertions.
                    audio.onStartCommand(started, 0, 1);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    if (started.getAction() != null) cache.onStartCommand(started, 0, 1); // else a bind, which Robolectric lists too
                } else if (!name.equals(FileDownloader.class.getName())) {
                    Object service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class)).create().get();
                    Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, started);
                }
            }
        }
        // One last idle delivers whatever the final round posted, such as broadcasts and toasts.
        ShadowLooper.idleMainLooper();
    }

    private void await(BooleanSupplier done) throws Exception {
        // Polls up to 250 times with 20 ms sleeps, about 5 s in all, settling each time so that
        // results from background threads reach the main looper; the final assertTrue fails the
        // test on a timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            settle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String[] tracks(String kind) {
        // Reads the array named after the screen and the kind, so Audio218827 with titles gives
        // Audio218827_track_titles; when no such array exists, getIdentifier returns 0 and
        // getStringArray then throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName()));
    }

    private boolean expandable() {
        // A screen is expandable when any of its shipped track types is podcast; such entries are
        // left out of shippedTracks and out of the seeded playlist.
        return Arrays.asList(tracks("types")).contains("podcast");
    }

    /** The tracks that need no expanding. */
    private java.util.List<AudioItem> shippedTracks() {
        java.util.List<AudioItem> items = new java.util.ArrayList<>();
        String[] titles = tracks("titles"), descriptions = tracks("descriptions"), files = tracks("files"), types = tracks("types");
        // The four arrays are parallel, and titles sets the count.
        for (int i = 0; i < titles.length; i++) {
            if (!"podcast".equals(types[i])) items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.parse(types[i])));
        }
        return items;
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out the list at 480 by 1600 each time makes sure view holders exist
        // for the rows the tests reach.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private View row(int position) {
        // Throws a NullPointerException when the position has no laid-out holder, for example a
        // row below the 1600 px height.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Long-presses a row and picks the entry of the given action group, if the menu shows it. */
    private boolean contextAction(int position, int group) throws Exception {
        // Builds the menu as a long press would, through the row's createContextMenu; a false
        // result means no entry of that group was offered, which
        // cacheEntriesFollowTheTrackCacheState relies on.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertEquals(position, item.getItemId());
                // The selection goes straight to the activity, and settle then runs any services
                // it started.
                activity.onContextItemSelected(item);
                settle();
                return true;
            }
        }
        return false;
    }

    private void canWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this app's uid, which decides whether the app may
        // change system settings such as the default sounds.
        shadowOf((android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String shownText(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playlistRowsShowTheTracksUpGoesToTheLauncherAndRefreshExpandsAgain() throws Exception {
        // Expandable screens show the seeded playlist, so the row count equals the number of
        // shipped tracks.
        assertEquals(shippedTracks().size(), list().getAdapter().getItemCount());
        assertEquals(tracks("titles")[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        if (expandable()) {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            // Refresh starts the expansion service with a screen-specific action instead of
            // reusing the saved playlist.
            assertEquals(P + screen + ".PlaylistManager.action.EXPAND", shadowOf(app).getNextStartedService().getAction());
        }
        // The title comes from the screen's own _activity_title string.
        assertEquals(activity.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName())),
                activity.getTitle().toString());
    }

    @Test
    public void tapPlaysAndTheControlsDrivePlayback() throws Exception {
        row(0).performClick();
        settle();
        // An extra 100 ms of looper time lets delayed playback work run before the state is read.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        // The now-playing title is filled in asynchronously, so the test waits for it instead of
        // asserting at once.
        await(() -> shownText(R.id.track_title).contains(tracks("titles")[0]));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audio.getState());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        // 30000 lies inside the registered 60000 ms duration, and the check allows up to one
        // second past the seek point.
        audio.seekTo(30000);
        settle();
        assertTrue(audio.getPosition() >= 30000 && audio.getPosition() < 31000);

        // Next and prev move through the playlist in order, from 0 to 1 and back.
        click(R.id.next);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        // Paused, the time blinks; on a closed screen it stops.
        click(R.id.pause);
        // The view is taken before restart destroys this activity; its visibility must then stay
        // fixed over 500 ms of looper time.
        View time = activity.findViewById(R.id.time_current);
        restart();
        int shown = time.getVisibility();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(shown, time.getVisibility());
        // Stop comes from the new screen's menu and still reaches the shared AudioService.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        settle();
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
    }

    @Test
    public void repeatAndShuffleModesAreKeptAcrossARestartAndShuffledRowsPlayWhatTheyShow() throws Exception {
        row(0).performClick();
        settle();
        click(R.id.indicator_repeat);
        // The first repeat toast names the mode that one click reaches from the default, and it is
        // compared again after the restart.
        String first = toast();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
        // Under shuffle each row must play the title it shows, so the adapter's order and the
        // service's order have to agree.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            String shown = ((TextView) row(i).findViewById(R.id.row_title)).getText().toString();
            row(i).performClick();
            settle();
            assertEquals(shown, audio.getCurrentItem().title);
        }
        restart();
        click(R.id.indicator_repeat);
        // A different message after the restart shows that the repeat mode was kept and moved on
        // from the saved one; shuffle, kept as on, now turns off.
        assertNotEquals(first, toast());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), toast());
    }

    @Test
    public void trackInfoShowsProgressThenTheTrackFieldsAndSurvivesRotation() throws Exception {
        // Track info for the asset row opens a dialog, and its title field appears only once the
        // info has been read, hence the wait.
        assertTrue(contextAction(0, GROUP_TRACK_INFO));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(tracks("titles")[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        int pathHeading = app.getResources().getIdentifier(screen + "_track_info_path", "string", app.getPackageName());
        // Screens without a _track_info_path string get 0 from getIdentifier and skip this heading
        // check.
        if (pathHeading != 0) assertEquals(activity.getString(pathHeading), ((TextView) info.findViewById(R.id.description_heading)).getText().toString());

        // recreate replaces the activity, so activity is fetched again before dialog 2 is shown on
        // it.
        controller.recreate();
        activity = controller.get();
        settle();
        // Android shows the restored managed dialog again; Robolectric's activity leaves that to the test.
        activity.showDialog(2);
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals(tracks("titles")[0], ((TextView) again.findViewById(R.id.title_text)).getText().toString());

        if (expandable()) {
            // Rotated while the asset's info is still read, before the list has loaded again.
            PausedExecutorService reads = new PausedExecutorService();
            // Paused async tasks keep the info read pending across the recreate; runAll then
            // finishes it against the new screen.
            ShadowPausedAsyncTask.overrideExecutor(reads);
            assertTrue(contextAction(0, GROUP_TRACK_INFO));
            controller.recreate();
            activity = controller.get();
            activity.showDialog(3); // restored as Android restores it, before the manager has run
            reads.runAll();
            await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            assertEquals(tracks("titles")[0], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        }
    }

    @Test
    public void setAsNotificationSoundAsksForPermissionsThenSetsIt() throws Exception {
        // Without write-settings access the action must ask first, either through a dialog or by
        // starting an activity.
        canWriteSettings(false);
        assertTrue(contextAction(0, GROUP_NOTIFICATION));
        assertTrue(ShadowDialog.getLatestDialog() != null || shadowOf(activity).peekNextStartedActivity() != null);

        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Drains the activity that the first attempt may have started, so later checks do not see
        // it.
        shadowOf(activity).getNextStartedActivity();
        assertTrue(contextAction(0, GROUP_NOTIFICATION));
        // The sound is set by a started service, so the test polls the default notification URI
        // until it is set.
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

        // Row 2 is the live stream; the refusal message names the kind of sound.
        assertTrue(contextAction(2, GROUP_NOTIFICATION));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), toast());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        assertTrue(contextAction(0, GROUP_SHARE));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // A chooser wraps the send intent, and its EXTRA_INTENT holds the real one.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The assertion message is the shared text itself, so a failure shows what was sent.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains(tracks("titles")[0]));
    }

    @Test
    public void cacheEntriesFollowTheTrackCacheState() throws Exception {
        String uri = tracks("files")[1];
        // Row 1 is the remote track: downloading puts its URI in the cache, and cancelling leaves
        // it not downloaded.
        assertTrue(contextAction(1, GROUP_DOWNLOAD));
        assertTrue(cache.containsItem(uri));
        assertTrue(contextAction(1, GROUP_CANCEL_DOWNLOAD));
        assertFalse(cache.isDownloaded(uri));

        // Fakes a finished download by writing a three-byte file at the cache's path for the URI
        // and then setting its downloaded flag.
        File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        cache.setItemFlag(uri, true);
        settle();
        // Once the track is downloaded, the download entry is gone and play-cached appears;
        // playing from the cache is not streaming.
        assertFalse(contextAction(1, GROUP_DOWNLOAD));
        assertTrue(contextAction(1, GROUP_PLAY_CACHED));
        assertFalse(audio.isStreaming());
        assertTrue(contextAction(1, GROUP_DELETE));
        // The file is removed asynchronously, so the test waits for it to disappear.
        await(() -> !file.exists());
    }

    @Test
    public void harmlessMistakesGiveTheirMessages() throws Exception {
        // With nothing playing, going to the current track only shows a toast.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), toast());

        // Even with both permissions granted, unmounted storage stops the notification sound with
        // its own message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(contextAction(0, GROUP_NOTIFICATION));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)), toast());
    }
}
