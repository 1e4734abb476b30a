/*
 * Exercises the behaviour that MivorioActivity gives every playlist screen, through Screen, a
 * small subclass built on the audio_main layout. open sets Screen's static reachable flag before
 * Robolectric creates, starts and resumes the activity, so each test chooses whether an up path
 * exists. The tests check how time labels are formatted and that the content hook runs inside
 * super.onCreate. They also check that the toolbar title shows, that up navigation depends on
 * reachability, and that PlaylistAdapter draws rows, marks the current one and passes taps and
 * long presses back to the screen.
 */
package com.mivorio.dev677517.app697167;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    /** The least screen: its hooks answer as the playlist screens' do. */
    public static class Screen extends MivorioActivity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
        /**
         * Static so that open can set it before the activity exists; it keeps its value for later
         * tests until open is called again.
         */
        static boolean reachable = true;
        RecyclerView recyclerAfterSuper;
        /**
         * Both start at -2 so that a callback with any row index, including 0, visibly changes
         * them.
         */
        int clicked = -2, contextRow = -2;

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Read straight after super.onCreate; the tests use it to show that setContentView()
            // had already run inside it.
            recyclerAfterSuper = (RecyclerView) findViewById(R.id.recycler);
            setToolbarTitle(R.string.menu_refresh);
        }
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected void onToolbarSwatchReady(int backgroundColor, int textColor) { }
        @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected boolean isDetailActivity() { return false; }
        /**
         * Reachable only when the flag is set and ThemeChecker's check for "material" also passes
         * on this screen.
         */
        @Override protected boolean isParentReachable() { return reachable && new ThemeChecker().check(this, "material"); }
        @Override public void onItemClick(int position) { clicked = position; }
        @Override public void onCreateItemContextMenu(ContextMenu menu, int position) { contextRow = position; }
    }

    private static Screen open(boolean reachable) {
        Screen.reachable = reachable;
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        return controller.get();
    }

    @Test
    public void timeLabelsAreMinutesAndSeconds() {
        // Milliseconds become m:ss with the seconds truncated: 999 gives 0 seconds, 65000 gives 1
        // minute 5 seconds, and 4500000 gives 75 minutes with no hour field.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65_000));
        assertEquals("75:00", TimeFormat.format(4_500_000));
    }

    @Test
    public void contentHookRunsInsideSuperOnCreateAndTitleShows() {
        Screen screen = open(true);
        // The view found after super.onCreate is already the layout's DetachingRecyclerView, so
        // the layout was set before super.onCreate returned.
        assertTrue(screen.recyclerAfterSuper instanceof DetachingRecyclerView);
        ActionBar bar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.menu_refresh), bar.getTitle().toString());
        // A reachable parent also turns on the home-as-up arrow.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void upGoesToTheParentOnlyWhenReachable() {
        Screen screen = open(true);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        // Up is consumed, starts LauncherActivity and finishes this screen.
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        Screen closed = open(false);
        // With no reachable parent the home item is not handled: nothing starts, the screen stays
        // open and the up arrow is off.
        assertFalse(closed.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(closed).getNextStartedActivity());
        assertFalse(closed.isFinishing());
        assertTrue((closed.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0);
    }

    @Test
    public void adapterShowsTracksMarksCurrentAndPassesTapsAndLongPresses() {
        Screen screen = open(true);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
        // Three asset tracks built from parallel arrays, one entry per track, with blank
        // descriptions.
        Playlist playlist = expander.expand(new String[] { "a.mp3", "b.mp3", "c.mp3" },
                new String[] { "A", "B", "C" }, new String[] { "", "", "" },
                new String[] { "asset", "asset", "asset" }).build();
        RecyclerView recycler = screen.recyclerAfterSuper;
        recycler.setLayoutManager(new LinearLayoutManager(screen));
        // The screen is passed as both the click listener and the context listener, so taps land
        // in clicked and contextRow.
        PlaylistAdapter adapter = new PlaylistAdapter(screen, screen, screen, null, R.layout.audio_list_row_audio218827);
        recycler.setAdapter(adapter);
        // With no playlist set, the adapter is empty and an out-of-range getItem answers null
        // instead of throwing.
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getItem(0));

        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Paused;
        adapter.setPlaylist(playlist);
        // Idling the main looper lets the RecyclerView bind and lay out the rows after
        // setPlaylist.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, recycler.getChildCount());
        assertNull(adapter.getItem(3));
        for (int i = 0; i < 3; i++) {
            View row = recycler.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.row_title);
            assertEquals(playlist.getItem(i).title, title.getText().toString());
            boolean current = i == 1;
            // Only the current row, index 1, has a bold title; a null typeface counts as not bold.
            assertEquals(current, title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0);
            View state = row.findViewById(R.id.row_state);
            // While the player is Paused, the state view shows on the current row and is gone on
            // the others.
            assertEquals(current ? View.VISIBLE : View.GONE, state.getVisibility());
        }

        // A tap on row 2 reports position 2 to the screen, and a long press on row 1 reports
        // position 1.
        recycler.getChildAt(2).performClick();
        assertEquals(2, screen.clicked);
        recycler.getChildAt(1).performLongClick();
        assertEquals(1, screen.contextRow);

        // Once the player is Stopped, even the current row hides its state view, so the indicator
        // follows the player state and not just the index.
        playlist.playerState = AudioService.PlayerState.Stopped;
        adapter.setPlaylist(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, recycler.getChildAt(1).findViewById(R.id.row_state).getVisibility());
    }
}
