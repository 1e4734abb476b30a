/*
 * Checks several launcher-level pieces under Robolectric. The Email25051 entry in the launcher
 * list must send a SENDTO intent built from its string resources, and Glide must end up decoding
 * to ARGB_8888. AspectRatioImageView must derive its height from the drawable's ratio, and
 * DetachingRecyclerView must drop its adapter once it is removed from the window. Each test builds
 * the activity or view it needs, and findList walks the activity's view tree to reach the list.
 */
package com.mivorio.dev677517.app697167;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void emailEntrySendsTheMessageOfEmail25051() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = findList(launcher.getWindow().getDecorView());
        // The entry's position is the index of the class name in launcher_classes. The list item
        // at that position should be the entry's title, so the class array and the displayed
        // titles are expected to line up by index.
        int email = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(Email25051.class.getName());
        assertEquals(launcher.getString(R.string.Email25051_title), list.getItemAtPosition(email));

        // Simulates a tap on that row; the activity shadow records the intent the launcher starts,
        // which getNextStartedActivity then returns.
        shadowOf(list).performItemClick(email);

        Intent sent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The part of the data URI after the scheme must be the recipient address, and the same
        // address must also appear as the only EXTRA_EMAIL entry.
        assertEquals(launcher.getString(R.string.Email25051_address), sent.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[]{launcher.getString(R.string.Email25051_address)},
                sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(launcher.getString(R.string.Email25051_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(launcher.getString(R.string.Email25051_text), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Searches depth-first in child order and returns the first ListView found, or null if the
     * tree has none.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void glideDecodesArgb8888OnceBuilt() throws Exception {
        // getDecodeFormat is not public, so it is called through reflection on the instance that
        // Glide.get builds for the application.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void aspectRatioImageViewKeepsTheImageRatio() {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, "1").build());
        view.setImageDrawable(new BitmapDrawable(view.getResources(), Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        // The width is fixed at 300 and the height is left unspecified. For the 600 by 400 bitmap,
        // the height follows the image ratio as 300 * 400 / 600 = 200.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewReleasesItsAdapter() {
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter has no items, so it never creates view holders; only its removal is checked.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup p, int t) { return null; }
            public void onBindViewHolder(RecyclerView.ViewHolder h, int p) { }
            public int getItemCount() { return 0; }
        });
        FrameLayout root = new FrameLayout(activity);
        // Setting the frame as content attaches it to the activity window, so the recycler added
        // next is attached as well and removeView detaches it.
        activity.setContentView(root);
        root.addView(recycler);
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
