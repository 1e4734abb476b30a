/*
 * Registers fake tags for the first asset track with Robolectric's metadata shadow. It then
 * creates and binds the audio and cache services, starts Audio218826 and picks the track info item
 * from its context menu. The tags are read on a background task, so the test polls the main looper
 * until the dialog's title view exists. Finally it joins the text of five views into one string
 * and compares it.
 */
package com.mivorio.dev677517.app697167;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The missing screen's file track info runs through its helper Audio218826_TrackInfoCallback: the tags fill the dialog, the genre under its own heading. */
@RunWith(RobolectricTestRunner.class)
public class Audio218826TrackInfoTest {

    private ActivityController<Audio218826> controller;

    @After
    public void tearDown() {
        // The screen's receivers sit in the process-wide LocalBroadcastManager until it stops.
        controller.pause().stop().destroy();
        // Clears the descriptor transform so it cannot affect other tests.
        DataSource.reset();
    }

    @Test
    public void assetTagsFillTheDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Maps every descriptor to asset@offset. The key built here and the one the screen's
        // reader builds for the same asset then match, though they come from different
        // descriptors.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String file = app.getResources().getStringArray(R.array.Audio218826_track_files)[0];
        AssetFileDescriptor fd = app.getAssets().openFd(file);
        DataSource clip = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        // No title or year tag is registered, so the title shown comes from the track list and the
        // year row is left free.
        ShadowMediaMetadataRetriever.addMetadata(clip, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(clip, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(clip, METADATA_KEY_GENRE, "Folk");
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ScreenJobsTest.bindServices(audio, cache);
        controller = Robolectric.buildActivity(Audio218826.class).setup();
        Audio218826 screen = controller.get();
        ShadowLooper.idleMainLooper();

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        // The hand-built item goes straight to onContextItemSelected; only its group id 6 and item
        // id 0 are set.
        screen.onContextItemSelected(trackInfo);
        // Waits up to 250 × 20 ms, about 5 s, idling the main looper each time so the task's
        // result and the dialog can arrive.
        for (int i = 0; i < 250 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        Dialog info = ShadowDialog.getLatestDialog();
        String[] shown = new String[5];
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_heading, R.id.year_text};
        for (int i = 0; i < ids.length; i++) shown[i] = ((TextView) info.findViewById(ids[i])).getText().toString();
        // The year heading and text read Genre and Folk: with no year tag, that row shows the
        // genre.
        assertEquals(app.getResources().getStringArray(R.array.Audio218826_track_titles)[0] + "|Artist|Album|Genre|Folk",
                String.join("|", shown));
    }
}
