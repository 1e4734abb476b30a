/*
 * Runs SetRingtoneService's handler directly and checks the outcome: the default sound, the bytes
 * written, the local broadcast and the toast. setSound registers a receiver on
 * LocalBroadcastManager for both outcome actions and calls onHandleIntent synchronously on the
 * test thread. It then idles the main looper so that the broadcasts and toasts arrive.
 */
package com.mivorio.dev677517.app697167;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions of the received broadcasts in arrival order; each test reads the first one.
     */
    private final List<String> results = new ArrayList<>();

    private void setSound(AudioItem item, int type) {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // With the category added, a broadcast that carries the default category still matches;
        // one with no categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // onHandleIntent is called directly, so the work is finished before the looper is idled.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The copied clip becomes the notification sound. */
    @Test
    public void assetBecomesDefaultSound() {
        Uri expected = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The resolver hands out this stream for the expected URI, so it captures whatever the
        // service copies there.
        shadowOf(context.getContentResolver()).registerOutputStream(expected, copy);
        setSound(new AudioItem("One", null, "clip1.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        // Exactly 8044 bytes must have been written to the captured stream.
        assertEquals(8044, copy.size());
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0));
        assertEquals(context.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
    }

    /** A live stream has no fixed file, so it cannot become a sound. */
    @Test
    public void liveStreamIsRefused() {
        // The live stream is refused: no ringtone default is set, and the error broadcast is the
        // first one received.
        setSound(new AudioItem("Radio", null, "http://127.0.0.1/stream", AudioItem.TrackType.LIVE_STREAM), RingtoneManager.TYPE_RINGTONE);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(0));
        assertEquals(context.getString(R.string.ringtone_not_set), ShadowToast.getTextOfLatestToast());
    }
}
