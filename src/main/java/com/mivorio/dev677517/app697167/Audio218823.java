/*
 * Shows one fixed playlist and drives a bound audio service with play, pause, previous, next,
 * shuffle and repeat controls. The playlist is either built straight from resource arrays or
 * obtained from a playlist manager service, which loads a saved file or expands the arrays and
 * answers with local broadcasts. Each playlist that arrives is reconciled with the service's own
 * list, so the track now playing stays selected. onStart binds the audio and cache services and
 * registers four receivers, and onStop saves, unbinds and unregisters them. A long press on a row
 * offers ringtone, share, track info and cache actions. The pending permission steps and the
 * metadata fetch are carried across callbacks in fields and across recreation in the saved
 * instance state.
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
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Implementing the adapter's click and context interfaces lets each row report its position
 * directly. A tap goes to playTrack, and a long press to the context menu builder, which encodes
 * that position in the menu item id.
 */
public class Audio218823 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Managed dialog ids for showDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it on every show, both switching on these same two values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA_PROGRESS = 3;

    private static boolean sEnabled = true;
    /**
     * One checker is shared by all instances. isParentReachable asks it whether the current theme
     * passes the "material" check.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * The last toolbar background that was not opaque white, taken from onToolbarSwatchReady and
     * painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * The text last put in the title row. It is kept even when no view exists, so it survives
     * recreation through the instance state. refreshPlaybackUi and the stop handling compare it
     * with no_track to decide whether to replace it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
     * so every use in this class checks it for null or goes through isPlaylistMatch, which does.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection callback until onServiceDisconnected or onStop clears it.
     */
    private boolean cacheBound;
    /**
     * Null until the cache bind connects and again after onStop. While it is null, the cache
     * context menu entries fall back to starting AudioCacheService with explicit intents.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * All four receivers go through this local broadcast manager, so they hear only broadcasts
     * sent inside this app's process through the same manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The reconciliation run started each time the cache service connects. onStop cancels it so it
     * does not keep touching the activity's fields after the services are unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated body of the track info dialog. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info body. onSaveInstanceState saves it and onCreate
     * restores it, so a recreated dialog scrolls back to the same place once it is laid out.
     */
    int trackInfoScrollY;
    /**
     * The track info values, filled by fillTrackInfo and shown by onPrepareDialog. All six are
     * saved with the instance state, so a dialog reopened after rotation shows the same text
     * without a new fetch.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackGenre;
    String trackComment;
    String trackPath;
    /**
     * The item whose metadata is being fetched. It is set just before the progress dialog is shown
     * and cleared when the fetch ends or is cancelled. Its presence in the saved state tells
     * onCreate that a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata loader or tag reader. It is kept so the progress dialog's cancel and
     * onDestroy can call cancel(true) on it.
     */
    AsyncTask trackInfoTask;
    /**
     * Marked volatile because it is read and written from separate callbacks; any thread sees the
     * latest write.
     */
    volatile String lastErrorMessage;
    /**
     * True when the resource arrays describe a playlist that needs expanding. Such playlists go
     * through the manager service: they are loaded or expanded on create, refreshed on restart and
     * saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * The generic request to play from the first track. onCreate always sets it to false, and the
     * bind callback and setupAdapter clear it once it has been handled.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action whose expanded action view shows progress. It is null before the menu
     * exists or when the menu has no refresh entry, and beginRefresh and endRefresh then only
     * update the pending flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh that started before the menu existed. onCreateOptionsMenu replays it, and the flag
     * is saved with the instance state.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps its refresh entry. It is set for expandable playlists, both
     * on a fresh start and when restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show filled values. The dialog's OK button and
     * cancel clear it, and onCreate reads it back to decide whether to force a fresh playlist
     * load.
     */
    boolean trackInfoRequested;
    /**
     * The playlist this screen shows. After a sync it may be the very instance the service holds,
     * and then index and state changes made by either side are seen by both.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    /**
     * The cached views are looked up lazily on first use. onStop drops the title view and the seek
     * bar, so both are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the label index has not been looked up yet; onCreate fills it.
     */
    int appLabelIndex = -1;
    /**
     * The ringtone request waiting on a permission result; -1 means none.
     */
    private int permissionRequestCode = -1;
    /**
     * The track waiting for that permission; -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * 0xdfffffff is white at alpha 0xdf (223 of 255).
     */
    private int iconColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators. applyToolbarColors sets it to iconColor, or to
     * the toolbar theme's secondary color when that theme exists.
     */
    private int accentIconColor = 0xdfffffff;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop. playTrack
     * reads it to decide whether it still has to bind.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until unbinding, so onStart does not bind twice.
     */
    private boolean bindPending = false;
    /**
     * These switches gate the matching context menu entries, their handlers and the share action.
     * Each entry is added and handled only while its flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the next blink tick applies, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built with no arguments uses the looper of the thread that creates the activity,
     * which is the main thread. Runnables posted through it can therefore touch the dialogs and
     * views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. It stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * The track requested by the launching intent; -1 means none, and it is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service binder. onStart binds with it, and so does playTrack when no
     * connection exists yet; serviceBound and bindPending keep the two from binding twice.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrack completes. It adopts or seeds the service
        // playlist and then starts any requested auto play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // audioService may still be null after this line, so every use below checks it.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the playlists are synced, so it first reflects what the
            // service is already doing.
            refreshPlaybackUi();

            // Start blinking the time if the service is paused on our playlist.
            if (audioService != null && isPlaylistMatch() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            // Synchronize the local copy of the playlist with the one running in the service
            if (playlist != null && audioService != null) {
                // An empty service playlist (size 0) is treated like no playlist and gets replaced
                // by ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both describe the same playlist, the service's instance is adopted, so
                    // the current index and state are shared rather than copied.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resume is switched off whenever this screen takes control, so an earlier
                        // position is not resumed by surprise.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the service's instance too, so rows read the
                        // shared current index and player state rather than a local copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service does not have any playlist, so load it with ours.
                    audioService.setPlaylist(playlist);
                    // The same resume reset applies when the service receives our playlist.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent wins over the generic auto play flag.
                // Both are cleared so the play happens only once, even if setupAdapter runs later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Generic auto play always starts from the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The service is a source for the mode fallbacks, so the icons are redrawn after
            // binding.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its last reference until onDestroy
            // or the next connection replaces it, so code guarded only by a null check may still
            // call it.
            serviceBound = false;
        }
    };

    /**
     * The cache service connection sets up the cache file this screen uses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is reached through the same binder type as the audio service, via
            // its serviceRef.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // The current file is set before this screen's cache file is merged, and the two calls
            // keep that order.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio218823_cache.dat");
            // The cache states of this list are brought in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio218823.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBinding is dropped together with the bound flag, so neither outlives the
            // connection.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible. stopBlink forces it back to
        // visible because a tick may end on the hidden phase.
        @Override
        public void run() {
            // A tick that runs before the time view has been looked up does nothing and leaves the
            // flag unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after the view is set, so the next tick shows the opposite state.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater reschedules itself only while the service is playing. After pause or
            // stop, the chain ends on its own at the next tick.
            if (audioService != null) {
                // A null seek bar, as after onStop, ends the chain without rescheduling.
                if (seekBar != null) {
                    // A position of -1 means the service has no position. The label then reads
                    // 0:00 instead of a formatted value.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        // The -1 is passed to setProgress as it is. SeekBar clamps values below
                        // its minimum, so the bar shows the start.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The 1000 ms delay gives one seek bar update per second of playback.
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar keeps the updater on the main thread. Each
                        // tick schedules at most one more tick.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", album "LP", artist missing, year
     * "1999" gives "Song (LP, 1999)". A shareable url is appended after a space.
     */
    private String nowPlayingText(AudioItem item) {
        // A null item keeps this empty, and the method then returns listening_to with an empty
        // argument.
        String result = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            // A title counts as missing when it is null or of length 0, and album, artist and year
            // use the same test. The title branch and the uri-only branch below never mix.
            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesized part appears only when at least one of album, artist or year
                // is non-empty. The order is always album, artist, year, joined by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is added only for items that report a shareable url.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    // Example: a remote item titled "Song" with no tags gives "Song" plus one
                    // space plus its uri.
                    title += item.uri;
                }
                result = title;
            } else {
                // Without a title the raw uri is used, whether or not it counts as shareable. With
                // neither, the text is empty.
                String url = item.uri;
                // A null or empty uri leaves result empty.
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when it is empty.
        return getString(R.string.listening_to, result);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. The same codes are
     * matched in onRequestPermissionsResult and in the switch below.
     */
    private void startSetRingtone(final int requestCode, final int trackIndex) {
        // The code and index are stored in fields because the dialog callback and the permission
        // result arrive after this method returns.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission this method only asks for it and returns. The ringtone is
        // then set from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once the user agrees.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // id is the button constant delivered to the shared button listener of
                        // showConfirmDialog, so the positive button is told apart by comparing
                        // with BUTTON_POSITIVE.
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: // OK
                                // The stored permissionRequestCode is passed here, not the
                                // parameter, so the later result matches what was saved.
                                ActivityCompat.requestPermissions(Audio218823.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default: // CANCEL
                                // Both pending values go back to -1, the "nothing pending" marker,
                                // when the user declines.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button clears the pending request the same way
                // as Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Permission is missing here, so the fields keep their pending values for the result
            // callback.
            return;
        }
        // Codes other than 1 to 3 set nothing but still clear the pending fields below.
        switch (requestCode) {
            // Each code maps to one RingtoneManager type. onRequestPermissionsResult repeats the
            // same mapping for the path that first had to ask for storage permission.
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // The pending state is cleared after a direct set, so a late permission result cannot
        // repeat it.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * A maxAgeMillis of 0 asks the manager not to use a saved copy. onCreate passes 0 while track
     * info is open or being fetched.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // The manager service answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles. NOT_LOADED leads to startExpandPlaylist, so a failed
        // load still ends with a playlist built from the arrays.
        Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.action.LOAD", null,
                this, Audio218823_PlaylistManager.class);
        // savePlaylist and startExpandPlaylist use the same file name, so a load reads what the
        // last save or expansion wrote.
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio218823_playlist.json");
        // The age limit travels as a long extra. onCreate passes one day, 86,400,000 ms, or 0
        // while track info is open; onRestart also passes one day.
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A stream has no tags, so artist, album and genre are cleared and those rows stay hidden in the
     * track info dialog. Only title, stream details and the track's path are shown.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata trackInfo) {
        String shoutcast;
        // The check against TrackMetadata.empty() compares identity, so only that exact instance
        // counts as "no metadata".
        if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
            // Example: item title "Radio" and stream title "Live" give "Radio", two line
            // separators, then "Live". An empty stream title leaves just "Radio".
            String separator = System.getProperty("line.separator");
            // A non-empty stream title goes below the item title after a blank line, using two
            // platform line separators.
            trackTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + trackInfo.getSongTitle()
                    : item.title;
            // The listener block has five lines: online or offline status (status != 0 is online),
            // current and unique listeners, peak, max and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            // Without metadata only the item title remains and the status block is empty, so
            // onPrepareDialog hides that section along with artist, album and genre.
            trackTitle = item.title;
            shoutcast = "";
        }
        // The status block is stored in trackComment, which onPrepareDialog puts in the
        // shoutcast_text row.
        trackComment = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        // The uri appears in the description row, which onCreateDialog relabels as the path
        // heading.
        trackPath = item.uri;
    }

    /**
     * Audio218823_StreamInfoListener calls this with a stream's status, or with null when it could
     * not be read. The dialog work is posted to the handler, in the order the other track-info
     * helpers keep.
     */
    void applyTrackMetadata(final AudioItem item, final TrackMetadata trackInfo) {
        // Clearing runs at once, before the posted work, so a save that happens in between no
        // longer records the fetch as pending.
        clearTrackInfoTask(this);
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear together.
                    removeDialog(DIALOG_METADATA_PROGRESS);
                    fillTrackInfo(item, trackInfo);
                    formatTrackInfo();
                    // The flag must be true before showDialog. onPrepareDialog returns early
                    // without it, and the dialog would then show the fields from an earlier track.
                    trackInfoRequested = true;
                    refreshDisplay(Audio218823.this);
                    // The managed dialog is created on its first show and only prepared on later
                    // ones, so the values above reach it through onPrepareDialog.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * The task and the pending item are cleared first, so onSaveInstanceState no longer records a
     * fetch in progress.
     */
    static void clearTrackInfoTask(Audio218823 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * A new dialog starts at the top.
     */
    void formatTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Runs once the fields are filled; onPrepareDialog draws them, so there is nothing more to do.
     */
    static void refreshDisplay(Audio218823 activity) {
    }

    /**
     * The SHUFFLE case keeps the current drawable and the plain icon color. Every other mode uses
     * the shuffle drawable in the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        // A missing indicator view makes the whole call do nothing, including the tint.
        if (shuffleButton != null) {
            int tintColor = iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = accentIconColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = accentIconColor;
                    break;
            }
            // SRC_IN keeps the drawable's shape and replaces its colour with the chosen tint.
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service playlist, the icon and
     * preferences, in that order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Keep copy of playlist modes up-to-date so the view updates properly on play
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only SHUFFLE reorders the local list. Switching to SEQUENTIAL only changes the
                // field here and calls nothing that reorders.
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn because the shuffle changed the order they show.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        // The service playlist gets the mode even when it belongs to another screen's list.
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service playlist has our order it is not shuffled a second time here.
                // Another list is shuffled in place.
                boolean sameOrder = playlist != null
                        ? servicePlaylist.hasSameOrder(playlist)
                        : false;
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon follows the mode just set, not the value read back from preferences.
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name. getSavedShuffleMode reads it back with valueOf,
                // so renaming a constant breaks values already saved.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously and returns whether the write succeeded; that result
                // is not checked.
                editor.commit();
            }
        }
        // The menu items pass null, so only the indicator taps show a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes use the accent color. ONE_TRACK and ALL_TRACKS keep the plain icon
     * color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            // tintColor holds a color value, not a resource id. It is applied by the setColorFilter
            // call after the switch.
            int tintColor = iconColor;
            switch (repeatMode) {
                case OFF:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = accentIconColor;
                    break;
                case ONE_TRACK:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(ThemeAttrs.getColor(this, com.mivorio.dev677517.app697167.R.attr.colorPrimary));
                    break;
                default:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = accentIconColor;
                    break;
            }
            repeatModeView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode goes to both the service and the local copy, so the two agree whichever one
     * drives the next track.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The icon shows the new mode at once, before the preference write below.
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE. getSavedRepeatMode reads it back with
                // valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit blocks until written, so the next getRepeatMode call already reads the
                // new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id. Back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        Dialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * The pause button shows only while playing our own playlist. Exactly one of play and pause is
     * visible, and both views are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of another screen's playlist still shows play here.
        boolean showPause = isPlaying && isPlaylistMatch();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false when there is no cache service or the file name is null or empty, so such
     * items never count as on disk.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        // The existence check touches the file system. CacheSyncTask calls it from its background
        // thread for every cached or downloaded item.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null url returns false and is treated like a url that failed before.
     */
    private boolean isDifferentFromLastBad(String url) {
        // Example: with lastErrorMessage "u1", the url "u2" returns true and "u1" returns false.
        // While lastErrorMessage is null, every non-null url counts as different.
        return url != null && !url.equals(lastErrorMessage);
    }

    private static String formatTime(int millis) {
        // Seek bar progress, getPosition and getDuration share one unit, so all three pass through
        // this one formatter.
        return TimeFormat.format(millis);
    }

    /**
     * Request code 50 must match the case in onActivityResult. There, write settings are checked
     * again before the storage permission step runs.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Stored before the dialog opens, because the answer comes back through onActivityResult
        // long after this method returns.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Explain to the user why the settings screen is opened.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: // OK
                        // ACTION_MANAGE_WRITE_SETTINGS opens the system screen where the user
                        // grants the write settings permission to one package, named by the data
                        // uri below.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this uri must be this app's package, or the settings
                        // screen opens for another app.
                        intent.setData(Uri.parse("package:com.mivorio.dev677517.app697167"));
                        // The result arrives in onActivityResult whatever the user chose on the
                        // settings screen.
                        startActivityForResult(intent, 50);
                        break;
                    default: // CANCEL
                        // Declining clears the pending pair, so onActivityResult for code 50 never
                        // arrives with stale values, because the settings screen was not opened.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the loaded playlist to the service, keeping the current track if the service already plays it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's playlist is replaced by newPlaylist, with its current index carried over
        // so the track now playing stays selected. If the service holds no playlist, newPlaylist
        // is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            // The service's playlist is read once, and the checks below compare this snapshot with
            // both the old local list and newPlaylist.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // Index reconciliation runs only when the service holds a different object than
                // our local playlist. If it holds the same object, the index is already shared and
                // only the player state is copied.
                if (!servicePlaylist.isSameAs(playlist)) {
                    // If the service is playing some other playlist, it is left untouched and
                    // newPlaylist is not handed to it.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // the service reports as current.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is looked up in newPlaylist, first by item and
                    // then by uri. This covers a reloaded list whose entries have moved, and it
                    // yields -1 when the service has no current item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service plays item X at index 4 of its list, and X sits
                            // at index 2 of the reloaded list. indexOf gives 2, and newPlaylist
                            // becomes current at 2.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // The uri lookup covers the case where indexOf finds no entry for
                                // the item but the list holds one with the same uri.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup miss (-1) leaves newPlaylist at its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        // isValidIndex filters out -1 and any index past the end of newPlaylist.
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state travels with the playlist so rows show playing or paused
                // correctly after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            // resumePosition is reset on every handover, so the service never resumes a position
            // that belonged to the old list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) return;
        // One Toast instance is reused, so a new message replaces the text of the one before it.
        if (toast == null) {
            // The toast is created with empty text and receives the real text before every show.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            // Setting text on the same instance and showing it again updates the visible toast
            // instead of stacking a new one.
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * An opaque white textColor (0xffffffff) means "no explicit color". In that case a contrasting
     * color is taken from the toolbar theme when one is set.
     */
    private void applyToolbarColors(int textColor) {
        int toolbarTextColor = textColor;
        // If that theme resolves to 0, iconColor keeps its previous value, by default 0xdfffffff:
        // white at alpha 0xdf, about 87% opaque.
        if (toolbarTextColor == 0xffffffff) {
            // The code treats a toolbar_theme id of 0 as "no toolbar theme", and iconColor is then
            // left unchanged.
            int themeId = ThemeAttrs.getResourceId(this, com.mivorio.dev677517.app697167.R.attr.toolbar_theme);
            if (themeId != 0) {
                // Pick suitable text color, black if it's light or white if it's dark.
                toolbarTextColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyle(this, themeId));
                iconColor = toolbarTextColor;
            }
        } else {
            // Any colour other than opaque white is used exactly as given, including a translucent
            // one.
            iconColor = toolbarTextColor;
        }
        // The accent color falls back to the icon color when the toolbar theme gives no secondary
        // color.
        accentIconColor = iconColor;

        // The theme id is looked up again here because the lookup above runs only in the white
        // branch.
        int themeId = ThemeAttrs.getResourceId(this, com.mivorio.dev677517.app697167.R.attr.toolbar_theme);
        if (themeId != 0) {
            // Derive the color for the mode indicators from the toolbar theme.
            accentIconColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyle(this, themeId), iconColor);
        }

        // The transport buttons and the title and time labels get iconColor. Each view is checked
        // because before the controls stub is inflated, or in layouts without it, a view can be
        // missing.
        ImageView iconView = (ImageView) findViewById(com.mivorio.dev677517.app697167.R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(com.mivorio.dev677517.app697167.R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusTextView = (TextView) findViewById(com.mivorio.dev677517.app697167.R.id.track_title);
        if (statusTextView != null) {
            statusTextView.setTextColor(iconColor);
        }
        statusTextView = (TextView) findViewById(com.mivorio.dev677517.app697167.R.id.time_current);
        if (statusTextView != null) {
            statusTextView.setTextColor(iconColor);
        }
        iconView = (ImageView) findViewById(com.mivorio.dev677517.app697167.R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(com.mivorio.dev677517.app697167.R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // Only the shuffle and repeat indicators use the accent color. Transport buttons and time
        // labels use iconColor.
        iconView = (ImageView) findViewById(com.mivorio.dev677517.app697167.R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(com.mivorio.dev677517.app697167.R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        statusTextView = (TextView) findViewById(com.mivorio.dev677517.app697167.R.id.time_total);
        if (statusTextView != null) {
            statusTextView.setTextColor(iconColor);
        }
    }

    /**
     * The checks run in a fixed order: mounted external storage, a playlist, a valid index, not a
     * live stream, and phone service for ringtones. Each failure shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Each failed check shows a long toast and returns without starting SetRingtoneService, so
        // at most one message appears per request.
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem item;
                // An invalid index gives a null item, which falls through to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file, so it cannot become a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Setting the sound happens in SetRingtoneService, which reports through the
                    // RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        // The total time view is looked up on first use and kept. Unlike the title view and seek
        // bar, onStop does not clear it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects and starts one track. The local index is set even when playback cannot start, so the
     * list highlight still moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is assumed non-null; onCreate sets it without a null check. Playback needs
        // an adapter item at trackIndex and a bound service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            // The whole local playlist is handed to the service, so it plays from this screen's
            // list, even when it was playing another screen's list before.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Resume and auto play are switched off so the chosen track starts from its beginning
            // and nothing else starts after the handover.
            audioService.setAutoPlay(false);
            // getPlayAction supplies the action string, so the intent targets the running
            // service's own class with its play action.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // TRACK_INDEX tells the service which entry of the list just handed over to start.
            intent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If not bound yet, the same play intent is used to bind. The UI refresh then comes
            // from onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // When already bound, the controls are redrawn at once from the service state.
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEvent() {
        // Yields "audio_event", built from the literal type name.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the alarm, ringtone and notification types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Example: TYPE_NOTIFICATION gives the notification_sound string. setRingtone passes only
        // the three accepted types, so the throw is not reached from there.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is kept even when the view is missing, so it can be saved and restored with the
     * instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        // The view is looked up again after onStop or playTrack drops the cached one.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays and shows the refresh
     * spinner. A PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void startExpandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio218823_PlaylistManager.class);
        // The builder starts with the effective modes, preferences first, so the expanded list
        // keeps the user's shuffle and repeat choices.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // This cache key must equal the one used in onCreate for non-expandable playlists.
        builder.key = "Audio218823/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Both modes are read while the current local playlist is still in place, because their
        // fallbacks read it.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The builder's playlist is handed to the manager through its static setter before the
        // service starts.
        Audio218823_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four arrays are passed by resource id, and the manager receives the ids rather than
        // their contents.
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio218823_track_files);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio218823_track_titles);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio218823_track_descriptions);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio218823_track_types);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio218823_playlist.json");
        // The manager is asked to save after expanding, so the next start can load the file
        // instead of expanding again.
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // beginRefresh waits for the menu if the refresh item is not there yet.
        beginRefresh();
    }

    /**
     * Creates the adapter once and only swaps the playlist on later calls. It also starts any auto
     * play that waited for the playlist.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            // Without the list view nothing is set up, and any auto play request stays pending for
            // a later call or the bind callback.
            return;
        }
        // One adapter instance is kept across playlist reloads.
        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity as its context and as its click and context
            // listeners, plus the row layout used for every track.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio598349));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is restored after every playlist change.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // The comparison is made with whatever the service holds now, which may be another
                // screen's list or none at all.
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Since && binds tighter than ||, this reads stopped || (paused && other list).
                // Auto play never interrupts playback and never overrides a pause on this same
                // list.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    // Example: service paused on another list gives true and the requested track
                    // plays; service playing anything gives false and playback continues.
                    playTrack(autoPlayTrack);
                }
                // The track request is used up even when it was skipped, so a later bind does not
                // replay it.
                autoPlayTrack = -1;
            } else {
                // With no pending auto play there is nothing to reset.
                if (!autoPlayPending) {
                    return;
                }
                // The generic request uses the same stopped-or-paused-elsewhere rule as the track
                // request, and it always starts at track 0.
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            // Reached from both branches unless the early return ran. It clears the generic
            // request even when it was not acted on, so a later bind does not play it.
            autoPlayPending = false;
        }
    }

    /**
     * Modes live in a shared preferences file of their own. The list position uses this activity's
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        // MODE_PRIVATE limits the file to this app. All instances of this screen share it, so
        // modes persist across launches.
        return getSharedPreferences("com.mivorio.dev677517.app697167.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value defaults to OFF, so the playlist and service fallbacks apply only when
     * getPrefs() returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved value, which defaults to OFF, comes first. The playlist and service are
        // consulted only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // With no preferences, no playlist and no service, repeat is OFF.
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the saved value with a SEQUENTIAL default, then the
        // playlist, then the service.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // With nothing to ask, shuffle is SEQUENTIAL.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads the PLAYLIST_MODE key that setShuffleMode writes. An unknown stored name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The list scrolls to the first fully visible row saved by saveListPosition, or to row 0.
     */
    private void restoreListPosition() {
        // getPreferences uses a file named after this activity class, separate from the file that
        // getPrefs returns.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // The saved row index is passed as it is; no bound check against the current list
                // size is made here.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, not a partly visible one, so the restore lands
            // on a row the user could read.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible. It is stored as 0 so the restore scrolls to the
            // top.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Player state and current track are stored only when a playlist exists.
                    if (playlist != null) {
                        // Player state is stored by enum name, and the index is stored as it is,
                        // including -1 when no track is current.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            // Only the bar and the time label are reset; the total time and the title are left
            // alone.
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when the bound service holds a playlist matching ours. Most controls use this to
     * decide between driving the service and moving the local cursor.
     */
    private boolean isPlaylistMatch() {
        // Each of the three checks must pass. A service that holds no playlist passes null to
        // matches.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write settings permission is granted at install.
        // Settings.System.canWrite exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // canWrite reports whether the user has granted write settings to this app on the
            // system settings screen.
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE hides the
     * ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Example: a device reporting PHONE_TYPE_NONE returns false, so the ringtone entry is not
        // offered and setRingtone refuses TYPE_RINGTONE. Notification and alarm sounds remain
        // available.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        // Starting is left to BlinkTimer. Each of its ticks runs the toggling Runnable given at
        // construction.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only or absent storage blocks setting a sound.
     */
    private static boolean hasExternalStorage() {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means mounted with read and write access. MEDIA_MOUNTED_READ_ONLY and
        // every other state fail.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the refresh menu item does not exist yet, the request is kept in refreshProgressPending.
     * onCreateOptionsMenu replays it, and the flag is saved across recreation.
     */
    private void beginRefresh() {
        boolean pending;
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view is what shows progress; endRefresh
            // collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu is not ready yet; start once it is created.
            pending = true;
        }
        refreshProgressPending = pending;
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu creation does not
     * start the spinner.
     */
    private void endRefresh() {
        // Collapsing an item that is not expanded is harmless, so endRefresh may be called after
        // any refresh path.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Redraws the controls from the service. Everything resets to the "no track" state unless the
     * service holds our playlist.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up every time because onStop clears the cached view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are enabled only for our own playlist. Playback of another list leaves this
            // screen idle.
            if (audioService != null && isPlaylistMatch()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values and the seek
                    // target share the duration's unit.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or it still reads no_track, so
                    // a newer text from a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // getNowPlayingText is used only when a track is loaded, so the title
                        // never shows text for an empty player.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    // -1 for position or duration means unknown, and the labels show 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    setTotalTime(duration != -1 ? formatTime(duration) : "0:00");
                    // The once-a-second updater is started only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Our playlist with no loaded track keeps the bar enabled but at 0.
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only user drags seek, and only while the
                // service still holds our playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls have fromUser false, so they never seek.
                        if (fromUser && audioService != null) {
                            if (isPlaylistMatch()) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the drag even when the service is on another
                            // list and no seek is made.
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // audioService is non-null here, because this branch requires isPlaylistMatch.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: bar disabled, zero times, play shown, blinking stopped and rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // The rows are redrawn so no row keeps a playing or paused mark after the screen goes
            // idle.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter before the save service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.action.SAVE", null,
                this, Audio218823_PlaylistManager.class);
        // The same file name as load and expand, so the next load reads this save.
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio218823_playlist.json");
        // The manager takes the playlist object through the static setter, not through the intent.
        Audio218823_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        // Both icons show the effective modes, preferences first, so they agree with the checks
        // that onPrepareOptionsMenu sets.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void stopBlink() {
        // Before the time view has been looked up there is no view to restore, and the timer is
        // left running.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // Visibility is forced back because the timer may have stopped on the hidden phase.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        // A row tap goes through playTrack, the same path as the play entries of the context menu.
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track position.
     * onContextItemSelected decodes both, so the constants must match there.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Group ids double as action codes. 1 to 3 are ringtone, notification and alarm and reuse
        // the request codes of startSetRingtone, and 6 asks for track info.
        final int RINGTONE_TYPE = 1;
        final int NOTIFICATION_TYPE = 2;
        final int ALARM_TYPE = 3;
        final int SHARE_TYPE = 4;
        final int TRACK_INFO_TYPE = 6;

        // No menu entries are added for an invalid position.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the row has an item, because the fetch is started
            // for that item.
            contextMenu.add(TRACK_INFO_TYPE, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs phone service. Notification, alarm and share entries only need
        // their flags.
        if (ringtoneEnabled && hasPhoneService()) {
            contextMenu.add(RINGTONE_TYPE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(NOTIFICATION_TYPE, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(ALARM_TYPE, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(SHARE_TYPE, position, 0, R.string.audio_context_menu_share);
        }
        // The cache entries follow the item's cache state: a cached file is played or deleted, a
        // queued or running download cancelled, anything else downloaded (groups as in
        // onContextItemSelected).
        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Without a bound cache service the state comes from CacheItem.empty(), and its flags
            // choose the entries.
            CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
            if (cacheItem.cached) {
                // Group 15 is handled as a play in onContextItemSelected, and group 19 deletes the
                // cached file.
                contextMenu.add(15, position, 0, R.string.audio_context_menu_play_cached_file);
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
            } else if (cacheItem.state == CacheItem.CacheItemState.QUEUED || cacheItem.state == CacheItem.CacheItemState.DOWNLOADING) {
                // Group 13 cancels the download, and only while the cache service is bound.
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                // Group 11 downloads and then plays; group 12 only downloads.
                contextMenu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title from the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Audio218823_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the shared theme checker accepts the "material" check
        // for this activity.
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 comes from requestWriteSettingsPermission.
            case 50:
                // Write settings are checked again, because the settings screen's result code does
                // not say what the user chose there.
                if (canWriteSettings()) {
                    // The storage permission step runs only when a request is still pending; a
                    // cancel may already have cleared it.
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        // startSetRingtone then handles the storage permission and may ask for it
                        // before any sound is set.
                        startSetRingtone(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Without write settings the pending request is dropped, and the ringtone is
                    // not set.
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Every result, including code 50, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Clicks are told apart by view id. The same listener serves all transport and mode
        // buttons.
        int resId = v.getId();

        if (resId == R.id.play) {
            if (audioService != null) {
                // The play button always hands this screen's playlist to the service, taking over
                // from any other screen's list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play starts at the playlist's current index, or at 0 when there is no playlist.
                int trackIndex = 0;
                if (playlist != null) {
                    // Example: with current index 5, the service is asked to play entry 5. A
                    // playlist with no current index sends -1.
                    trackIndex = playlist.getCurrentIndex();
                }
                svcIntent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", trackIndex);
                // Player type 0 matches the value onStart sends when binding.
                svcIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
                startService(svcIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (resId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent even when the service is on another screen's list.
                Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(svcIntent);
            }
        } else if (resId == R.id.stop) {
            if (audioService != null) {
                Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svcIntent);
            }
        } else if (resId == R.id.prev) {
            if (isPlaylistMatch()) {
                // audioService is non-null here, because isPlaylistMatch requires it.
                Intent svcIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(svcIntent);
            } else if (playlist != null) {
                // When the service is on another list, previous and next only move the local
                // cursor and start no playback.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (resId == R.id.next) {
            if (isPlaylistMatch()) {
                Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(svcIntent);
            } else if (playlist != null) {
                // MANUAL is passed as the add mode of this user-driven step.
                playlist.next(Playlist.AddMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (resId == R.id.indicator_shuffle) {
            // The effective mode decides the toggle, so the new mode is the opposite of what the
            // icon and menu show.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (resId == R.id.indicator_repeat) {
            // The effective repeat mode from getRepeatMode, preferences first, is the one stepped
            // forward.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Tapping cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position that onCreateItemContextMenu stored in it.
        int itemIndex = item.getItemId();
        // An item id of -1 carries no track position, so the item goes to the superclass.
        if (itemIndex == -1) return super.onContextItemSelected(item);

        // These group ids must match those used in onCreateItemContextMenu.
        final int RINGTONE_TYPE = 1;
        final int NOTIFICATION_TYPE = 2;
        final int ALARM_TYPE = 3;
        final int SHARE_TYPE = 4;
        final int TRACK_INFO_TYPE = 6;

        // Groups 11 to 19 act on cached downloads and on the playing stream, keyed the same way by
        // group id and track position.
        final int DOWNLOAD_AND_PLAY_TYPE = 11;
        final int DOWNLOAD_TYPE = 12;
        final int CANCEL_DOWNLOAD_TYPE = 13;
        final int PLAY_HIGH_TYPE = 14;
        final int PLAY_LOW_TYPE = 15;
        final int PAUSE_STREAM_TYPE = 16;
        final int STOP_STREAM_TYPE = 17;
        final int CLEAR_FROM_CACHE_TYPE = 18;
        final int DELETE_FROM_CACHE_TYPE = 19;

        Intent intent;
        switch (item.getGroupId()) {
            case RINGTONE_TYPE:
                if (ringtoneEnabled) {
                    // Without write settings access, the settings screen is opened first and the
                    // request code and index are kept for onActivityResult.
                    if (canWriteSettings()) {
                        // Example: ringtone on row 7 with write access calls startSetRingtone(1,
                        // 7). Without it, the settings screen opens and the pair (1, 7) waits in
                        // the fields.
                        startSetRingtone(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case NOTIFICATION_TYPE:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case ALARM_TYPE:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            case TRACK_INFO_TYPE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // progress dialog reads pendingTrackInfoItem to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_METADATA_PROGRESS);
                    }
                }
                break;
            case SHARE_TYPE:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String text = nowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
                            }
                            // ACTION_SEND with the text/plain type lets the user choose any app
                            // that accepts plain text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        // Only a built intent starts an activity. The error paths have already
                        // shown a toast.
                        startActivity(intent);
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY_TYPE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. The
                        // system then keeps them apart instead of reusing one for equal intents.
                        int pendingAlarmId = IdGenerator.nextId();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev677517.app697167.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio218823_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev677517.app697167.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent for loading this screen's
                        // playlist file, alongside its id and the manager prefix.
                        Intent loadIntent = Audio218823_PlaylistManager.createLoadIntent(this, "Audio218823_playlist.json");
                        playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // The play request is wrapped so it can be fired once the download
                        // completes.
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingAlarmId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                // The bound path passes the PendingIntent directly, while the
                                // intent path carries the same PendingIntent as AUTOPLAY_INTENT.
                                cacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent means nothing was queued, and the user is told
                            // the audio service could not start.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case DOWNLOAD_TYPE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            // With the service bound the call is direct; otherwise a DOWNLOAD
                            // intent with AUTOPLAY false starts the service with the uri.
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_TYPE:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Cancelling needs the bound service. Without one, the choice is ignored.
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case PLAY_HIGH_TYPE:
            case PLAY_LOW_TYPE:
                // Both play groups only call playTrack, which plays from the playlist handed to
                // the service.
                playTrack(itemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_STREAM_TYPE:
                // Pause and stop apply only when the chosen row is the current track of the list
                // the service is playing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    // Resume and auto play are turned off before the pause, so a later play does
                    // not resume at the paused position or continue by itself.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_STREAM_TYPE:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CLEAR_FROM_CACHE_TYPE:
                if (audioService != null && playlist != null) {
                    boolean sendMessage = false;
                    // For the playing track, the service first seeks to 0 and resume is turned
                    // off, then its saved position is reset to 0.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // seekTo(0) moves the playing track back to its start before the cache's
                        // saved progress is zeroed.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        }
                        sendMessage = true;
                    } else if (cacheService != null) {
                        // Other tracks are reset only when the cache service is bound; otherwise
                        // nothing changes and the list is not redrawn.
                        cacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        sendMessage = true;
                    }
                    if (sendMessage) {
                        // The rows are redrawn only when some progress was reset.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DELETE_FROM_CACHE_TYPE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            // With the service bound the file is deleted through it; otherwise a
                            // DELETE intent starts the service with the uri.
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass. Every handled group returns true, even when
                // its action was skipped.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart registers the receivers, which all go through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio218823_activity_title);

        // setInflatedId(View.NO_ID) keeps the id declared in the music_controls layout's root
        // instead of replacing it with the stub's.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            // inflate replaces the stub in the view tree, so the findViewById calls below find the
            // controls.
            View wrapper = musicControlsStub.inflate();
            if (wrapper == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Listeners are attached only to views that exist in the inflated layout, and all
            // share this activity's onClick.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is not null-checked here, and later methods rely on it being set.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the content do not change its own
        // size, which saves layout passes.
        recyclerView.setHasFixedSize(true);

        // use a layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelIndex == -1) {
            // The label id is looked up once per instance and used by the share fallbacks.
            appLabelIndex = AppLabels.getLabelId(this);
        }

        boolean openingTrackInfo;
        // The instance state keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // A boolean missing from the Bundle reads as false, so older saved states restore with
            // the dialog closed.
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            openingTrackInfo = trackInfoRequested;
            // The key really is "LastBad7Html"; changing it on one side only loses the value on
            // restore.
            lastErrorMessage = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as open track info, which forces a fresh playlist load
            // below.
            if (pendingTrackInfoItem != null) {
                openingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackGenre = savedInstanceState.getString("TrackInfoGenre");
            trackComment = savedInstanceState.getString("TrackInfoComment");
            trackPath = savedInstanceState.getString("TrackInfoPath");
            // A missing scroll offset restores as 0, the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title is restored early, so it appears before any bind or broadcast arrives.
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // The refresh flags and the expandable flag come back from the saved state and are
            // used below when a load is still running.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            openingTrackInfo = false;
        }

        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            // An AutoPlayTrack extra of -1 or absent means no auto play request.
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }
        // The generic auto play request is always reset at creation, so only the track extra can
        // ask for playback.
        autoPlayPending = false;

        // If the manager service is still running, no new load starts. Its broadcasts will deliver
        // the playlist.
        if (!Audio218823_PlaylistManager.isLoading(this)) {
            // Whether the list goes through the manager is decided from the types and files
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218823_track_types, R.array.Audio218823_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The int product is 86,400,000 ms, well below the int limit of 2,147,483,647. A
                // 25-day or longer age needs long arithmetic to avoid overflow.
                long maxAgeMillis = 1000 * 60 * 60 * 24; // 1 day expiration
                if (trackInfoRequested || openingTrackInfo) {
                    maxAgeMillis = 0; // Don't get saved version of playlist
                }
                // Try the saved copy first to avoid downloading the playlist again.
                loadPlaylistFile(maxAgeMillis);
            } else {
                // Non-expandable playlists are built straight from the resource arrays, with no
                // service round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio218823/playlist_0";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Audio218823_track_files,
                        R.array.Audio218823_track_titles,
                        R.array.Audio218823_track_descriptions,
                        R.array.Audio218823_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The modes are read before playlist is set, so their fallbacks see no playlist
                // and go to the service or the defaults.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // setupAdapter can start a requested auto play only if the service is already
                // bound; otherwise the bind callback starts it.
                setupAdapter();
            }
        } else {
            // The expandable flags are recomputed only on a fresh start; after recreation the
            // saved values are kept.
            if (savedInstanceState == null) {
                // Both flags receive the same value in one chained assignment.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio218823_track_types, R.array.Audio218823_track_files);
            }
            // An expansion in progress shows the spinner again.
            if (Audio218823_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }

        // The hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into contentAdLayout; onDelayedAdLoad loads it again later.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current rotation of the device.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay is called on wm without a null check.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded once here.
            lastRotation = display.getRotation();
        }

        // Opaque white means "derive colors from the toolbar theme" until onToolbarSwatchReady
        // gives real ones.
        applyToolbarColors(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The track info dialog is inflated once per managed id. onPrepareDialog fills the
                // values on every show.
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = inflater.inflate(com.mivorio.dev677517.app697167.R.layout.audio_track_info, null);
                // This screen shows the genre tag in the year row and the track's path in the
                // description row.
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.Audio218823_track_info_genre);
                ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.Audio218823_track_info_path);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The OK button and cancelling both clear the flag, so the dialog
                                // is not reopened after recreation.
                                trackInfoRequested = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoRequested = false;
                            }
                        });
                // Managed dialogs are created once per id and reused, so later showDialog calls
                // only run onPrepareDialog.
                dialog = builder.create();
                break;
            case DIALOG_METADATA_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the fetch reports no progress.
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, so no info dialog appears later.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // The dialog is removed only when a loader was running; otherwise
                            // cancel just dismisses it.
                            removeDialog(DIALOG_METADATA_PROGRESS);
                        }
                    }
                });
                break;
            default:
                // Other ids are left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev677517.app697167.R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Share is promoted to the toolbar and given its icon, and it is removed entirely
                // when disabled.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable playlists, and the item is kept for
        // beginRefresh and endRefresh.
        if (needRefreshAction) {
            // findItem returns null when the menu has no refresh entry, and beginRefresh then only
            // records the request.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts its spinner now.
            if (refreshProgressPending) {
                beginRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad container is looked up again, since the layout may have been rebuilt since
        // onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled and released so its callbacks no longer refer to this screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The blink timer stops without restoring visibility, since the views are going away with
        // the activity.
        blinkTimer.stop();
        // Dropping the service reference makes every later guarded call do nothing.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean handled = false;
        Intent intent = null;

        switch (itemId) {
            case R.id.goto_current_track:
                // This screen always reports that there is no current track for this action.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so setupAdapter can restore it when the
                // expanded list arrives.
                saveListPosition();
                startExpandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // The menu choices set the mode without a toast. They need a playlist;
                    // otherwise the item falls through to the superclass.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text comes from the service's loaded track, then the local current item,
                // and otherwise the app label.
                String text = "";
                // no_track is a placeholder and never becomes share text.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // Example: service title "Song" on a remote item gives the listening_to text
                    // for "Song", a space, then the uri.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded service track, the current item of the local playlist is
                    // used.
                    AudioItem audioItem = playlist.getCurrentItem();
                    // nowPlayingText builds the text from the local item's own tags and uri.
                    text = nowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // The share text always goes out; the app label fallback fills it when no track
                // gave any.
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the return value comes from the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop is sent even when the service is on another list, and the item counts as
                // handled without a service.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled items, including both shuffle items, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved on every pause, so it survives even if the process is later
        // killed.
        saveListPosition();

        // retainingInstance is true only between a non-configuration retain and the next onPause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView messageView;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Info is filled only when trackInfoRequested is set, so a stale managed dialog
                // keeps its old contents.
                if (!trackInfoRequested || trackInfoView == null) {
                    return;
                }
                messageView = (TextView) trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.title_text);
                if (messageView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    messageView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.artist_heading);
                View lineView = trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.artist_line);
                messageView = (TextView) trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.artist_text);
                // Each optional section hides its heading, divider and text together when the
                // value is null or empty.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (messageView != null) {
                        messageView.setText(trackArtist);
                        messageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (messageView != null) {
                        messageView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.album_heading);
                lineView = trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.album_line);
                messageView = (TextView) trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (messageView != null) {
                        messageView.setText(trackAlbum);
                        messageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (messageView != null) {
                        messageView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.year_heading);
                lineView = trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.year_line);
                messageView = (TextView) trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.year_text);
                // The year row holds the genre here, matching the heading that onCreateDialog put
                // there.
                if (trackGenre != null && trackGenre.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (messageView != null) {
                        messageView.setText(trackGenre);
                        messageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (messageView != null) {
                        messageView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.shoutcast_line);
                messageView = (TextView) trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.shoutcast_text);
                // trackComment holds the status block from fillTrackInfo, and an empty one hides
                // the section.
                if (trackComment != null && trackComment.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (messageView != null) {
                        messageView.setText(trackComment);
                        messageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (messageView != null) {
                        messageView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.description_heading);
                lineView = trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.description_line);
                messageView = (TextView) trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.description_text);
                // The path row is the last section, and only it restores the scroll offset.
                if (trackPath != null && trackPath.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (messageView != null) {
                        messageView.setText(trackPath);
                        messageView.setVisibility(View.VISIBLE);

                        // The scroll is posted because scrollTo before layout has no content
                        // height to scroll within. It is restored only when a description is
                        // shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is read when the post runs, so it uses the
                                    // latest value, which formatTrackInfo sets to 0 for a new
                                    // dialog.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (messageView != null) {
                        messageView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_METADATA_PROGRESS:
                // onPrepareDialog runs on every showDialog, so the metadata fetch starts here, not
                // in onCreateDialog.
                final AudioItem item = pendingTrackInfoItem;
                // With no pending item, for example after a restore without one, the dialog is
                // removed through the handler, after this preparation completes.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_METADATA_PROGRESS);
                            }
                        });
                    }
                    // The early return leaves trackInfoTask as it was.
                    return;
                }
                // Live streams are asked for their server status (Audio218823_StreamInfoListener);
                // files and assets for their tags (Audio218823_TrackInfoCallback).
                if (item.type.isLiveStream()) {
                    // A stream whose url failed before, or has a null url, is not queried again
                    // and shows only its own fields (Audio218823_ShowTrackInfoRunnable).
                    if (!isDifferentFromLastBad(item.uri)) {
                        if (handler != null) {
                            // The posted runnable shows the item's own fields without any network
                            // request.
                            handler.post(new Audio218823_ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                    pendingTrackInfoItem = item;
                    MetadataLoader loader = new MetadataLoader(new Audio218823_StreamInfoListener(this, item));
                    trackInfoTask = loader;
                    // The stream url is the loader's only argument.
                    loader.execute(new String[]{item.uri});
                    return;
                }
                pendingTrackInfoItem = item;
                // Tags read from a file or asset come back through Audio218823_TrackInfoCallback.
                TrackInfoReader reader = new TrackInfoReader(new Audio218823_TrackInfoCallback(this, item));
                trackInfoTask = reader;

                // Asset items are read from the app's assets, with the playlist folder as a
                // prefix. Folder "audio" and uri "a.mp3" give "audio/a.mp3".
                if (item.isAsset()) {
                    try {
                        String useFilename = item.uri;
                        String subFolder = playlist != null ? playlist.folder : null;
                        if (subFolder != null && !"".equals(subFolder)) {
                            useFilename = subFolder + "/" + useFilename;
                        }
                        // openFd fails with an IOException for compressed assets and for missing
                        // names, and both end in the catch below.
                        AssetFileDescriptor afd = getAssets().openFd(useFilename);
                        reader.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // The task is cleared before the error is posted, so a save in the gap no
                        // longer records a fetch.
                        clearTrackInfoTask(this);
                        // An unreadable asset is reported by the error helper, posted so it runs
                        // after this method returns.
                        if (handler != null) {
                            handler.post(new Audio218823_TrackInfoErrorRunnable(this));
                        }
                    }
                    return;
                }
                // All other items are read from their uri.
                reader.execute(new String[]{item.uri});
                // The reader runs with the item's uri as its only argument.
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem subItem;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                int idToCheck = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    idToCheck = R.id.shuffle_mode_off;
                }
                subItem = subMenu.findItem(idToCheck);
                if (subItem != null) {
                    // Only the matching item is checked here; the other item is left as the menu
                    // resource defines it.
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int idToCheck;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                }
                // A missing item is skipped quietly.
                subItem = subMenu.findItem(idToCheck);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // The superclass may adjust the menu further after the checks are set.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An interrupted request can return an empty grantResults array, which is treated
                // as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex was stored by startSetRingtone before asking, and it is
                    // read here before the reset below.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other codes belong to the superclass. The pending pair below is still cleared
                // afterwards.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. Fixed ones never change.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio218823_PlaylistManager.readStatus(this);
            // An EXPANDED status rebuilds the list from resources; a SAVED one reloads the file
            // within one day.
            if (status == PlaylistStatus.EXPANDED) {
                // Any other status starts nothing and keeps the current list.
                startExpandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24; // 1 day expiration
                loadPlaylistFile(maxAgeMillis);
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
        // Marks that the next destroy belongs to a configuration change; onPause resets it.
        retainingInstance = true;
        // The flag is set before the superclass builds the retained object.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a fetch is running; onCreate reads its presence as
        // "reopen track info".
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Saved under the same key that onCreate reads; null is allowed.
        outState.putString("LastBad7Html", lastErrorMessage);
        outState.putBoolean("ShowingTrackInfo", trackInfoRequested);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is kept.
        if (trackInfoRequested && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev677517.app697167.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                // The offset is written only when the dialog is showing. Otherwise onCreate falls
                // back to 0.
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoGenre", trackGenre);
        outState.putString("TrackInfoComment", trackComment);
        outState.putString("TrackInfoPath", trackPath);
        // The refresh flags are saved so a recreated screen can restart the spinner and keep its
        // refresh entry.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The title text is saved, so onCreate can show it again before the service answers.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on each start, so a preference change takes effect when the user returns.
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // bindPending stops a second bind while the first is connecting. onStop resets both flags
        // after unbinding.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            // Bind to the audio service.
            Intent serviceIntent = new Intent("com.mivorio.dev677517.app697167.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start and removed in onStop, so no broadcasts arrive
        // while stopped.
        if (audioServiceReceiver == null) {
            // One filter covers all five service broadcasts, and AudioServiceReceiver tells them
            // apart by action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev677517.app697167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev677517.app697167.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev677517.app697167.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev677517.app697167.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Ringtone results come from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev677517.app697167.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // The five manager actions carry this screen's name in their prefix, so other screens'
            // managers do not reach this receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            // Cache changes come from the cache service, and the receiver only redraws the rows.
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Paired with the unbind in onStop. Until it connects, the cache entries send intents.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The controls are refreshed from the current service state, since broadcasts sent while
        // stopped were missed.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless a save is already running.
        if (playlistExpandable) {
            if (!Audio218823_PlaylistManager.isSaving(this)) {
                // Saving on stop keeps the saved copy fresh for the one-day load on the next
                // start.
                savePlaylist();
            }
        }

        // Stop the cache sync task.
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread, and the loop also checks
            // isCancelled between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also clears bindPending, so the next onStart binds again.
        if (serviceBound || bindPending) {
            // bindPending alone is enough to unbind, since a bind that has not yet connected must
            // still be released.
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cache service is always unbound here, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;
        // From here on, the cache entries use intents until the next bind connects.
        cacheService = null;

        // The cached views are dropped and looked up again after the next start.
        trackTitleView = null;
        // The seek bar is dropped, which also ends the progress updater at its next tick.
        seekBar = null;

        // The spinner is stopped here, and its pending flag is cleared as well.
        endRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // An opaque white swatch is ignored for the controls background, but the text color is
        // still applied.
        if (backgroundColor != 0xFFFFFFFF) {
            toolbarColor = backgroundColor;
            // The controls root keeps the music_controls id because onCreate inflated it with
            // NO_ID, so this lookup finds the inflated layout.
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The text colour is applied on every swatch, and with it the icon and accent colours.
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler that onCreate uses without a check, along with the
        // controls stub and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both results are currently ignored.
            if (!"com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev677517.app697167.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to results from the playlist manager service. LOADED and EXPANDED replace the local
     * playlist, NOT_LOADED falls back to expanding, and an expansion error ends the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED are checked before the generic ERROR branch, so each action runs
            // at most one branch.
            boolean loaded = "com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            // updateService starts true, and only the LOADED and EXPANDED branches can clear it.
            boolean updateService = true;
            if (loaded) {
                // This must be decided before playlist is replaced. The service is updated only
                // when it holds no playlist or one matching the old local playlist. A null service
                // also clears the flag, which keeps the later audioService call from running.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    // Example: a service on another screen's list gives false. A service with no
                    // list, or with one matching the old local list, keeps true.
                    updateService = false;
                }
                // The modes are read before playlist is reassigned, because their fallbacks read
                // the current playlist. They come from preferences, not from the loaded file, so
                // the user's last choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is passed back through the manager's static getter, not
                // through the intent.
                Playlist loadedPlaylist = Audio218823_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list replaces the local one before the modes are reapplied to it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before setupAdapter, so the adapter sees the index
                    // taken over from the service.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIcons();
                    // After a load the playlist is saved again, which keeps the saved copy within
                    // the one-day age used when loading.
                    savePlaylist();
                    // updateService was computed against the old playlist, so this hands the new
                    // one over only when the service was idle or already on this list.
                    if (updateService) {
                        // audioService cannot be null here, because a null service cleared
                        // updateService.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls are redrawn once the service holds its final list.
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistMatch()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from the resource
                // arrays.
                startExpandPlaylist();
                return;
            }
            if ("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for LOADED: the service only takes the list when it was idle or
                // already on this playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The expanded list is also fetched through the manager's static getter.
                Playlist expandedPlaylist = Audio218823_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike LOADED, the list is not saved again here; the SAVE_AFTER_EXPANDING
                    // extra already asked the manager to save it.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner started by startExpandPlaylist stops here, even when no
                // playlist came back.
                endRefresh();
                return;
            }
            // PLAYLIST_SAVED needs no action; only ERROR is inspected.
            if (!"com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only a non-null status is parsed.
                String status = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException on a status name it
                    // does not know.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            endRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the cache service's STATUS_CHANGE and DELETED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache entry changed state or lost its file: the rows are redrawn.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                // A full redraw, since the broadcast does not say which row changed.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Service broadcasts update the controls only while the service plays our playlist; all others
     * are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistMatch()) return;

            if ("com.mivorio.dev677517.app697167.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(extra);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // The title is taken from the service as soon as preparing starts,
                            // before any NOW_PLAYING_TEXT_CHANGED arrives.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Pause is shown already while preparing, so a second tap does not queue
                        // another play.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // resetProgress sets the bar and the time label back to zero.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // After a stop, the title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Example: statusText "Song" becomes empty, while statusText no_track
                            // is left as it is.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing redraws everything from the service, which also starts the
                        // progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the position shown and starts the time label blinking.
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn on every state change so their playing or paused marks follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev677517.app697167.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev677517.app697167.extra.SEEK_POSITION", 0);
                    // POSITION_CHANGED sets the bar from the extra, or 0 when it is absent,
                    // without asking the service.
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("com.mivorio.dev677517.app697167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.NOW_PLAYING_TEXT");
                // Empty text means no_track. If the service is stopped and a title is still shown,
                // the new text is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev677517.app697167.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev677517.app697167.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.ERROR_MESSAGE");
                if (message != null) {
                    // ERROR shows its message in the title row; without a message, the title is
                    // unchanged.
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * activity must be set before execute. doInBackground reads its fields off the main
         * thread.
         */
        Audio218823 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            // changed records whether any flag or status was written, so the list is redrawn only
            // after a real change.
            boolean changed = false;
            // Without a cache service there is nothing to reconcile, and the result stays false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both conditions are read once per run, so a change during the loop is seen only
                // on the next sync.
                boolean canKeepFiles = NetworkCheck.isStorageReady();
                boolean downloadQueuedTracks = NetworkCheck.isOnline();
                if (activity.audioService != null) {
                    boolean matchingId = activity.playlist.matches(activity.audioService.getPlaylist());
                    // matchingId is checked again before any item is marked, so a service on
                    // another list never marks one here.
                    AudioItem playingItem = matchingId ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once onStop cancels the task.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean playing = audioItem.isSameItem(playingItem);
                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A kept file stays kept only when keeping is allowed and the file
                                // still exists on disk.
                                if (cacheItem.cached) {
                                    // Example: a kept entry whose file was deleted has its flag
                                    // cleared, and the run counts as a change.
                                    if (!(canKeepFiles && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // A finished download becomes kept when its file exists;
                                    // otherwise it drops back to NONE.
                                    if (canKeepFiles && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        // A finished download without a usable file drops back to
                                        // NONE so it can be downloaded again.
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                // cacheState comes from the CacheItem fetched before the updates
                                // above, so it does not reflect a status that was just set.
                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                // Queued items start downloading only when the network allows it,
                                // and never for live streams or non-cacheable items.
                                if (downloadQueuedTracks && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheItemState.PLAYING
                                        || cacheState == CacheItem.CacheItemState.STREAMING)
                                        && (!matchingId || !playing)) {
                                    // A PLAYING or STREAMING mark left on an item the player is
                                    // not on becomes STOPPED.
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is on gets STREAMING, PLAYING or PAUSED to
                            // match the player.
                            if (matchingId && playing) {
                                // Only the current item's status is written here; a stopped player
                                // leaves the mark set by the checks above.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the keep and download states are reconciled;
                    // play states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (canKeepFiles && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(fromUri, false);
                                } else {
                                    // Entries that are neither kept nor DOWNLOADED are left alone.
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canKeepFiles && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                // Reached only after a flag or status has been written for this
                                // entry.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.cacheService;
            }
            // The Boolean result tells onPostExecute whether any state changed.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean dirty = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // The redraw runs on the main thread, where onPostExecute runs.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
