/*
 * Runs the app's LauncherActivity under Robolectric, with the services that screens bind made
 * ready first, and prints the visible texts of its window. When the screen system property is set,
 * the run clicks that row of the launcher list and builds the activity the click started. That
 * activity then replaces the launcher as the one printed.
 */
package com.mivorio.dev677517.app697167;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: runs the app under Robolectric and prints what the launcher shows, or, with
 * -Dscreen=N, what the screen of launcher entry N shows once it is open.
 * mvn -q test -Dtest=Start [-Dscreen=N]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // The services that the screens bind run here as they would on a device.
        ScreenJobsTest.bindServices();
        // setupActivity takes the launcher through create, start and resume, so its list exists
        // before it is searched.
        Activity shown = Robolectric.setupActivity(LauncherActivity.class);
        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty()) {
            // The property is parsed as a list position, so -Dscreen=2 clicks the third row, and a
            // value that is not a number throws NumberFormatException.
            shadowOf(LauncherActivityTest.findList(shown.getWindow().getDecorView())).performItemClick(Integer.parseInt(screen));
            Intent started = shadowOf(shown).getNextStartedActivity();
            // An intent with no component names no class that could be built here, so it is
            // printed and the run ends.
            if (started.getComponent() == null) {
                System.out.println("Started: " + started);
                return;
            }
            try {
                // The activity is built with the same intent that started it, so it sees that
                // intent's extras.
                shown = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                        .setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idling runs the main-thread work the new screen posted, so it is filled in before it
            // is printed.
            ShadowLooper.idleMainLooper();
        }
        System.out.println("== " + shown.getTitle());
        print(shown.getWindow().getDecorView(), "");
    }

    /**
     * Walks the tree depth-first and skips an invisible view together with all of its children. A
     * ListView prints each adapter item's toString with its index, and its child views are not
     * visited. The indent is passed down unchanged, so every line gets the same prefix.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) System.out.println(indent + i + ". " + list.getItemAtPosition(i));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
