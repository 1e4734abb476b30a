/*
 * An audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView with
 * transport controls, and drives a bound AudioService through start intents. Playback changes come
 * back as local broadcasts, which the inner receivers apply to the seek bar, title and buttons. A
 * second binding to AudioCacheService serves downloads, and CacheSyncTask reconciles cache records
 * each time that binding connects. Track info for a row goes through progress dialog 3, a
 * background loader and info dialog 2, and its texts are kept in fields that are saved across
 * recreation.
 */
package com.mivorio.dev677517.app697167;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and row-context listener. onClick handles the transport
 * buttons, onItemClick plays a tapped row, and onCreateItemContextMenu builds the long-press menu
 * whose choices come back through onContextItemSelected.
 */
public class Audio218835 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * One checker is shared by every instance. isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    /**
     * -1 means the label id has not been looked up yet. onCreate resolves it.
     */
    int shareSourceId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until a resource build or a manager broadcast supplies a list, so almost every action
     * checks it first. After onServiceConnected or syncServicePlaylist it can be the very instance
     * the service holds, and then index or mode changes made here reach the service too.
     */
    private Playlist playlist;
    /**
     * -1 in both fields means no ringtone or sound action is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created on first use by showToast and reused for every later mode message.
     */
    private Toast toast = null;
    /**
     * These views are found on first use by the setter helpers. titleView and seekBar are set to
     * null again by onStop and playTrack, so they act as caches that the next lookup refills.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * Saved as StartProgressWhenActionReady. It holds a refresh-progress request until a refresh
     * menu item exists to show it.
     */
    private boolean progressPending;
    /**
     * Saved as NeedRefreshAction. onCreateOptionsMenu keeps the refresh item only while it is
     * true, and onCreate sets it only for an expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * Saved as PlaylistIsExpandable. When true, the list comes from the manager's file or an
     * expansion, onRestart follows the manager's status, and onStop asks for a save.
     */
    private boolean playlistExpandable;
    /**
     * An ARGB colour, white at alpha 0xdf (223 of 255). Both tints start at this value until
     * applyToolbarColor takes them from the toolbar theme.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * Asks the next service connection or adapter refresh to start track 0 when no auto-play index
     * is set. Both places clear it after one use.
     */
    private boolean refreshPending;
    /**
     * Each of these flags gates one context-menu entry and is checked again in that entry's
     * handler. All of them start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean cacheServiceBound;
    /**
     * Non-null only from cacheConnection's onServiceConnected until onStop. While it is null,
     * download and delete fall back to intents, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * The last text given to setTrackTitle. Comparing it with the no_track string tells whether a
     * real title is shown.
     */
    private String statusText;
    private int toolbarColor;
    private boolean retainingInstance;
    /**
     * The visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * serviceBinding is set before each bindService and cleared only in onStop. serviceBound
     * follows the connection callbacks. Together they stop onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there. The
     * track-info paths post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task starts each time the cache service connects. onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState. It
     * stays null until the info dialog is first built.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text. It is saved while the dialog is open, restored by
     * a posted scrollTo, and set back to 0 by setAlbumArtImage for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The texts of the track info dialog, top to bottom: title, artist, album, year, stream status
     * and description.
     */
    String trackInfoTitle;
    String artist;
    String album;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The embedded picture of the track, shown above the texts; null when it has none.
     */
    byte[] albumArt;
    /**
     * The item whose track info is being fetched. It is set before showDialog(3) and saved as
     * GettingTrackInfo, then cleared by setAlbumArtImage, a cancel, an asset failure or onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, if any. An answer clears it through showTrackInfo or
     * clearTrackInfoTask; a cancel of dialog 3 and onDestroy cancel it first.
     */
    AsyncTask<Object, Void, ?> trackLoader;
    /**
     * This URL is compared against live-stream URLs to decide whether channel metadata is fetched.
     */
    volatile String lastBadHtml;
    /**
     * Saved as ShowingTrackInfo. It is true from the moment info arrives until the dialog is
     * confirmed or cancelled, and onPrepareDialog(2) fills the view only while it is true.
     */
    boolean infoReady;
    /**
     * -1 means no auto-play was requested by the launch intent.
     */
    private int autoPlayTrack = -1;
    /**
     * The binding to AudioService. On connect it reconciles playlists and starts any requested
     * playback. On disconnect it only clears serviceBound and keeps the audioService reference.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service comes out of the binder's reference, and audioService is checked for
            // null before each use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // updateSeekBar runs before the playlist reconciliation below, so it still compares
            // against the service's old list. A later playTrack redraws the controls again,
            // because serviceBound is already true.
            updateSeekBar();
            // A service paused on this playlist starts the blinking time label right after
            // connecting, as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // There are three outcomes. A service with no tracks gets this screen's list. A
            // service on the same playlist id has its instance adopted here, so both sides share
            // one current index and state. A service on another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // The adapter moves to the service's instance, so the rows show the shared
                    // current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // autoPlayTrack, taken from the launch intent, wins over refreshPending. Both are
                // cleared after one use, so a later rebind does not start playback again.
                if (Audio218835.this.autoPlayTrack >= 0) {
                    playTrack(Audio218835.this.autoPlayTrack);
                    Audio218835.this.autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn after binding because the service is one of the sources
            // getShuffleMode and getRepeatMode fall back on.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * The binding to AudioCacheService. onStart binds it on every start, and onStop unbinds it
     * without checking cacheServiceBound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The working cache file is set before the screen's own cache file is merged into it.
            // Both calls run only once the cache service is connected.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio218835_cache.dat");
            // The cache records are brought in line with the files and the player once connected.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio218835.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // A disconnect also drops any pending cache load, because it targeted the lost
            // connection.
            pendingCacheLoad = null;
        }
    };
    private CacheBinding pendingCacheLoad;
    /**
     * Each tick flips blinkVisible after applying it, so the current-time label alternates between
     * visible and invisible. startTitleBlink stops this and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A tick does nothing until setCurrentTimeText has looked up the label.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The updater reposts itself every 1000 ms only while the service reports playing. A pause, a
     * missing seek bar or a null service ends the loop until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none. The text then shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    // Here the progress is set to -1, which ProgressBar clamps to its minimum of
                    // 0.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The delay is 1000 ms, so the time label changes about once a second while the
                // track plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio218835_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsFor. The
        // grant is read from canWriteSettings, not from resultCode. If granted, the remembered
        // action moves on to the storage-permission step; if not, the pending action and track are
        // dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionFor(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop are start intents aimed at the
     * service's class, so before the first connection they do nothing. Prev and next fall back to
     * moving the local list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int vid = v.getId();
        if (vid == R.id.play) {
            if (audioService != null) {
                // Play always hands this screen's list to the service first, so the button plays
                // this playlist even when the service held another one. With no playlist, index 0
                // is sent.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The track index is the list's current index, which prev and next move while the
                // service is on another list. It is not a tapped row.
                intent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                // Player type 0 goes with every play request this screen sends.
                intent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio218835.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (vid == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if (vid == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if (vid == R.id.prev) {
            // Previous and next go through the service only when it is on this playlist. Otherwise
            // only the local current index moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                // isPlayingThisPlaylist has already proven that audioService is non-null here.
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                this.startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                // MANUAL is the add mode passed for a user-pressed next. previous takes no mode.
                playlist.next(Playlist.AddMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a press from that mode turns shuffle
            // off.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (vid == R.id.indicator_repeat) {
            // The switch has no default, so a repeat mode outside these three leaves the mode as
            // it is.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as -1 are ignored, so a stale or missing row plays nothing.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio218835.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row from its kind, the enable flags, the phone check and
     * the row's cache record.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // For no playlist or an out-of-range row, nothing is added to the menu.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group id encodes the action and the item id encodes the track position.
            // onContextItemSelected decodes both. The groups are 1 ringtone, 2 notification, 3
            // alarm, 4 share and 6 track info.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            // A null item still gets the sound and share entries, under a generic header and
            // without the info entry.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with a phone type.
        if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // The cache entries follow the item's cache state: a cached file is played or deleted, a
        // queued or running download cancelled, anything else downloaded (groups as in
        // onContextItemSelected).
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            // With no bound cache service the row counts as uncached. The download entries then
            // appear, and their handlers use intents.
            CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
            if (cacheItem.cached) {
                menu.add(15, position, 0, R.string.audio_context_menu_play_cached_file);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
            } else if (cacheItem.state == CacheItem.CacheItemState.QUEUED || cacheItem.state == CacheItem.CacheItemState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Decodes a long-press choice. The group id picks the action and the item id is the row, which
     * is not range-checked here; each action reads the row through getItem and stops on a null
     * item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int offset = item.getItemId();
        // An item id of -1 is not a track row, so it goes to the superclass.
        if (offset == -1) {
            return super.onContextItemSelected(item);
        }
        int action = item.getGroupId();
        switch (action) {
            // Actions 1–3 need write-settings access first (API 23+), then storage permission. The
            // action code doubles as the permission request code. It maps to the ringtone,
            // notification and alarm types in requestStoragePermissionFor and
            // onRequestPermissionsResult.
            case 1: {
                if (!this.ringtoneMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermissionFor(1, offset);
                    break;
                }
                this.requestWriteSettingsFor(1, offset);
                break;
            }
            case 2: {
                if (!this.notificationMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermissionFor(2, offset);
                    break;
                }
                this.requestWriteSettingsFor(2, offset);
                break;
            }
            case 3: {
                if (!this.alarmMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermissionFor(3, offset);
                    break;
                }
                this.requestWriteSettingsFor(3, offset);
                break;
            }
            // Sharing a row builds its text from the row's own title, artist, album and year, not
            // from the service's now-playing text.
            case 4: {
                if (!this.shareMenuEnabled) break;
                // 0 means no error. A toast appears only for an error, and the send intent only
                // when one was built.
                int errorMessageId = 0;
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(offset);
                    if (track != null) {
                        // When the built text is empty, the fallback below names the app through
                        // the label id resolved in onCreate.
                        String formattedTitle = this.buildNowPlayingText(track);
                        if (formattedTitle.length() == 0) {
                            formattedTitle = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.shareSourceId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, formattedTitle);
                    } else {
                        errorMessageId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    errorMessageId = R.string.error_no_playlist;
                }
                if (errorMessageId != 0) {
                    Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                }
                if (intent == null) break;
                this.startActivity(intent);
                break;
            }
            // This only stores the item and opens the progress dialog. onPrepareDialog(3) starts
            // the fetch. The menu event counts as handled even without a playlist.
            case 6: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(offset);
                    if (track != null) {
                        this.pendingItem = track;
                        // showDialog(3) builds the progress dialog on first use and calls
                        // onPrepareDialog(3) each time it appears, which is where the fetch
                        // starts.
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Cache and play repeats the menu's guards, so a stale entry for a live stream or a
            // row that is not cacheable does nothing.
            case 11: {
                if (this.playlist == null) break;
                AudioItem track = this.playlist.getItem(offset);
                // Live streams and tracks that are not downloadable are never downloaded.
                if (track == null || !track.isCacheable() || track.type.isLiveStream()) break;
                // This id becomes the request code of the play PendingIntent. The playlist-load
                // PendingIntent below draws a second one.
                int expectedRequestCode = IdGenerator.nextId();
                Playlist pl = this.playlist;
                String trackTitle = track.title;
                // The play request is built ahead of time and handed to the cache service, which
                // fires it once the download ends. It carries everything needed to play without
                // this activity: the track index, the playlist id, the manager prefix, and a
                // PendingIntent that reloads the saved playlist file.
                Intent playIntent = new Intent("com.mivorio.dev677517.app697167.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", offset);
                playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
                if (pl != null) {
                    playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_ID", pl.id);
                }
                playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_MANAGER_PREFIX", Audio218835_PlaylistManager.getActionPrefix());
                if (trackTitle != null && !trackTitle.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev677517.app697167.extra.TITLE", trackTitle);
                }
                Intent loadPlaylistIntent = Audio218835_PlaylistManager.createLoadIntent(this, "Audio218835_playlist.json");
                // Each PendingIntent gets its own request code from IdGenerator. Two
                // PendingIntents for the same component with the same request code and equivalent
                // intents would resolve to one token, and the second would reuse the first's
                // extras. FLAG_IMMUTABLE keeps an existing matching token unchanged.
                playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
                PendingIntent pendingIntent = PendingIntent.getService(this, expectedRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                // A null PendingIntent ends the action with a toast, and no download is started.
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service is called directly. Otherwise the same request goes out as
                // a DOWNLOAD intent, which starts the cache service.
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadWithOptions(track.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", track.uri);
                    downloadIntent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                }
                Audio218835.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Download only: AUTOPLAY is false and no play request is attached.
            case 12: {
                if (this.playlist == null) break;
                AudioItem track = this.playlist.getItem(offset);
                if (track == null || !track.isCacheable() || track.type.isLiveStream()) break;
                if (this.audioCacheService == null) {
                    intent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", track.uri);
                    intent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.download(track.uri);
                break;
            }
            // Cancelling needs a bound cache service. Unlike download and delete, there is no
            // intent fallback.
            case 13: {
                if (this.playlist == null || this.audioCacheService == null) break;
                AudioItem track = this.playlist.getItem(offset);
                if (track == null) break;
                this.audioCacheService.cancelDownload(track.uri);
                break;
            }
            // Group 15, play cached file, and group 14 both go through playTrack with the row, as
            // a tap would.
            case 14:
            case 15: {
                this.playTrack(offset);
                Audio218835.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the service's current track on this same
            // playlist. They reset the service's start position and turn off auto-play first.
            case 16: {
                if (this.audioService == null || this.playlist == null) break;
                boolean mustStop = false;
                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(offset)) {
                    mustStop = true;
                }
                if (!mustStop) break;
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                break;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null) break;
                boolean mustStop = false;
                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(offset)) {
                    mustStop = true;
                }
                if (!mustStop) break;
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                break;
            }
            // The saved position is reset to 0. If the row is the track now loaded in the service,
            // playback also seeks to 0. The list is redrawn only when one of these changes
            // happened.
            case 18: {
                boolean refresh;
                if (this.audioService == null || this.playlist == null) break;
                refresh = false;
                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(offset)) {
                    refresh = true;
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        // The cache record for the row's URI gets position 0, so the saved
                        // position starts over.
                        this.audioCacheService.setProgress2(this.playlist.getUri(offset), 0);
                    }
                } else if (this.audioCacheService != null) {
                    refresh = true;
                    this.audioCacheService.setProgress2(this.playlist.getUri(offset), 0);
                }
                if (!refresh) break;
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) break;
                adapter.notifyDataSetChanged();
                break;
            }
            // Deleting uses the bound cache service, or a DELETE intent when it is not bound.
            case 19: {
                if (this.playlist == null) break;
                AudioItem track = this.playlist.getItem(offset);
                if (track == null) break;
                if (this.audioCacheService == null) {
                    intent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", track.uri);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.deleteCachedFile(track.uri);
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true here, including those that stopped early at a guard.
        return true;
    }

    /**
     * Builds the screen. It inflates the controls, wires their listeners and restores saved dialog
     * and menu state. It then reads the auto-play request and either asks the manager to load the
     * playlist or builds it from resources. Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Marks a restored fetch. It forces the playlist load below to use an age of 0.
        boolean wantToShowTrackInfo = false;
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers the receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio218835_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking one from the
            // stub. onToolbarSwatchReady looks up R.id.music_controls as a LinearLayout after this.
            stub.setInflatedId(View.NO_ID);
            // A null result from inflate leaves the stub hidden.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons switches between them. The
        // other buttons are only given this activity as their listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // One local is reused for the other transport and indicator buttons. Each is wired only if
        // the layout has it.
        ImageButton transportButton = (ImageButton) this.findViewById(R.id.prev);
        if (transportButton != null) {
            transportButton.setOnClickListener(this);
        }
        if ((transportButton = (ImageButton) this.findViewById(R.id.next)) != null) {
            transportButton.setOnClickListener(this);
        }
        if ((transportButton = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
            transportButton.setOnClickListener(this);
        }
        if ((transportButton = (ImageButton) this.findViewById(R.id.indicator_repeat)) != null) {
            transportButton.setOnClickListener(this);
        }
        // R.id.recycler must exist in audio_main. The view is used here and later without a null
        // check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to the list's content do not change the
        // view's own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The -1 marker is resolved once per instance, so the share fallback text always has a
        // label id to look up.
        if (this.shareSourceId == -1) {
            this.shareSourceId = AppLabels.getLabelId(this);
        }
        if (savedInstanceState != null) {
            // A restored GettingTrackInfo item means a metadata fetch was still running.
            // onPrepareDialog(3) restarts it once the progress dialog is recreated.
            this.infoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html is read exactly as onSaveInstanceState writes it.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                wantToShowTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            // The album and artist values go to the unprefixed fields, though their keys carry the
            // TrackInfo prefix.
            this.album = savedInstanceState.getString("TrackInfoAlbum");
            this.artist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The saved title goes straight back into the view. updateSeekBar may replace it
                // once the service connects.
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means none. A non-negative index is played by whichever of onServiceConnected or
            // refreshAdapter first sees both a playlist and a service.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The fromNotification extra is read, but its value is not kept.
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        if (!Audio218835_PlaylistManager.isLoading(this)) {
            // Expandable lists come from the manager, either from its saved file or by expansion.
            // Only lists that are not expandable are built right here.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio218835_track_types, R.array.Audio218835_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 h (24 × 60 × 60 × 1000). The age passed is 0 instead when the
                // track info dialog is open or a fetch is pending.
                long maxAgeMillis = this.infoReady || wantToShowTrackInfo ? 0L : 86400000L;
                this.schedulePlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio218835/playlist_8";
                // Four parallel resource arrays give each track its file, title, description and
                // type, matched by index.
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio218835_track_files, R.array.Audio218835_track_titles, R.array.Audio218835_track_descriptions, R.array.Audio218835_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The modes come from the stored preferences, so the list starts with the user's
                // last choice.
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                // refreshAdapter needs the recyclerView set above. It also scrolls back to the
                // saved row.
                this.refreshAdapter();
            }
        } else {
            // When the manager already holds a playlist, it is not rebuilt here. The expandable
            // flag is recomputed only on a fresh start, because a restore brings it back from the
            // saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio218835_track_types, R.array.Audio218835_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio218835_PlaylistManager.isExpanding(this)) {
                // A running expansion shows the refresh progress, or marks it pending until the
                // menu exists.
                this.showRefreshAction();
            }
        }
        // The volume keys on this screen change media volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        // The display rotation is stored once here and stays -1 if no display is returned.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the active tint from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    /**
     * Builds dialog 2, the track-info alert, and dialog 3, an indeterminate progress spinner.
     * Other ids go to the superclass. The activity keeps each instance until removeDialog, so
     * trackInfoView stays valid between shows.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with no parent, because the alert supplies its own. Each rebuild of dialog
            // 2 replaces trackInfoView.
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // The OK button and cancelling both clear infoReady, so a later
                    // recreation does not reopen the dialog.
                    Audio218835.this.infoReady = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio218835.this.infoReady = false;
                }
            }).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(this.getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // The listener is set once per dialog instance. When no loader is running, a cancel
            // closes the spinner but keeps this instance for the next showDialog(3).
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the fetch so its callback cannot open
                    // the info dialog. removeDialog(3) discards the instance, so the next request
                    // builds a fresh one.
                    if (Audio218835.this.trackLoader != null) {
                        Audio218835.this.trackLoader.cancel(true);
                        Audio218835.this.trackLoader = null;
                        Audio218835.this.pendingItem = null;
                        Audio218835.this.removeDialog(3);
                    }
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu. It pins share as an always-shown action or removes it, then keeps
     * or removes the refresh item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is needed. A progress request made before
        // the menu existed (progressPending) is applied now.
        if (this.refreshNeeded) {
            MenuItem menuItem = menu.findItem(R.id.refresh);
            this.refreshMenuItem = menuItem;
            if (this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled so its callback does not post dialog work to a destroyed
        // activity.
        if (this.trackLoader != null) {
            this.trackLoader.cancel(true);
            this.trackLoader = null;
        }
        this.pendingItem = null;
        // The blinker is stopped so its timer no longer touches currentTimeView.
        this.blinker.stop();
        // The unbind happens in onStop. Here only the reference is dropped.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled starts false. When a case leaves it false, the superclass is asked too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // The share text comes from the service first, then from the local current row,
                // and last from the app label.
                String titleOfNowPlayingTrack = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    AudioItem currentItem;
                    String title = this.audioService.getNowPlayingText();
                    // The service's now-playing text is used only when it is non-empty and not the
                    // no_track placeholder. Web links have their URI appended after a space.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        titleOfNowPlayingTrack = this.getString(R.string.listening_to, title);
                    }
                    if ((currentItem = this.audioService.getCurrentItem()) != null && currentItem.isRemote()) {
                        if (titleOfNowPlayingTrack.length() > 0) {
                            titleOfNowPlayingTrack = titleOfNowPlayingTrack + " ";
                        }
                        titleOfNowPlayingTrack = titleOfNowPlayingTrack + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem track = this.playlist.getCurrentItem();
                    titleOfNowPlayingTrack = this.buildNowPlayingText(track);
                }
                if (titleOfNowPlayingTrack.length() == 0) {
                    titleOfNowPlayingTrack = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.shareSourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, titleOfNowPlayingTrack);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved before expanding. refreshAdapter brings it back when the
                // expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                Audio218835.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries need a loaded playlist. The shuffle entries do not.
            case R.id.repeat_mode_off: {
                if (this.playlist == null) break;
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                this.setRepeatMode(mode, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) break;
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                this.setRepeatMode(mode, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) break;
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                this.setRepeatMode(mode, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(mode, null);
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll position and current track are saved on every pause, so they survive
        // even if the process is killed.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Called each time showDialog shows a dialog. For 2 it copies the saved text fields into
     * trackInfoView. For 3 it starts the lookup that fits the pending item, so showing dialog 3 is
     * what starts a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Every optional field hides its heading, divider and text together when it is null or
            // empty. Only the title always shows, with track_has_no_title as its fallback.
            if (this.infoReady && this.trackInfoView != null) {
                View view;
                View line;
                TextView textView;
                ImageView albumArtView = (ImageView) this.trackInfoView.findViewById(R.id.album_art);
                if (albumArtView != null) {
                    // The picture shows only when setAlbumArtImage read bytes. Glide loads the
                    // byte array into the view.
                    albumArtView.setVisibility(this.albumArt != null ? View.VISIBLE : View.GONE);
                    if (this.albumArt != null) {
                        Glide.with(this).load(this.albumArt).into(albumArtView);
                    }
                }
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null title and an empty title both fall back to track_has_no_title.
                    String titleText = this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0 ? this.getString(R.string.track_has_no_title) : this.trackInfoTitle;
                    titleTextView.setText(titleText);
                }
                view = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.artist != null && this.artist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.album != null && this.album.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.album);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description is laid out.
                            // ScrollView clamps scrollTo to the current content height.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio218835.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Only pendingItem decides what is fetched. After a restore it is the item parcelled
            // under GettingTrackInfo.
            final AudioItem curTitleItem = this.pendingItem;
            if (curTitleItem != null) {
                // The helpers report to this screen: Audio218835_StreamInfoListener the stream
                // status, Audio218835_TrackInfoCallback the file's tags,
                // Audio218835_ShowTrackInfoRunnable a dialog without a lookup and
                // Audio218835_TrackInfoErrorRunnable a failure.
                if (curTitleItem.type.isLiveStream()) {
                    // A live stream's metadata is fetched only when its URL differs from
                    // lastBadHtml. For the URL stored there, the dialog shows without a network
                    // request.
                    if (this.isNewBadHtml(curTitleItem.uri)) {
                        MetadataLoader task = new MetadataLoader(new Audio218835_StreamInfoListener(this, curTitleItem));
                        this.trackLoader = task;
                        // trackLoader is set before execute, so a cancel of dialog 3 during the
                        // fetch can reach the task.
                        task.execute(new String[]{curTitleItem.uri});
                        return;
                    }
                    // Posting moves the dialog swap out of this prepare call, as the error path
                    // below also does.
                    this.handler.post(new Audio218835_ShowTrackInfoRunnable(this, curTitleItem));
                    return;
                }
                if (curTitleItem.isAsset()) {
                    try {
                        TrackInfoReader assetTask = new TrackInfoReader(new Audio218835_TrackInfoCallback(this, curTitleItem));
                        // openFd needs an asset stored uncompressed, and throws IOException
                        // otherwise, which the catch handles. In this branch trackLoader is set
                        // only after execute.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(this.getAssetPath(curTitleItem))});
                        this.trackLoader = assetTask;
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackLoader = null;
                        this.pendingItem = null;
                        // The dialog is removed from a posted task, after this prepare call
                        // returns. It must not be removed while it is still being prepared for
                        // showing.
                        this.handler.post(new Audio218835_TrackInfoErrorRunnable(this));
                        return;
                    }
                }
                // Items that are neither live streams nor assets are remote files: their tags are
                // read from the cached file when there is one, or else from their URI.
                TrackInfoReader remoteTask = new TrackInfoReader(new Audio218835_TrackInfoCallback(this, curTitleItem));
                this.trackLoader = remoteTask;
                // Example: a downloaded item is read from the cache service's file path. The same
                // item before its download, or with no cache service bound, is read from its URI.
                remoteTask.execute(new String[]{this.audioCacheService != null && this.audioCacheService.isDownloaded(curTitleItem.uri) ? this.audioCacheService.getFilePath(curTitleItem.uri) : curTitleItem.uri});
                return;
            }
            // There is no pending item, for example after a restore in which the fetch was
            // dropped. The progress dialog is then closed instead of spinning with nothing behind
            // it.
            if (this.handler != null) {
                this.handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        Audio218835.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio entries to match the current modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                // Only the matching radio entry is checked; the menu group is expected to uncheck
                // the other.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedShuffleItem = subMenu.findItem(id);
                if (selectedShuffleItem != null) {
                    selectedShuffleItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF, and any mode the switch does not name, checks the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    }
                }
                MenuItem selectedRepeatItem = subMenu.findItem(id);
                if (selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The result goes to the row stored in pendingTrackIndex by requestStoragePermissionFor. That
     * field is not saved, so after a recreation it is back at -1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request was interrupted, so a length of 0
                // counts as denied. Request code 3 maps to the alarm type.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending action is cleared after every result, including codes passed to the
        // superclass.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expandable list follows the manager's status. EXPANDED expands again, and
        // SAVED reloads the file with the 24 h limit.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio218835_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.schedulePlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance stays true only from here until the next onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here must match the key read in onCreate. A missing key reads back as
     * null, false or 0 there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only while a fetch is pending, so onCreate's null check can tell
        // the two cases apart.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.infoReady);
        // The scroll offset is read from the live view only while the info dialog is open.
        // Otherwise TrackInfoScrollY is not written, and onCreate restores it as 0.
        if (this.infoReady && this.trackInfoView != null) {
            View childView = this.trackInfoView.findViewById(R.id.scrollview);
            if (childView != null) {
                this.trackInfoScrollY = childView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.album);
        outState.putString("TrackInfoArtist", this.artist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to both services and registers the four local receivers. onStop undoes each of these
     * steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        // serviceBinding covers the gap between bindService and onServiceConnected, so a second
        // onStart in that gap does not bind twice.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action, and BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent intent = new Intent("com.mivorio.dev677517.app697167.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only while its field is null. onStop unregisters it and nulls
        // the field, so every start registers each receiver exactly once. All three use the local
        // broadcast manager, so only broadcasts from this process arrive.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev677517.app697167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev677517.app697167.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev677517.app697167.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev677517.app697167.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev677517.app697167.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }
        // Paired with the unbind in onStop. Until it connects, the cache entries send intents.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // The controls are redrawn from whatever service reference is held now. onServiceConnected
        // redraws them again once the binding completes.
        this.updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expanded playlist that the manager has not saved yet is written out on stop, so a
        // reload can find it.
        if (this.playlistExpandable && !Audio218835_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }
        // The sync task is cancelled before the cache service is unbound, because its worker
        // thread reads audioCacheService.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A pending or completed connection is unbound. Both flags are reset, so the next
        // onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // The cache binding is undone without checking cacheServiceBound, because onStart binds it
        // on every start.
        this.unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
        this.audioCacheService = null;
        // Nulling the cached views makes the next updateSeekBar look them up again and rewrite the
        // title.
        this.titleView = null;
        this.seekBar = null;
        // Collapsing the refresh item also clears progressPending.
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bkColor, int statusColor) {
        // -1 means no swatch colour, so the controls background keeps its current colour.
        if (bkColor != -1) {
            this.toolbarColor = bkColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // statusColor, which may be -1, becomes the active tint through applyToolbarColor.
        this.applyToolbarColor(statusColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected void setContentView() {
        // onCreate looks up the recycler, the music_controls stub and the ad layout in this
        // layout.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * maxAgeMillis is an age in milliseconds, passed to the manager with the playlist file name.
     */
    private void schedulePlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.action.LOAD", null, this, Audio218835_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio218835_playlist.json");
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The answer comes back as a manager broadcast, handled by PlaylistManagerReceiver.
        this.startService(intent);
    }

    /**
     * Makes index current in the local list. When the adapter has that row and a service is held,
     * it hands the whole list to the service and asks it to play index. Example: tapping row 2
     * sets current index 2, sends PLAY with TRACK_INDEX 2, and binds again if the connection had
     * dropped.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // The local index is set even when nothing can be played, so the list still marks the
            // chosen row. index must be in range for the adapter.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The adapter's copy of the row is checked, so an index that no longer exists after a
        // reload plays nothing.
        AudioItem track = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes the next updateSeekBar rewrite the title from the service's
            // now-playing text.
            this.titleView = null;
            // If the connection dropped, the play intent is reused to bind again. updateSeekBar
            // then runs from onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // serviceBinding stops onStart from binding a second time while this bind is
                // pending.
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Redraws the seek bar, the times, the title and the buttons from the service, but only while
     * the service holds this playlist. Otherwise every control is reset to the no-track state and
     * the rows are redrawn.
     */
    private void updateSeekBar() {
        // The view is looked up on every call, which refills the field that onStop cleared.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            String displayString;
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress and the duration are in
                    // the same unit.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A null titleView forces the title to be rewritten here. playTrack and onStop
                    // clear titleView for exactly this reason. The title is also rewritten when no
                    // status was set yet, or when it still shows the no_track placeholder.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        displayString = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        displayString = "0:00";
                    }
                    this.setCurrentTimeText(displayString);
                    // A duration of -1 means unknown and shows 0:00.
                    int duration = this.audioService.getDuration();
                    displayString = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    this.setTotalTimeText(displayString);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set on each call. A user drag seeks only while the service is on
                // this playlist, but the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService was checked non-null at the top of this branch.
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                displayString = this.getString(R.string.no_track);
                this.setTrackTitle(displayString);
                // startTitleBlink stops any blinking and leaves the label shown steadily.
                this.startTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Play and pause are shown one at a time. Pause appears only while playing and on this
        // playlist.
        boolean vis = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (vis) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (vis) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays and save it to the
     * playlist file, then shows the refresh progress. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio218835_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio218835/playlist_8";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // This seeds the manager with an empty list that carries only the key and the modes. The
        // tracks come from the resource arrays named in the extras. The static slot must be set
        // before startService, as in savePlaylistFile.
        Audio218835_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218835_track_files);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218835_track_titles);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218835_track_descriptions);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218835_track_types);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio218835_playlist.json");
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Asks the manager to write this.playlist to the JSON file named in the intent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.action.SAVE", null, this, Audio218835_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio218835_playlist.json");
        // The manager reads its playlist from a static slot, so the slot is filled before
        // startService. The service runs later, on its own schedule, and reads whatever the slot
        // holds at that time.
        Audio218835_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Shows the current list in the RecyclerView, then runs any pending auto-play or refresh play.
     * Example: autoPlayTrack 3 with a stopped service plays row 3. With the service playing any
     * list, nothing plays and the request is dropped.
     */
    private void refreshAdapter() {
        boolean playThis;
        boolean playAnyway;
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new list. This keeps the
        // RecyclerView's scroll state and listeners.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio218833));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The saved scroll row is applied after the adapter has the list.
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                playThis = this.playlist.matches(this.audioService.getPlaylist());
                // The parentheses matter: && binds tighter than ||, so this reads "stopped, or
                // paused on a different playlist". Example: paused on this same list gives false,
                // so the user's paused track is not replaced. Anything currently playing also
                // gives false.
                playAnyway = this.audioService.isStopped() || this.audioService.isPaused() && !playThis;
                if (playAnyway) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.refreshPending = false;
            } else if (this.refreshPending) {
                playThis = this.playlist.matches(this.audioService.getPlaylist());
                playAnyway = this.audioService.isStopped() || this.audioService.isPaused() && !playThis;
                if (playAnyway) {
                    this.playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // This uses the activity's own preferences (mode 0, private). A missing value scrolls
            // to row 0.
            int pos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row in the activity's preferences. With a playlist, it also
     * stores the player state name and the current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example on an empty list. 0 is stored instead.
            // commit writes synchronously before onPause returns.
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        int currentTrack = this.playlist.getCurrentIndex();
                        // currentTrack is stored as it is, even -1 when no row is current.
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startTitleBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A web link
     * appends a space and the URI. With no title, the URI is used; with neither, an empty text.
     * The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistOK = artist != null && artist.length() > 0;
                boolean albumOK = album != null && album.length() > 0;
                boolean yearOK = year != null && year.length() > 0;
                if (artistOK || albumOK || yearOK) {
                    String details = trackTitle + " (";
                    if (artistOK) {
                        details = details + artist;
                        if (albumOK) {
                            details = details + ", " + album;
                        }
                        if (yearOK) {
                            details = details + ", " + year;
                        }
                    } else if (albumOK) {
                        details = details + album;
                        if (yearOK) {
                            details = details + ", " + year;
                        }
                    } else if (yearOK) {
                        details = details + year;
                    }
                    trackTitle = details + ")";
                }
                text = item.isRemote() ? (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri : trackTitle;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Sets the info dialog's text fields from stream metadata, keeping the item's title and
     * description.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        String shoutcast;
        // TrackMetadata.empty() is compared by identity, so only that instance counts as "no
        // metadata". Any other instance, even one with blank fields, builds the full status block.
        if (info != null && info != TrackMetadata.empty()) {
            // The platform line separator joins the lines of the status block.
            String separator = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Song" give "Station", a blank line,
            // then "Song". An empty song title leaves only the item title.
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Example: a non-zero status with 12 current and 10 unique listeners, a peak of 40, a
            // maximum of 100 and bitrate 128 gives five lines. They are the online text, then each
            // count filled into its string.
            shoutcast = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blank here, so onPrepareDialog hides those three rows
        // for every track.
        this.artist = "";
        this.album = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The stream status from Audio218835_StreamInfoListener. This may be called from a task
     * callback, so the dialog work is posted to the handler. The handler was created with the
     * activity on the main thread. The progress dialog is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // trackLoader is cleared at once, before the posted work runs. A cancel of dialog 3 in
        // between then finds no loader and removes nothing.
        this.trackLoader = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    Audio218835.this.removeDialog(3);
                    // fillTrackInfo and setAlbumArtImage both run before infoReady and
                    // showDialog(2), so the prepare call sees the new texts, picture and scroll of
                    // 0.
                    Audio218835.this.fillTrackInfo(item, info);
                    Audio218835.this.setAlbumArtImage();
                    Audio218835.this.infoReady = true;
                    Audio218835.this.showDialog(2);
                }
            });
        }
    }

    /**
     * The loader has answered, so it is let go.
     */
    void clearTrackInfoTask() {
        this.trackLoader = null;
    }

    /**
     * Reads the embedded picture of the looked-up track, which ends the lookup. Only assets and
     * cached files are read here, on the main thread; other tracks show no picture.
     */
    void setAlbumArtImage() {
        AudioItem item = this.pendingItem;
        this.pendingItem = null;
        this.albumArt = null;
        this.trackInfoScrollY = 0;
        // Example: an asset item is read through its asset descriptor, and a remote item already
        // in the cache through its cached file. A remote item not downloaded returns here with
        // albumArt null.
        boolean cached = item != null && !item.isAsset() && this.audioCacheService != null && this.audioCacheService.isDownloaded(item.uri);
        if (item == null || !item.isAsset() && !cached) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (cached) {
                retriever.setDataSource(this.audioCacheService.getFilePath(item.uri));
            } else {
                AssetFileDescriptor fd = this.getAssets().openFd(this.getAssetPath(item));
                // The start offset and length limit reading to this asset inside the packed file.
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            this.albumArt = retriever.getEmbeddedPicture();
        } catch (IOException | RuntimeException ex) {
            // A failure is only logged. albumArt stays null, so the dialog shows no picture.
            ex.printStackTrace();
        } finally {
            try {
                // release runs after success and after failure alike. The SDK declares it as
                // throwing IOException, hence the inner catch.
                retriever.release();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Cancels and forgets the running loader. With none running, it does nothing.
     */
    void stopTrackLoader() {
        if (this.trackLoader != null) {
            this.trackLoader.cancel(true);
            this.trackLoader = null;
        }
    }

    /**
     * Example: folder "audio" and URI "a.mp3" give "audio/a.mp3". A null or empty folder, or no
     * playlist yet, gives the URI as it is.
     */
    private String getAssetPath(AudioItem item) {
        String folder = this.playlist != null ? this.playlist.folder : null;
        return folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
    }

    /**
     * A null URL never counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * A file counts as available only while the cache service is bound and the name is non-empty.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the newly loaded playlist to the player service, keeping the track it is on.
    private void syncServicePlaylist(Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The loaded list takes its current index from the service. If the service's index
                // still points at the item the service is playing, that index is used. Otherwise
                // the item is searched for in the loaded list, first as an item and then by URI. A
                // result of -1, or an index out of range, leaves the loaded list's own index
                // alone.
                Playlist.init();
                // When the service holds the same list this screen shows, no index matching is
                // needed and only the player state is copied.
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    // A service on another playlist id keeps its own list. This return also skips
                    // the setPlaylist call below.
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    int matchingTrack = servicePlaylist.getCurrentIndex();
                    // Example: the service's list has index 4, but the service now plays an item
                    // found at index 6 of the loaded list. getItem(4) differs from the current
                    // item, so the search runs and index 6 is set.
                    if (matchingTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(matchingTrack), this.audioService.getCurrentItem())) {
                        AudioItem servItem = this.audioService.getCurrentItem();
                        if (servItem != null) {
                            matchingTrack = loaded.indexOf(servItem);
                            if (matchingTrack == -1) {
                                matchingTrack = loaded.indexOfUri(servItem.uri);
                            }
                        } else {
                            matchingTrack = -1;
                        }
                    }
                    if (loaded.isValidIndex(matchingTrack)) {
                        loaded.setCurrentIndex(matchingTrack);
                    }
                }
                // The loaded list takes the service's player state even when the lists match, so
                // the screen does not show a stopped list while audio is running.
                loaded.playerState = this.audioService.getState();
            }
            // When the service had no playlist, the loaded list is handed over directly, without
            // any index matching.
            this.audioService.setPlaylist(loaded);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * "Playing this playlist" only means the service holds a list with the same id, whatever its
     * state.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Stored preference first, then the local list, then the service, then SEQUENTIAL. The stored
     * value already defaults to SEQUENTIAL, so the later sources are reached only when the
     * preferences are null. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getStoredShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The sources are taken in the same order as in getShuffleMode, ending in OFF. A missing
     * stored name defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getStoredRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * WRITE_SETTINGS is a special permission from API 23 on. Earlier versions grant it at install,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PLAYLIST_MODE holds the ShuffleMode name that setShuffleMode writes. getAppPrefs returns the
     * shared prefs file.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return null;
    }

    /**
     * Applies the mode to the local list, then the service's list, then the indicator and the
     * stored preference, and toasts only a non-empty text. The menu entries pass null, so they
     * change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String textToToast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the local list at once. Turning it off leaves the
                // order as it is.
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled only when its order differs from the local list. When
            // both hold the same instance, as after onServiceConnected adopts it, the local
            // shuffle above has already reordered it, and a second shuffle would give it a
            // different order.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        // commit is synchronous, so the new name is stored before this method returns.
        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (textToToast != null && textToToast.length() > 0) {
            this.showToast(textToToast);
        }
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The REPEAT_MODE name must be a RepeatMode constant, or valueOf throws.
            return Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return null;
    }

    /**
     * The mode is pushed to the service, the local list, the indicator and the preferences, in
     * that order. The preference is what getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String textToToast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (textToToast != null && textToToast.length() > 0) {
            this.showToast(textToToast);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the current icon and
     * uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveTint;
                    break;
                case SHUFFLE:
                    color = this.activeTint;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS use the plain icon and differ
     * only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = this.activeTint;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getAppPrefs() {
        // The file name is fixed and mode 0 is private. Shuffle and repeat modes saved here are
        // shared by every screen using this name.
        return this.getSharedPreferences("com.mivorio.dev677517.app697167.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick toggles replace its text instead of queueing separate
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons. It tells them apart by which.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void showRefreshAction() {
        // With no menu item yet, progressPending is set so onCreateOptionsMenu applies the
        // progress once the menu is built.
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            // The refresh item's action view is expanded while a refresh runs, and
            // hideRefreshAction collapses it.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.progressPending = pending;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing. It is saved across recreation and
        // compared against no_track elsewhere.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * The view is cached on the first successful lookup. onStop does not clear it.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void requestWriteSettingsFor(int type, final int index) {
        // The action and track are remembered because the system settings screen returns through
        // onActivityResult with code 50. Any answer other than the positive button clears them.
        this.permissionRequestCode = type;
        this.pendingTrackIndex = index;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen directly on this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev677517.app697167"));
                        Audio218835.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio218835.this.permissionRequestCode = -1;
                        Audio218835.this.pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        Audio218835.this.permissionRequestCode = -1;
                        Audio218835.this.pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio218835.this.permissionRequestCode = -1;
                Audio218835.this.pendingTrackIndex = -1;
            }
        });
    }

    private void requestStoragePermissionFor(int requestCode, final int index) {
        // The request code is the action code 1–3, so onRequestPermissionsResult can map the
        // answer back to a sound type. The rationale path reads it back from
        // permissionRequestCode. When permission is already granted, the action runs at once and
        // the pending state is cleared.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio218835.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio218835.this.permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio218835.this.permissionRequestCode = -1;
                                Audio218835.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Audio218835.this.permissionRequestCode = -1;
                                Audio218835.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio218835.this.permissionRequestCode = -1;
                        Audio218835.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    this.setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                }
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Refusals come in order: no mounted external storage, an invalid index or no playlist, a live
     * stream, and a ringtone on a device without telephony. Only then is SetRingtoneService
     * started.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if (!Audio218835.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item = null;
            // An out-of-range index leaves item null, which leads to the could-not-get-item toast.
            if (this.playlist.isValidIndex(index)) {
                item = this.playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
        // Callers pass only these three types. Any other type throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * True only when external storage is mounted read-write. MEDIA_MOUNTED_READ_ONLY counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having phone service.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Recomputes both tints and applies them to every control. Example: an itemColor that is not
     * -1 becomes the active tint for play, pause, prev, next, the title and both time labels.
     */
    private void applyToolbarColor(int itemColor) {
        // -1 keeps the theme's primary colour, or the previous tint when no toolbar theme is set.
        // Any other value is used as the active tint directly.
        if (itemColor == -1) {
            int controlsTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (controlsTheme != 0) {
                this.activeTint = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyle(this, controlsTheme));
            }
        } else {
            this.activeTint = itemColor;
        }
        // The inactive tint starts equal to the active one and is replaced when a toolbar theme
        // exists. Shuffle and repeat get the inactive tint here; their indicator methods switch
        // them to active when on.
        this.inactiveTint = this.activeTint;
        int controlsTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (controlsTheme != 0) {
            this.inactiveTint = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyle(this, controlsTheme), this.activeTint);
        }
        ImageView control = (ImageView) this.findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        if ((control = (ImageView) this.findViewById(R.id.pause)) != null) {
            control.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) this.findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(this.activeTint);
        }
        if ((label = (TextView) this.findViewById(R.id.time_current)) != null) {
            label.setTextColor(this.activeTint);
        }
        if ((control = (ImageView) this.findViewById(R.id.prev)) != null) {
            control.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        if ((control = (ImageView) this.findViewById(R.id.next)) != null) {
            control.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        if ((control = (ImageView) this.findViewById(R.id.indicator_shuffle)) != null) {
            control.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        if ((control = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
            control.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        if ((label = (TextView) this.findViewById(R.id.time_total)) != null) {
            label.setTextColor(this.activeTint);
        }
    }

    /**
     * Handles the manager's broadcasts. A loaded or expanded list replaces this.playlist, takes
     * the stored modes, is synced into the service and shown. A failed load triggers an expansion,
     * and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playThis is computed before this.playlist is replaced, so it compares the
                // service against the list the screen showed until now. Moving it below the
                // assignment would compare against the new list instead. A service with no
                // playlist at all also counts as a match.
                boolean playThis = Audio218835.this.audioService != null && (Audio218835.this.audioService.getPlaylist() == null || Audio218835.this.audioService.getPlaylist().matches(Audio218835.this.playlist));
                Playlist.RepeatMode repeatMode = Audio218835.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio218835.this.getShuffleMode();
                // The list is read from the manager's static slot, not from the intent. When the
                // slot is empty, the screen is left unchanged.
                Playlist playlist = Audio218835_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio218835.this.playlist = playlist;
                    // The stored modes replace whatever modes the loaded file carried.
                    Audio218835.this.playlist.repeatMode = repeatMode;
                    Audio218835.this.playlist.shuffleMode = shuffleMode;
                    Audio218835.this.syncServicePlaylist(Audio218835.this.playlist);
                    Audio218835.this.refreshAdapter();
                    Audio218835.this.updateShuffleIndicator(Audio218835.this.getShuffleMode());
                    Audio218835.this.updateRepeatIndicator(Audio218835.this.getRepeatMode());
                    // The loaded list is saved again right away, after the modes from preferences
                    // were applied to it.
                    Audio218835.this.savePlaylistFile();
                    // setPlaylist runs again after syncServicePlaylist, so a service that held no
                    // list, or this one, ends on this instance with start position 0.
                    if (playThis) {
                        Audio218835.this.audioService.setPlaylist(Audio218835.this.playlist);
                        Audio218835.this.audioService.startPosition = 0;
                    }
                    Audio218835.this.updateSeekBar();
                    if (Audio218835.this.audioService != null && Audio218835.this.isPlayingThisPlaylist() && Audio218835.this.audioService.getState() == AudioService.PlayerState.Paused && Audio218835.this.blinker != null) {
                        Audio218835.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file could be loaded, the list is rebuilt from the resource
                // arrays.
                Audio218835.this.expandPlaylist();
            } else if ("com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playThis = Audio218835.this.audioService != null && (Audio218835.this.audioService.getPlaylist() == null || Audio218835.this.audioService.getPlaylist().matches(Audio218835.this.playlist));
                Playlist.RepeatMode repeatMode = Audio218835.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio218835.this.getShuffleMode();
                Playlist playlist = Audio218835_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio218835.this.playlist = playlist;
                    Audio218835.this.playlist.repeatMode = repeatMode;
                    Audio218835.this.playlist.shuffleMode = shuffleMode;
                    Audio218835.this.syncServicePlaylist(Audio218835.this.playlist);
                    Audio218835.this.refreshAdapter();
                    Audio218835.this.updateShuffleIndicator(Audio218835.this.getShuffleMode());
                    Audio218835.this.updateRepeatIndicator(Audio218835.this.getRepeatMode());
                    // An expanded list is not saved here. The manager was asked to save it after
                    // expanding.
                    if (playThis) {
                        Audio218835.this.audioService.setPlaylist(Audio218835.this.playlist);
                        Audio218835.this.audioService.startPosition = 0;
                    }
                }
                // The refresh progress is hidden even when the slot held no list.
                Audio218835.this.hideRefreshAction();
            } else if ("com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the refresh progress. The status extra must hold a
                // PlaylistStatus name.
                String stateValue = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS");
                if (stateValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio218835.this.hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache state changed: the rows are redrawn.
            RecyclerView.Adapter adapter = Audio218835.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev677517.app697167.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Keeps the controls in step with the service between updateSeekBar calls, from the state,
     * position, title and error broadcasts.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored while the service plays a different playlist, so
            // another screen's playback does not change these controls.
            if (!Audio218835.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev677517.app697167.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
                switch (state) {
                    case Preparing: {
                        if (Audio218835.this.audioService != null) {
                            Audio218835.this.setTrackTitle(Audio218835.this.audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing for the buttons, so pause shows while the
                        // track loads.
                        Audio218835.this.updatePlayButtons(true);
                        Audio218835.this.startTitleBlink();
                        if (Audio218835.this.seekBar != null) {
                            Audio218835.this.seekBar.setProgress(0);
                        }
                        Audio218835.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped looks the seek bar up again, since onStop may have cleared it.
                        // The other cases use the field as it is.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        startTitleBlink();
                        // When playback stops, a real title is blanked. The no_track placeholder
                        // is left as it is.
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing goes through updateSeekBar, which posts the progress loop again
                        // and may rewrite the title.
                        updateSeekBar();
                        updatePlayButtons(true);
                        startTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            // Paused starts the blinking time label. The other states call
                            // startTitleBlink, which stops it.
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = Audio218835.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev677517.app697167.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio218835.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev677517.app697167.extra.SEEK_POSITION", 0);
                    Audio218835.this.seekBar.setProgress(position);
                    Audio218835.this.setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev677517.app697167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A stopped service with a real title
                // shown gets a blank title instead.
                if (text == null || text.length() == 0) {
                    text = Audio218835.this.getString(R.string.no_track);
                } else if (Audio218835.this.audioService != null && Audio218835.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio218835.this.statusText != null && !Audio218835.this.statusText.equals(Audio218835.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio218835.this.setTrackTitle(text);
            } else if ("com.mivorio.dev677517.app697167.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    // The error text replaces the title and becomes statusText, so later checks
                    // treat it as a real title.
                    Audio218835.this.setTrackTitle(errorText);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the player and the cached files.
    final class CacheSyncTask
    extends AsyncTask<Object, Void, Boolean> {
        /**
         * activity must be set before execute, because doInBackground reads its fields on a worker
         * thread.
         */
        Audio218835 activity;

        /**
         * Walks every row of the activity's list and fixes its cache record against the files and
         * the player. It returns true when any record changed, and onPostExecute redraws the list
         * only then.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = this.activity.playlist;
            boolean updated = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean storageMounted = NetworkCheck.isStorageReady();
                boolean online = NetworkCheck.isOnline();
                if (this.activity.audioService != null) {
                    boolean currentTrackPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item.
                    AudioItem currentItem = currentTrackPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // isCancelled is checked for each row, so the cancel from onStop ends the walk
                    // between rows.
                    for (int idx = 0; idx < count && !this.isCancelled(); idx++) {
                        AudioItem track = this.activity.playlist.getItem(idx);
                        if (track == null) continue;
                        String path = track.uri;
                        boolean trackIsCurrent = track.isSameItem(currentItem);
                        if (this.activity.audioCacheService.containsItem(path)) {
                            CacheItem cachedItem = this.activity.audioCacheService.getCacheItem(path);
                            if (cachedItem.cached) {
                                // A cached flag is cleared whenever the storage is not mounted or the
                                // file is gone, even when the file exists.
                                if (!(storageMounted && this.activity.isCachedFileAvailable(cachedItem.fileName))) {
                                    this.activity.audioCacheService.setItemFlag(path, false);
                                    updated = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (storageMounted && this.activity.isCachedFileAvailable(cachedItem.fileName)) {
                                    this.activity.audioCacheService.setItemFlag(path, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheItemState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheItemState state = cachedItem.state;
                            // Queued downloads are resumed only when online, and never for live
                            // streams or tracks that are not downloadable.
                            if (online && state == CacheItem.CacheItemState.QUEUED) {
                                if (track.isCacheable() && !track.type.isLiveStream()) {
                                    this.activity.audioCacheService.download(track.uri);
                                }
                            } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!currentTrackPlaying || !trackIsCurrent)) {
                                this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheItemState.STOPPED);
                                updated = true;
                            }
                        }
                        // Example: the current row of a service that is playing and streaming
                        // becomes STREAMING. On a paused service it becomes PAUSED.
                        if (currentTrackPlaying && trackIsCurrent) {
                            CacheItem.CacheItemState targetState;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    targetState = CacheItem.CacheItemState.STREAMING;
                                } else {
                                    targetState = CacheItem.CacheItemState.PLAYING;
                                }
                            } else {
                                // When the service is neither playing nor paused, the current
                                // track's status is left unchanged.
                                if (!this.activity.audioService.isPaused()) continue;
                                targetState = CacheItem.CacheItemState.PAUSED;
                            }
                            this.activity.audioCacheService.setItemStatus(path, targetState);
                            updated = true;
                        }
                    }
                } else {
                    // Without the player service, only the cached flags are reconciled and play
                    // states stay as they are.
                    int count = this.activity.playlist.size();
                    for (int idx = 0; idx < count && !this.isCancelled(); idx++) {
                        AudioItem track = this.activity.playlist.getItem(idx);
                        if (track == null) continue;
                        String path = track.uri;
                        if (!this.activity.audioCacheService.containsItem(path)) continue;
                        CacheItem cachedItem = this.activity.audioCacheService.getCacheItem(path);
                        if (cachedItem.cached) {
                            if (storageMounted && this.activity.isCachedFileAvailable(cachedItem.fileName)) continue;
                            this.activity.audioCacheService.setItemFlag(path, false);
                        } else {
                            if (cachedItem.state != CacheItem.CacheItemState.DOWNLOADED) continue;
                            if (storageMounted && this.activity.isCachedFileAvailable(cachedItem.fileName)) {
                                this.activity.audioCacheService.setItemFlag(path, true);
                            } else {
                                this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheItemState.NONE);
                            }
                        }
                        updated = true;
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                // This runs on the main thread, so the adapter is notified directly.
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
