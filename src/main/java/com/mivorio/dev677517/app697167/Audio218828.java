/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService, while
 * drawing the player, cache and playlist-manager broadcasts into its control bar and list rows.
 * onStart binds the player and cache services and registers four local receivers. onStop saves an
 * expandable playlist, unbinds both services and unregisters the receivers, so service and
 * broadcast work happens between those two calls. The playlist is either built from resource
 * arrays in onCreate or, when it is expandable, loaded or expanded by Audio218828_PlaylistManager
 * through service intents; the result is announced by broadcast and taken from the manager's
 * shared playlist slot. Context-menu entries set a track as ringtone, notification or alarm sound
 * after permission prompts, share a description, fetch track info into dialogs, or drive the cache
 * service, and shuffle and repeat modes are stored in preferences and pushed to both the local and
 * the service playlist.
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

public class Audio218828 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * the activity and the "material" key.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Set only in onServiceConnected and cleared by onServiceDisconnected and onStop; together
     * with serviceBinding it keeps onStart from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives, so that onStop still
     * unbinds a binding that has not connected yet; onStop clears it again.
     */
    private boolean serviceBinding = false;
    private TextView titleView;
    private String statusText;
    private Toast toast = null;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Replaced in onStart with the mode read from PodcastPreferences, so STREAM holds only until
     * the first start.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Tint for active controls: the play, pause, previous and next icons, the title and time
     * texts, and an active shuffle or repeat indicator. applyThemeColors recomputes it from the
     * toolbar theme or the swatch color.
     */
    private int colorOn = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors sets it to a dimmed mix of
     * the toolbar background and colorOn, or to colorOn itself when no toolbar style is found.
     */
    private int colorOff = 0xDFFFFFFF;
    /**
     * A new task is made each time the cache service connects and is cancelled and dropped in
     * onStop, so no sync outlives the bindings it reads.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created with the activity on the main thread, so posted runnables run there; it is used to
     * change dialogs after onPrepareDialog has returned and to publish fetched track info.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The set-as request waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound,
     * and -1 for none. The same number is used as the storage-permission request code, so
     * onRequestPermissionsResult can tell the kinds apart.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist row of the waiting set-as request, or -1. Each prompt path clears it together with
     * pendingRingtoneType when the request ends or is declined.
     */
    private int pendingItemIndex = -1;
    /**
     * Resolved once in onCreate and passed to AppLabels.getLabel when a share text has nothing
     * else to say.
     */
    int labelId = -1;
    private CacheBinding cacheObserver;
    /**
     * Binding to AudioService; on connection the activity takes the service object, updates the
     * control bar, lines up its own playlist with the service's and then runs any auto play
     * requested by the starting intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only holds a reference to the service, so audioService may still come out
            // null; every use below checks it first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled below, so the seek bar and title are judged
            // on the playlists as they stood when the connection came in.
            updateSeekAndInfo();
            if (audioService != null) {
                if (isServicePlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // Reconciliation: if the service holds a non-empty playlist that matches this one, the
            // activity adopts the service's instance so both share one current index and player
            // state, and the adapter is pointed at it. If the service holds a non-empty list that
            // does not match, nothing changes here and the service keeps its own list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start position 0 and auto play off, so handing over or adopting a
                        // playlist does not start playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given the activity's
                    // playlist to work with.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index from the starting intent wins over a plain pending auto play; both
                // are reset afterwards so they run once. For example an AutoPlayTrack extra of 3
                // plays row 3 and then sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn now because the modes come from preferences first and
            // only then from the playlist or the newly bound service, and the tint colors may have
            // changed since onCreate.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * These four switches decide both which context entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * If true, the share action is shown in the options menu
     */
    private boolean shareOptionEnabled = true;
    /**
     * Holds whether the next blink tick shows or hides the current time.
     */
    private boolean blinkState = false;
    /**
     * Each tick flips the current-time text between visible and invisible, which marks a paused
     * player. It is started on Paused states and stopped by resetTimeBlink, which also leaves the
     * text visible, and by onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Once-a-second progress loop: it copies the service position into the seek bar and time text
     * and posts itself again through the seek bar only while the service is playing, so it ends on
     * its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is handed -1 as well
                    // and the text shows "0:00". Otherwise 75000 would show through
                    // TimeFormat.format as the elapsed time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Binding to AudioCacheService; it prepares the service's record files and then starts the
     * reconciliation task, and on disconnect only the flags and observer are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // cacheService is set before any other step here, so the sync task started below finds
            // it through the activity.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Both file calls run before the sync task starts, so its containsItem and
            // getCacheItem lookups see the records they load.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio218828_cache.dat");
            // The cache records are reconciled with the files and the player once it is bound.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and observer are cleared here; onStop is what nulls cacheService.
            cacheBound = false;
            cacheObserver = null;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause, that is,
     * while a configuration change is in progress.
     */
    private boolean retainingConfig;
    /**
     * Cleared in onCreate; while true, the service connection and refreshList would start track 0
     * once the playlist and service are both ready.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, -1 for none; consumed by the
     * first of onServiceConnected or refreshList that finds both service and playlist.
     */
    private int autoPlayTrack = -1;
    /**
     * The refresh menu item, held only while the menu keeps it, so the refresh progress can be
     * shown by expanding its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists, and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Remembers that refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * applies it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays; decides whether the
     * playlist goes through the manager's load, expand and save cycle.
     */
    private boolean playlistExpandable;
    /**
     * Uri of a stream whose status page could not be fetched; hasNewHtml skips a new metadata
     * fetch for that same uri. Saved under "LastBad7Html" across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as a parcelable, so a
     * recreated activity shows track info again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata loader, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataLoader infoTask;
    /**
     * These strings fill the sections of track-info dialog 2 and are saved with the instance state
     * so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, restored after layout in onPrepareDialog and
     * reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the OK button or a cancel closes dialog 2; onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Last vibrant color from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarColor;

    /**
     * Builds the share text. Title "Song" with album "A" and year "Y" gives "Song (A, Y)". A
     * shareable URI is appended after a space. Without a title the URI alone is used, and a null
     * item gives an empty description. The result is always wrapped in R.string.listening_to.
     */
    private String describeItem(AudioItem item) {
        // Stays empty when the item is null or has neither a title nor a uri.
        String result = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Details are joined in the order album, artist, year. With no album, artist "B" and
            // year "Y" give "Song (B, Y)"; year alone gives "Song (Y)"; no details give "Song".
            if (hasAlbum || hasArtist || hasYear) {
                result = title + " (";
                if (hasAlbum) {
                    result += album;
                    if (hasArtist) {
                        result += ", " + artist;
                    }
                    if (hasYear) {
                        result += ", " + year;
                    }
                } else if (hasArtist) {
                    result += artist;
                    if (hasYear) {
                        result += ", " + year;
                    }
                } else if (hasYear) {
                    result += year;
                }
                result += ")";
            } else {
                result = title;
            }
            // A remote item gets its uri appended even when it has a title, so "Song (A)" becomes
            // "Song (A) " followed by the uri.
            if (item.isRemote()) {
                if (result.length() > 0) {
                    result += " ";
                }
                result += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            result = item.uri;
        }
        // The description is formatted into R.string.listening_to, so the returned text is not
        // empty even when the description is.
        return getString(R.string.listening_to, result);
    }

    /**
     * Row tap from PlaylistAdapter: it plays the tapped row through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            String eventName = getEventName();
            String screenName = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu of one row. Group ids name the action and item ids carry the row
     * position for onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added without a playlist or for an index out of range. A null item at a valid
        // index still gets a generic header and the set-as and share entries, but no track info
        // and no cache entries.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // The ringtone entry appears only on devices that report a phone type, or that
                    // return no TelephonyManager at all.
                    if (hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // The cache entries follow the item's cache record: a kept file can be played or
                // deleted, a running download cancelled, and anything else cached or downloaded.
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    // Without a bound cache service, CacheItem.empty() is checked instead, and the
                    // branch below is chosen from its cached flag and state.
                    CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                    if (cacheItem.cached) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play_cached_file);
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
                    } else if (cacheItem.state == CacheItem.CacheItemState.QUEUED
                            || cacheItem.state == CacheItem.CacheItemState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    /**
     * Second step of a set-as request, reached only once writing system settings is allowed. It
     * stores type and position first, because the storage-permission prompt answers asynchronously
     * and its callbacks read them back.
     */
    private void setAsWithPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingItemIndex = position;
        // Storage permission missing: either a rationale dialog comes first, or the system prompt
        // is shown at once with the type as request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The system says the user should be told why; the request goes out only if they press
            // OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only OK requests the permission; the result comes back to
                                // onRequestPermissionsResult under request code 1, 2 or 3.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        ActivityCompat.requestPermissions(Audio218828.this, perms, pendingRingtoneType);
                                        break;
                                    }
                                    // Declining clears the pending request, so a later
                                    // onActivityResult cannot replay it.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                    // Any other button value clears the request just as declining
                                    // does.
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without a button also clears the request.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the type maps to a RingtoneManager kind, for example 2 to
            // TYPE_NOTIFICATION. Any other value sets nothing, and the request is still cleared
            // below.
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218828_activity_title);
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

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // canWriteSettings is asked again rather than trusting the result code, and a stored
            // request is then replayed through setAsWithPermission, which goes on to the
            // storage-permission check.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setAsWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                // Permission still missing: the request is dropped.
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        // Passed on for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control-bar clicks. Player commands are sent as service intents built from the service's own
     * action strings, so they need a bound service and do nothing while audioService is null.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service first, so the service
                    // plays from this list even if it held another one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, Audio218828.this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // The index extra is the playlist's current index, or 0 without a playlist;
                    // player type 0 is the value every player intent in this class sends.
                    intent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Audio218828.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio218828.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist it moves tracks itself; otherwise only
                // the local current index moves and the rows are redrawn, and nothing is played.
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, Audio218828.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The row highlight follows the local current index, which is why the whole
                    // adapter is refreshed.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, Audio218828.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Next passes AddMode.MANUAL to the playlist.
                    playlist.next(Playlist.AddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A two-way toggle: SEQUENTIAL turns to SHUFFLE and any other mode turns to
                // SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the row position and the group id carries the action, as set up
        // in onCreateItemContextMenu: 1 ringtone, 2 notification sound, 3 alarm, 4 share, 6 track info.
        // Groups 11 to 19 are handled here as well, and any other group falls through to super.
        int position = item.getItemId();
        // Items without a row position fall through to the superclass.
        if (position != -1) {
            int group = item.getGroupId();
            Intent intent;
            switch (group) {
                case 1: {
                    // Each set-as entry checks its switch again, then either goes on to the
                    // storage check or first asks for the write-settings permission; both paths
                    // store the type and row for later.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    // The share text comes from describeItem; an empty result would be replaced by
                    // the listening text with the app's label.
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String trackName = describeItem(track);
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, labelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Track info: the item is parked in pendingItem and progress dialog 3 is shown;
                // onPrepareDialog for dialog 3 starts the actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Plain download without auto play. Live streams and items that are not cacheable
                // are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri);
                            } else {
                                // Cache service not bound: the same request is sent as a DOWNLOAD
                                // intent to the service, with auto play off.
                                intent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling works only through a bound cache service; there is no intent path
                // here.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    break;
                }
                // Delete the cached file, directly through the bound service or by a DELETE
                // intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cache and play: the track is downloaded and the cache service is given a
                // PendingIntent to start playback of this row afterwards. Each PendingIntent gets
                // its own id from IdGenerator, so a later request does not match and reuse an
                // earlier one, whose extras would stay in place.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist servicePlaylist = playlist;
                            String shortTitle = track.title;
                            // The play intent carries the row, the playlist id, the manager's
                            // action prefix and the title, so playback can start after the
                            // download even if this activity is gone.
                            Intent serviceIntent = new Intent("com.mivorio.dev677517.app697167.audio.action.PLAY",
                                    null, Audio218828.this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
                            if (servicePlaylist != null) {
                                serviceIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_ID",
                                        servicePlaylist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio218828_PlaylistManager.getActionPrefix());
                            if (shortTitle != null && !shortTitle.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev677517.app697167.extra.TITLE", shortTitle);
                            }
                            // A nested PendingIntent reloads the saved playlist file; it travels
                            // inside the play intent.
                            Intent loadIntent = Audio218828_PlaylistManager.createLoadIntent(this,
                                    "Audio218828_playlist.json");
                            // FLAG_IMMUTABLE keeps the receiver from filling in or changing the
                            // wrapped intent.
                            PendingIntent pi = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                            serviceIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_LOAD_INTENT", pi);
                            pi = PendingIntent.getService(this, requestCode, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
                            // Without a PendingIntent nothing is sent and the user is told the
                            // audio service could not be started.
                            if (pi != null) {
                                if (cacheService != null) {
                                    // With the service bound the download is started directly;
                                    // otherwise a DOWNLOAD intent carries the same uri, auto play
                                    // set to true and the play intent.
                                    cacheService.downloadWithOptions(track.uri, false, true, pi);
                                } else {
                                    intent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                String eventName = getEventName();
                                String screenName = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row as a plain tap would.
                case 14:
                case 15: {
                    playTrackAt(position);
                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                    break;
                }
                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // playlist the service holds; for any other row they do nothing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentList = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrentList) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, Audio218828.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentList = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrentList) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, Audio218828.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Group 18 sets the row's stored progress back to 0. When the row is the service's
                // current track the player is also sought to 0; without a cache service and for
                // another row nothing changes and no redraw follows.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        boolean isCurrentList = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrentList) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String key = playlist.getUri(position);
                                cacheService.setProgress2(key, 0);
                            }
                            refreshList = true;
                        } else {
                            if (cacheService != null) {
                                String key = playlist.getUri(position);
                                cacheService.setProgress2(key, 0);
                                refreshList = true;
                            }
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Unknown groups are left to the superclass, while handled ones return true below.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in this order: control bar, button wiring, list, restored state, auto-play
     * extra, then the playlist source. The order matters because the playlist branch reads flags
     * restored from savedInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts only; onStart registers all four receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio218828_activity_title);
        Intent intent;
        Playlist.LoadMode loadMode;
        // The control bar is inflated from music_controls into the stub; NO_ID leaves the inflated
        // root with its own layout id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons may be found already; they are also looked up lazily in updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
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
        // The layout is expected to contain the recycler, since it is used without a null check
        // here and in many handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the label id as not yet resolved.
        if (labelId == -1) {
            labelId = AppLabels.getLabelId(this);
        }
        boolean showTrackInfo = false;
        // Restores the state written by onSaveInstanceState; the keys, including "LastBad7Html",
        // must match those written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was running when the activity was recreated counts as showing track
            // info, so the playlist below is loaded with a zero max age.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The status text is written back to the title view straight away, before any service
            // connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags drive the refresh item of the options menu, which is built after
            // onCreate.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null) {
            // Index of a track to play as soon as playlist and service are ready, or -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Only when the playlist manager is neither loading nor expanding does the activity start
        // on its own playlist; otherwise it waits for the manager's broadcast.
        if (!Audio218828_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio218828_track_types, R.array.Audio218828_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age goes to the manager with the load request: 0 while track info is
                // being shown, otherwise 1000*60*60*24 = 86,400,000 ms, one day.
                long maxAgeMillis = showTrackInfo ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylistFile(maxAgeMillis);
            } else {
                // A non-expandable playlist is built at once from four resource arrays under the
                // key "Audio218828/playlist_4", with the stored modes and this class as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio218828/playlist_4";
                builder = builder.fromResources(this,
                        R.array.Audio218828_track_files,
                        R.array.Audio218828_track_titles,
                        R.array.Audio218828_track_descriptions,
                        R.array.Audio218828_track_types);
                loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.loadMode = loadMode;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // The new playlist goes into the list right away; refreshList also runs any auto
                // play once a service is bound.
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is busy, so playlist stays null until its broadcast arrives. On a fresh
            // start the expandable flag is computed here because no saved state supplied it.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio218828_track_types, R.array.Audio218828_track_files);
            }
            // While an expand is running, refresh progress is shown, or recorded for the menu when
            // it does not exist yet.
            if (Audio218828_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The window manager is used without a null check; only the display is checked.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 3 is the progress shown while track info is fetched and 2 shows the result.
     * removeDialog drops a managed dialog, so the next showDialog builds it again here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(Audio218828.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the running loader and forgets the item; nothing
                // happens here when no loader is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio218828.this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a recreated activity does not show
                // the dialog again.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is either pinned to the toolbar with its icon or removed. The refresh item is
     * kept only when refreshNeeded, and a progress request that came in earlier is applied once
     * the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload is given the inflater and false as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The loader is cancelled and the blink timer stopped before the superclass tears the activity
     * down; the audioService reference is dropped here and not in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. The returned value is success or, when success is false, whatever the
     * superclass returns for the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                // Shows a toast that there is no current track.
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                success = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio218828.this,
                            audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            }
            // The repeat items act only with a playlist; without one the item goes on to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the expand because the list is rebuilt when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                success = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Share text comes from the service when it has a track, otherwise from the local
                // playlist's current item. The service's now-playing text is left out when it is
                // empty or equals the no-track text.
                if (audioService != null && audioService.hasTrack()) {
                    String info = audioService.getNowPlayingText();
                    if (info != null && info.length() > 0 && !info.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, info);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    // A remote track's uri is appended after a space, just as describeItem does.
                    if (track != null && track.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }
                // Last resort when nothing could be described: the listening text with the app's
                // label.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                success = true;
                break;
            }
        }
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll position and the playlist's player state and index are stored each time
        // the activity leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the managed dialogs each time they are shown: dialog 2 gets its texts, and dialog 3
     * starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The fields are copied in only while showingTrackInfo is set and the dialog view
                // exists.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText;
                        titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or null title shows the no-title text instead.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(R.string.track_has_no_title);
                            }
                        }
                        View infoLine;
                        View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                        infoLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each of the artist, album, year, shoutcast and description sections
                        // shows its heading, divider line and text only when its string is
                        // non-empty, and hides all three otherwise. showTrackInfo sets album,
                        // artist and year to "", so those three stay hidden after a lookup.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.VISIBLE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(trackInfoArtist);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.GONE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                        infoHeading = trackInfoView.findViewById(R.id.album_heading);
                        infoLine = trackInfoView.findViewById(R.id.album_line);
                        infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.VISIBLE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(trackInfoAlbum);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.GONE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                        infoHeading = trackInfoView.findViewById(R.id.year_heading);
                        infoLine = trackInfoView.findViewById(R.id.year_line);
                        infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.VISIBLE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(trackInfoYear);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.GONE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                        infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.VISIBLE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(trackInfoShoutcast);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.GONE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                        infoHeading = trackInfoView.findViewById(R.id.description_heading);
                        infoLine = trackInfoView.findViewById(R.id.description_line);
                        infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.VISIBLE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(trackInfoDescription);
                                infoText.setVisibility(View.VISIBLE);
                                // The scroll offset is applied in a posted runnable because the
                                // text must be laid out before scrollTo can reach it.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.GONE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Starts the fetch for the parked item. Files and assets are read directly, while a
            // stream is fetched only if its uri is not the last one that failed.
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    DownloadListener listener;
                    // Any type other than a live stream: the track's own metadata is read.
                    if (!item.type.isLiveStream()) {
                        pendingItem = item;
                        listener = new DownloadListener() {
                            @Override
                            public void onTrackLoaded(TrackMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };
                        if (!item.isAsset()) {
                            // A non-asset item is fetched by its uri.
                            MetadataLoader fetchTask = new MetadataLoader(listener);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            // Track is in assets
                            MetadataLoader assetTask = new MetadataLoader(listener);
                            infoTask = assetTask;
                            try {
                                String filePath = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                // Asset tracks live under playlist.folder when one is set:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3". A null or
                                // empty folder opens the uri as it is.
                                if (path != null && !"".equals(path)) {
                                    filePath = path + "/" + filePath;
                                }
                                // openFd throws for a missing asset, and for one stored
                                // compressed, which lands in the catch below.
                                AssetFileDescriptor assetFd = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    // Posted so the progress dialog is removed after
                                    // onPrepareDialog has returned. The error runnable then says
                                    // that no track info could be had.
                                    uiHandler.post(new Audio218828_TrackInfoErrorRunnable(Audio218828.this));
                                }
                            }
                        }
                    } else {
                        // A stream that failed before goes straight to empty info, which shows a
                        // dialog with just the item's title and description.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            // The helper also records a stream whose status page failed in
                            // lastBadHtml, so it is not fetched again.
                            listener = new Audio218828_StreamInfoListener(this, item);
                            MetadataLoader loader = new MetadataLoader(listener);
                            infoTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            TrackMetadata info = TrackMetadata.empty();
                            showTrackInfo(item, info);
                        }
                    }
                } else if (uiHandler != null) {
                    // No parked item, for example after recreation when the fetch had already
                    // finished, so the progress dialog is removed once this call has returned.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the submenu entries for the current modes before the menu opens; a repeat mode with
     * no matching entry checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId;
                switch (mode) {
                    case OFF: {
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        menuId = R.id.repeat_mode_off;
                    }
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setAsWithPermission and name the set-as kind; a grant runs
     * setAsRingtone with the stored row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every request code, including those passed to the
        // superclass.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to the activity an expandable playlist is refreshed from the manager's last
     * status: EXPANDED expands again, SAVED reloads a file up to one day old, and any other status
     * leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio218828_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24;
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects to the services and broadcasts for the visible period. The player binding is
     * skipped while bound or binding, receivers are registered only when their field is null, and
     * onStop nulls them so each start registers once.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent intent = new Intent("com.mivorio.dev677517.app697167.audio.action.START", null,
                        Audio218828.this, AudioService.class);
                intent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        IntentFilter filter;
        if (audioReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // received by AudioServiceReceiver.
            filter = new IntentFilter("com.mivorio.dev677517.app697167.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev677517.app697167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev677517.app697167.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev677517.app697167.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev677517.app697167.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Results of the ringtone service.
            filter = new IntentFilter("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev677517.app697167.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            filter = new IntentFilter(
                    "com.mivorio.dev677517.app697167.Audio218828.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev677517.app697167.Audio218828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev677517.app697167.Audio218828.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev677517.app697167.Audio218828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev677517.app697167.Audio218828.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            // Any cache change, download, deletion or error redraws the rows.
            filter = new IntentFilter("com.mivorio.dev677517.app697167.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Paired with the unbind in onStop. Until it connects, the cache entries send intents.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Runs with whatever audioService holds now; onServiceConnected runs it again once the
        // binding connects.
        updateSeekAndInfo();
    }

    /**
     * Undoes onStart: it saves the playlist, stops the sync task, unbinds both services,
     * unregisters the receivers and forgets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved to its file only when the manager is not already saving
        // or expanding, so two writers do not overlap.
        if (playlistExpandable) {
            if (!Audio218828_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even a binding that has not connected yet, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Matches the bind made in every onStart.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
        // Cached views are dropped so setTrackTitle and updateSeekAndInfo look them up again on
        // the next start.
        titleView = null;
        seekBar = null;
        // The refresh progress is collapsed and any deferred request to show it is forgotten.
        hideRefreshButton();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no vibrant color, and then the bar background is left as it is. The theme color is
     * passed on to applyThemeColors, where -1 again means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int themeColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Works out colorOn and colorOff and tints every control: play, pause, previous, next, the
     * title and both time texts take colorOn, while shuffle and repeat start with colorOff until
     * their indicators are redrawn.
     */
    private void applyThemeColors(int primaryTextColor) {
        // When deriving, colorOn becomes the contrast color of the toolbar style's background;
        // without a toolbar style colorOn keeps its earlier value.
        if (primaryTextColor == -1) {// -1: derive the color from the toolbar theme
            int styleId = ThemeAttrs.getResourceId(
                    this, R.attr.toolbar_theme);
            if (styleId != 0) {
                int toolbarColor = ThemeAttrs.getStyleBackgroundColor(
                        this, styleId);
                primaryTextColor = ThemeAttrs.getContrastColor(toolbarColor);
                colorOn = primaryTextColor;
            }
        } else {
            colorOn = primaryTextColor;
        }
        // colorOff defaults to colorOn and is dimmed against the toolbar background only when a
        // toolbar style exists.
        colorOff = colorOn;
        int styleId = ThemeAttrs.getResourceId(
                this, R.attr.toolbar_theme);
        if (styleId != 0) {
            int toolbarColor = ThemeAttrs.getStyleBackgroundColor(
                    this, styleId);
            colorOff = ThemeAttrs.getDimmedColor(toolbarColor, colorOn);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(colorOn);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(colorOn);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(colorOn);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid item, not a live stream,
     * and a phone present unless the type is not TYPE_RINGTONE. Each failure shows its own toast,
     * and success hands the item, folder and type to SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(Audio218828.this, getString(R.string.unable_to_set_live_stream,
                                getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // For example an alarm sound on a device with no phone passes, because
                        // only TYPE_RINGTONE needs a phone.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio218828.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);

                        } else {
                            Toast.makeText(Audio218828.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio218828.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio218828.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio218828.this, getString(R.string.unable_to_set_no_external_storage,
                    getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazy lookup: the view is found on first use and cached in the field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the title view is missing, so the saved state and later
     * checks still see the latest text.
     */
    private void setTrackTitle(String info) {
        statusText = info;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(info);
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; anything else throws
     * IllegalArgumentException.
     */
    private String getSetAsLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    /**
     * Starts an asynchronous expand in Audio218828_PlaylistManager, which saves the result to the
     * JSON file afterwards and answers with PLAYLIST_EXPANDED or an error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218828.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio218828_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio218828/playlist_4";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // A playlist built from the key, load mode, modes and owner class is put in the manager's
        // static shared slot before the intent is sent, so the manager can read it when it handles
        // EXPAND.
        Audio218828_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio218828_track_files);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio218828_track_titles);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio218828_track_descriptions);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio218828_track_types);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME",
                "Audio218828_playlist.json");
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Refresh progress stays visible until the EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshButton();
    }

    /**
     * Points the list at the current playlist, making the adapter on first use, restores the
     * scroll position and then runs any waiting auto play once.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio218828);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist;
                boolean isSame;
                if (autoPlayTrack >= 0) {
                    servicePlaylist = audioService.getPlaylist();
                    isSame = playlist.matches(servicePlaylist);
                    // Auto play starts when the service is stopped, or when it is paused on
                    // another playlist, since && binds tighter than ||. Paused on this same
                    // playlist starts nothing, yet the request is still cleared.
                    if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    servicePlaylist = audioService.getPlaylist();
                    isSame = playlist.matches(servicePlaylist);
                    if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillis; the answer is a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218828.PlaylistManager.action.LOAD", null,
                Audio218828.this, Audio218828_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME",
                "Audio218828_playlist.json");
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * mode under REPEAT_MODE. A null or empty notice, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notice) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is stored before getRepeatMode next
                // reads it.
                editor.commit();
            }
        }
        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in colorOn, and ALL_TRACKS
     * the repeat icon in colorOn.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.getColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Returns null only when no preferences object is returned; a missing key gives OFF. valueOf
     * throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * SHUFFLE only recolors and keeps the drawable; the other modes reset it to the shuffle icon
     * in colorOff.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Same contract as loadRepeatPref, under the key PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Sets the mode on the local and the service playlist and reshuffles when turning shuffle on.
     * The rows are redrawn because a shuffle changes their order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notice) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only if its order differs from the freshly shuffled
                // local one, or when there is no local list, so a list already in that order is
                // not shuffled a second time.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * True when the bound service holds a playlist that matches this one; the player state is not
     * looked at.
     */
    private boolean isServicePlayingPlaylist() {
        boolean is = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            is = playlist.matches(servicePlaylist);
        }
        return is;
    }

    /**
     * Reads the first visible row from the activity's private preferences, 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example an empty list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current index are stored next to the scroll
                        // position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The local current index moves even without a service; playback needs an adapter item at the
     * position and a bound service.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // The service takes this playlist with auto play off, and the PLAY intent with the
            // index is what starts the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio218828.this, audioService
                    .getClass());
            intent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is looked up again on the next write.
            titleView = null;
            // If no binding is up yet, the play intent itself is used to bind; otherwise the
            // control bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekAndInfo();
            }
        }
    }

    /**
     * One Toast is reused, so quick changes replace the text on screen rather than queue more
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio218828.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which value; the cancel
     * listener covers dismissal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new
                android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible; playing counts only while the service is playing
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before API 23 writing settings needs no runtime permission, so the answer there is true.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Stores the request, then asks in a dialog; OK opens the system write-settings screen for
     * this package, whose result comes back to onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingItemIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev677517.app697167"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * A device that returns no TelephonyManager is treated as having a phone; otherwise any phone
     * type but PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneService() {
        boolean has = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            has = (type != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            has = true;
        }
        return has;
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * With the menu built, the refresh item's action view is expanded; without it the request is
     * recorded for onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service. Without a
     * service playing this playlist, everything is reset to the no-track look and the rows are
     * redrawn.
     */
    private void updateSeekAndInfo() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                int position;
                String text;
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no title is cached, none
                    // was recorded, or it still reads no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    position = audioService.getDuration();
                    // Unknown duration (-1) shows "0:00" as the total.
                    text = position != -1 ? TimeFormat.format(position) : "0:00";
                    setTotalTimeText(text);
                    // Starts the once-a-second progress loop; it keeps going only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh; only user drags seek, and only while
                // the service plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs both the timer and the time view; it leaves the time visible after the blink stops.
     */
    private void resetTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The shuffle and repeat preferences live in this named file, apart from the activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev677517.app697167.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist travels through the manager's static shared slot, which is filled before the
     * SAVE intent is sent so the manager finds it.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218828.PlaylistManager.action.SAVE", null,
                Audio218828.this, Audio218828_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME",
                "Audio218828_playlist.json");
        Audio218828_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The stored preference comes first. The playlist, the service and SEQUENTIAL are tried only
     * when no preferences object is returned, because a missing key already yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;//Last resort
            }
        }
        return shuffleMode;
    }

    /**
     * Same fallback order as getShuffleMode, with OFF as the last choice.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;//Last resort
            }
        }
        return repeatMode;
    }

    /**
     * False for a null uri or one equal to lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Keeps the current track of the service playlist when the same playlist is reloaded
    private void combinePlaylists(Playlist newPlaylist) {
        // When the service has no playlist, the new one is handed over without any index transfer.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // If the service's playlist is the same object as the local one, only the player
                // state is copied below. A service list that does not match the new one is left
                // alone and the method returns.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item being
                    // played; otherwise the playing item is searched in the new list, first as an
                    // item and then by uri. For example a service at index 5 whose playing item
                    // sits at 2 in the new list moves the new list to 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player state and is handed to the service with start
                // position 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The track-info helpers (Audio218828_TrackInfoCallback, Audio218828_ShowTrackInfoRunnable)
     * call these around filling the fields: the lookup is over, the dialog starts at the top, and
     * nothing more is needed after the flag is set.
     */
    void clearTrackInfoTask() {
        infoTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void postTrackInfo() {
    }

    /**
     * Called when the metadata loader finishes, and directly for streams that failed earlier. The
     * UI work is posted to uiHandler, which removes progress dialog 3, fills the track-info fields
     * and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    String dialogTitle = "";
                    String lineSeparator = System.getProperty("line.separator");
                    // Metadata counts only when it is not TrackMetadata.empty(), compared by
                    // identity. A non-empty song title is added below the item title after two
                    // line separators.
                    if (info != null && info != TrackMetadata.empty()) {
                        String trackTitle = info.getSongTitle();
                        if (trackTitle.length() > 0) {
                            dialogTitle = item.title + lineSeparator
                                    + lineSeparator + info.getSongTitle();
                        } else {
                            dialogTitle = item.title;
                        }
                        // A non-zero status picks the online text; the listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        int resId = info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        shoutcast = getString(resId) + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        dialogTitle = item.title;
                    }
                    trackInfoTitle = dialogTitle;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Background pass over the playlist that brings the cache records in line with the files on
     * storage and the player's state. It returns whether any record changed, and onPostExecute
     * then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        Audio218828 activity = Audio218828.this;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // The activity's fields are read from the worker thread; the playlist is read once and
            // the cache service is checked for null again before each file lookup.
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                boolean storageMounted = NetworkCheck.isStorageReady();
                boolean isOnline = NetworkCheck.isOnline();
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean isCurrentList = playlist.matches(servicePlaylist);
                    // AudioItem.empty() is used when the service plays another list, so no row of
                    // this playlist counts as the current item.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    CacheItem.CacheItemState state;
                    for (int index = 0, count = playlist.size(); index < count; ++index) {
                        // Cancellation is checked before each item, and the loop breaks at the
                        // first check that finds it cancelled.
                        if (!isCancelled()) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String key = item.uri;
                                boolean isCurrentItem = item.isSameItem(currentItem);
                                if (activity.cacheService.containsItem(key)) {
                                    CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                    if (cacheItem.cached) {
                                        boolean isCached = false;
                                        // A file is only checked while the storage is mounted.
                                        // Without it, isCached stays false, so cached items lose
                                        // their cached flag.
                                        if (storageMounted) {
                                            if (activity.cacheService != null && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);
                                                isCached = file.exists();
                                            }
                                        }
                                        if (!isCached) {
                                            activity.cacheService.setItemFlag(key, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean isCached = false;
                                        if (storageMounted) {
                                            if (activity.cacheService != null && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);
                                                isCached = file.exists();
                                            }
                                        }
                                        if (isCached) {
                                            activity.cacheService.setItemFlag(key, true);
                                        } else {
                                            activity.cacheService.setItemStatus(key,
                                                    CacheItem.CacheItemState.NONE);
                                        }
                                        changed = true;
                                    }
                                    state = cacheItem.state;
                                    // Queued downloads start only while online, and never for
                                    // live streams or items that are not cacheable.
                                    if (isOnline && state == CacheItem.CacheItemState.QUEUED) {
                                        if (item.isCacheable()) {
                                            if (!item.type.isLiveStream()) {
                                                activity.cacheService.download(item.uri);
                                            }
                                        }
                                    } else {
                                        // Leftover PLAYING or STREAMING states on rows that are
                                        // not the service's current track are set to STOPPED.
                                        if (state == CacheItem.CacheItemState.PLAYING
                                                || state == CacheItem.CacheItemState.STREAMING) {
                                            if (!isCurrentList || !isCurrentItem) {
                                                activity.cacheService.setItemStatus(key,
                                                        CacheItem.CacheItemState.STOPPED);
                                                changed = true;
                                            }
                                        }
                                    }
                                }
                                // The current item's record is set from the player: STREAMING or
                                // PLAYING while playing, PAUSED when paused. A stopped player
                                // leaves the record unchanged.
                                if (isCurrentList && isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheItemState.STREAMING;
                                        } else {
                                            state = CacheItem.CacheItemState.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        state = CacheItem.CacheItemState.PAUSED;
                                    } else {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(key, state);
                                    changed = true;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    for (int index = 0, count = playlist.size(); index < count; ++index) {
                        if (!isCancelled()) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String key = item.uri;
                                if (activity.cacheService.containsItem(key)) {
                                    CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                    if (cacheItem.cached) {
                                        boolean isCached = false;
                                        if (storageMounted) {
                                            if (activity.cacheService != null && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);
                                                isCached = file.exists();
                                            }
                                        }
                                        if (!isCached) {
                                            activity.cacheService.setItemFlag(key, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean isCached = false;
                                        if (storageMounted) {
                                            if (activity.cacheService != null && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);
                                                isCached = file.exists();
                                            }
                                        }
                                        if (isCached) {
                                            activity.cacheService.setItemFlag(key, true);
                                        } else {
                                            activity.cacheService.setItemStatus(key,
                                                    CacheItem.CacheItemState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or one that changed nothing leaves the rows as they are.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Player broadcasts are ignored unless the service is playing this playlist, so another list's
     * events do not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev677517.app697167.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.STATE");
                int player = intent.getIntExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState constant name; valueOf throws for anything
                // else.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the new title, the pause button and a zeroed time.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateSeekAndInfo();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    // Paused shows the play button and starts the blinking time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // A stopped player blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change so the row states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev677517.app697167.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev677517.app697167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev677517.app697167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String info = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped a new text is blanked
                // unless the title already reads no_track.
                if (info == null || info.length() == 0) {
                    info = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        info = "";
                    }
                }
                setTrackTitle(info);
            } else if ("com.mivorio.dev677517.app697167.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isError = false;
            if ("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_SET".equals(action)) {
                isError = false;
            } else if ("com.mivorio.dev677517.app697167.SetRingtoneService.ERROR".equals(action)) {
                isError = true;
            }
        }
    }

    /**
     * Takes the manager's results. LOADED and EXPANDED replace the playlist with the manager's
     * shared one, NOT_LOADED starts an expand, and ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev677517.app697167.Audio218828.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced: the service has no playlist or holds one
                // that matches the old local list.
                boolean playlistSame = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio218828_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    // The loaded playlist takes the stored modes, not the ones saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    combinePlaylists(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch saves the playlist back to the file.
                    savePlaylistFile();
                    // The service gets the new list only if it had none or was on the old local
                    // one.
                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekAndInfo();
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev677517.app697167.Audio218828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist could be loaded, the playlist is built by expanding
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev677517.app697167.Audio218828.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as for LOADED, without saving the file; the refresh progress is
                // hidden whether or not a shared playlist was found.
                boolean playlistSame = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio218828_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    combinePlaylists(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshButton();
            } else if ("com.mivorio.dev677517.app697167.Audio218828.PlaylistManager.broadcast.ERROR".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS");
                if (state != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(state);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshButton();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache state changed: the rows are redrawn.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
