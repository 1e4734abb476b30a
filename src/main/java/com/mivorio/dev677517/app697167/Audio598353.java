/*
 * Drives an audio playlist screen. It builds or loads the playlist, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors their state in a control bar and a
 * RecyclerView. Local broadcasts from the services and the playlist manager arrive through inner
 * receivers that live only between onStart and onStop. Context-menu actions set ringtones after a
 * settings-then-storage permission chain, manage cached files, and open a track-info dialog whose
 * fields loader callbacks fill. Shuffle and repeat modes persist in shared preferences, and dialog
 * fields and pending flags survive recreation through the saved-instance bundle.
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

/**
 * Serves as its own click listener for the control bar and as PlaylistAdapter's item-click and
 * item-context listener. Row taps, long presses and button presses therefore all arrive on this
 * instance and share its playlist, service references and dialog fields.
 */
public class Audio598353 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598353_activity_title);
    }

    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the current
     * theme each time up navigation is evaluated.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    private static boolean enabled = true;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Up navigation to the parent is available only with the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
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
     * Builds the share text from the title plus whichever of artist, album and year are set, in
     * parentheses. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A
     * link item gets its URL appended after a space. With no title, the URL alone is used, and a
     * null item gives empty text. The result is always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // A tag counts only when it is non-null and non-empty, so an empty artist string
                // is treated exactly like a missing one and adds no separator.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    // Every branch that opened the parenthesis closes it here. With tags "A", "B"
                    // and "1999" the text reads "Song (A, B, 1999)"; with no tags the title stays
                    // bare.
                    title += ")";
                }

                text = title;

                // Only remote items get their uri appended, so a local file shares just its title
                // and tags. On this path the separator check always passes, because the title was
                // non-empty.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                // This fallback does not consult isRemote, so a local item without a title shares
                // its uri too. A null or empty uri leaves the text empty before it is formatted.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Remembers the ringtone type and track before asking for storage access, so the permission
     * callbacks can finish the job later. The type (1 ringtone, 2 notification, 3 alarm) is also
     * the permission request code that onRequestPermissionsResult switches on, and it matches the
     * context menu group ids. Both pending values go back to -1 once the request is carried out,
     * declined or cancelled.
     */
    private void checkPermissionAndSetRingtone(int type, int track) {
        // Stored before any prompt, because the rationale dialog, onRequestPermissionsResult and
        // onActivityResult later read these fields rather than the arguments.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request is made only after the user confirms
            // the dialog. The negative button or cancelling drops the pending request instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from the field at click time, so the answer
                            // comes back to onRequestPermissionsResult under the same 1, 2 or 3.
                            ActivityCompat.requestPermissions(Audio598353.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                };

                // Back or a touch outside the dialog drops the pending request the same way the
                // negative button does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // When no rationale is needed the system prompt is requested straight away. Both
                // pending fields stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The permission is already held, so the ringtone is applied at once. Any other type
            // value does nothing here but still clears the pending state.
            switch (type) {
            // Example: type 2 with storage access already granted calls setRingtoneOfType(track,
            // TYPE_NOTIFICATION) at once.
            case 1:
                setRingtoneOfType(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneOfType(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneOfType(track, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The age limit is sent as
     * an extra: 0 when track info must be restored, 86400000 otherwise. The outcome comes back
     * later as a broadcast handled by PlaylistManagerReceiver, not as a return value.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.action.LOAD", null, this, Audio598353_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio598353_playlist.json");
        loadIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * MetadataLoadListener hands over a stream's server status here, so the dialog work is posted
     * to the UI handler. The task and pending item are cleared first, so a later
     * onSaveInstanceState no longer stores the item and a recreated activity does not start the
     * lookup again. As in the other track-info helpers, the last section shows the item's path.
     */
    static void applyTrackMetadata(final Audio598353 screen, final AudioItem item, final TrackMetadata trackInfo) {
        // These clears run on the calling thread before anything is posted. The task and pending
        // item are therefore gone at once, not only when the UI thread reaches the block below.
        resetTrackInfo(screen);
        clearSelection(screen);
        if (screen.uiHandler != null) {
            // screen, item and trackInfo are final captures, so the block sees this call's values
            // whenever the handler runs it.
            screen.uiHandler.post(new Runnable() {
                public void run() {
                    screen.removeDialog(3);

                    String shoutcast = "";
                    // This is an identity check. A null result and the shared TrackMetadata.empty()
                    // instance both fall back to the plain title with no server block. A nonzero
                    // status reads as online.
                    if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // getSongTitle is used without a null check, so for a non-empty result it
                        // must return a string. Its length then decides whether a description is
                        // appended.
                        String description = trackInfo.getSongTitle();
                        if (description.length() > 0) {
                            // A non-empty description goes below the title after a blank line.
                            // Each server line fills its string resource's format arguments in the
                            // order given.
                            screen.trackTitle = item.title + newline + newline + description;
                        } else {
                            screen.trackTitle = item.title;
                        }
                        String status = screen.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = screen.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListeners = screen.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListeners = screen.getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = screen.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        // Five lines joined by the platform line separator: online state, current
                        // with unique listeners, peak, maximum and bitrate.
                        shoutcast = status + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
                    } else {
                        screen.trackTitle = item.title;
                    }

                    // A stream has no tags, so artist, album and year stay empty and
                    // onPrepareDialog hides those sections.
                    screen.comment = shoutcast;
                    screen.artist = "";
                    screen.album = "";
                    screen.year = "";
                    // The path row gets the item's uri, under the heading that onCreateDialog
                    // relabels for this screen.
                    screen.path = item.uri;
                    showTrackFields(screen);
                    // Set before showDialog because onPrepareDialog copies the fields into dialog
                    // 2 only while infoLoaded is true. In the other order the dialog would open
                    // with its previous contents.
                    screen.infoLoaded = true;
                    screen.showDialog(2);
                }
            });
        }
    }

    /**
     * The lookup has ended, so its task is dropped.
     */
    static void resetTrackInfo(Audio598353 screen) {
        screen.trackInfoTask = null;
    }

    /**
     * Dialog 2 opens at the top of the newly filled fields.
     */
    static void showTrackFields(Audio598353 screen) {
        screen.trackInfoScrollY = 0;
    }

    /**
     * The item chosen for track info is answered, so it is no longer kept for a recreation.
     */
    static void clearSelection(Audio598353 screen) {
        screen.gettingTrackItem = null;
    }

    /**
     * Contents of the track-info dialog. The loader callbacks write them, onPrepareDialog reads
     * them and onSaveInstanceState stores them. comment holds the stream-status block and path
     * holds the item's uri; they are saved under the Shoutcast and Description keys.
     */
    String trackTitle;
    String album;
    String artist;
    String year;
    String comment;
    String path;
    /**
     * Item whose info is being fetched. While it is non-null it is saved with the instance state,
     * and onCreate then reloads the playlist with a max age of 0 so the lookup can go on.
     */
    AudioItem gettingTrackItem;

    /**
     * The running lookup, a MetadataLoader for streams or a TrackInfoReader for files. It is kept
     * so the spinner's cancel listener and onDestroy can cancel it, and resetTrackInfo nulls it
     * when a lookup ends.
     */
    AsyncTask trackInfoTask;
    /**
     * Content view of dialog 2, null until onCreateDialog builds that dialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * URL of the last live stream whose status page failed (MetadataLoadListener). It is kept
     * across recreation.
     */
    volatile String lastError;

    /**
     * Scroll offset of the info dialog, saved and restored across recreation.
     */
    int trackInfoScrollY;

    /**
     * App label resource id, -1 until onCreate reads it. The share actions fall back to this label
     * when no track text is available.
     */
    int labelId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while dialog 2 holds filled-in fields. applyTrackMetadata sets it just before showing
     * the dialog, and the dialog's OK and cancel clear it. It is saved as ShowingTrackInfo so
     * onCreate reloads with age 0.
     */
    boolean infoLoaded;
    /**
     * True when the track resource arrays describe a list that the playlist manager expands and
     * saves to a file, rather than one built directly in onCreate. It decides whether onStop saves
     * the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start playback from track 0 once both a list and a bound service exist. The
     * service connection and refreshAdapter consume it, and an explicit autoPlayTrack takes
     * precedence.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * -1 means no permission request is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index that the permission chain acts on once access is granted. It is set and
     * cleared together with pendingPermissionType.
     */
    private int pendingPermissionTrack = -1;

    /**
     * The refresh action while needRefreshAction holds, otherwise null. showRefreshAction and
     * hideRefreshAction expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was requested before the menu item existed.
     */
    private boolean refreshProgressActive;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set for expandable lists and
     * survives recreation through the NeedRefreshAction key.
     */
    private boolean needRefreshAction;

    /**
     * The list the adapter shows. On connect it is replaced by the service's own instance when the
     * two match, and it is also replaced by every list the playlist manager delivers, so a
     * reference taken earlier can go stale.
     */
    private Playlist playlist;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    private Toast toast = null;

    /**
     * 0xdf alpha (about 87%) white, used until the toolbar theme or swatch sets the real colours.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Starts out equal to iconColor. applyToolbarColors replaces it with the theme's secondary
     * colour, and it tints the shuffle and repeat indicators while those modes are off.
     */
    private int indicatorColor = 0xdfffffff;

    /**
     * Looked up again on every updatePlayerControls call and dropped in onStop. positionUpdater
     * does nothing while it is null, which ends the update loop.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * serviceBound becomes true when the connection reports in. serviceBinding only records that
     * bindService was called, so onStart does not bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; nearly every caller
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when the cache service connects, and cleared both on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheBinding playlistConnection;

    /**
     * Feature switches for the ringtone, notification, alarm and share entries. The context-menu
     * actions check them again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Each receiver is non-null exactly while it is registered with localBroadcastManager: onStart
     * creates and registers it, and onStop unregisters and nulls it.
     */
    private Audio598353.SetRingtoneReceiver setRingtoneReceiver;
    private Audio598353.AudioCacheServiceReceiver audioCacheServiceReceiver;
    private Audio598353.PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Visibility that the next blink tick gives the current-time view; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created along with the activity on the main thread, so runnables posted to it run on the UI
     * thread, where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;

    /**
     * -1 means the launching intent asked for no particular track.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to tell a real
     * title from the placeholder, and it is saved as StatusText.
     */
    private String statusText;
    /**
     * Full swatch colour last painted behind the control bar.
     */
    private int toolbarColor;

    /**
     * Playback service connection. On connect it caches the service, refreshes the controls, hands
     * the list over in whichever direction applies and runs a pending auto-play. On disconnect it
     * only clears serviceBound.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the bound service returns a ServiceBinder, whose serviceRef yields
            // the AudioService instance.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Runs before the handoff below, so isPlayingThisPlaylist is judged against the list
            // the service held when it connected.
            updatePlayerControls();

            // A player that is paused on this list restarts the blinking time display.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this list without starting playback. If the service
                // already holds a matching list, the activity adopts the service's instance so
                // both share the current index and state, and the adapter is pointed at it. A
                // different list in the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every handoff resets startPosition to 0 and turns auto-play off, the same
                    // pair that playTrackAt sets before it sends a play intent.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs only after the handoff above, so the service plays the right
                // list. An explicit track from the launching intent wins over a pending start from
                // track 0, and both requests are consumed here.
                if (autoPlayTrack >= 0) {
                    // playTrackAt now finds a bound service, so it hands over the list and sends
                    // the play intent for that index.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed from the saved modes even when there was no list or
            // service for the handoff.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. On connect it points the service at its current file, merges this
     * screen's own cache file into it and starts a fresh CacheSyncTask. Disconnect clears the
     * bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio598353_cache.dat");
            // The records of this list are brought in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistConnection = null;
        }
    };

    // Toggles the current time display on and off while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Background pass that reconciles the cache service's per-URL records with the files on disk
     * and with what the audio service is playing. It returns true when any record changed, so
     * onPostExecute redraws the list once rather than once per item.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The outer activity, read directly from the background thread. At each step the pass uses
         * whatever playlist and service references the activity holds at that moment.
         */
        Audio598353 activity = Audio598353.this;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needNotify = false;

            // Nothing is done until both the playlist and the bound cache service exist.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Storage and network state are sampled once per pass, not for every item.
                boolean storageMounted = NetworkCheck.isStorageReady();
                boolean online = NetworkCheck.isOnline();

                // With a bound audio service the pass also mirrors playback state into the cache
                // records. The else branch below only reconciles files.
                if (this.activity.audioService != null) {
                    // Evaluated once at the start of the pass, so a list change in the service
                    // during the pass shows up only in the next pass.
                    boolean thisIsPlayingCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service is playing another list, the empty item is used, so no
                    // entry of this list counts as the current one.
                    AudioItem servicePlaylistCurrent = thisIsPlayingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled is tested before each item, so a cancel from onStop ends the
                    // pass at the next item boundary.
                    for (int i = 0, size = this.activity.playlist.size(); i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // doThisItem is computed for every item, but it only takes effect when
                            // the service is playing this list.
                            boolean doThisItem = item.isSameItem(servicePlaylistCurrent);
                            if (this.activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A record whose cached flag is set is checked first. A DOWNLOADED
                                // record whose flag is not yet set is handled by the branch below.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    // File existence is only tested while the storage is mounted;
                                    // otherwise exists stays false. A kept item whose file is not
                                    // found loses its flag.
                                    if (storageMounted) {
                                        exists = this.activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!exists) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        needNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // A finished download gets its flag set when its file exists
                                    // and falls back to NONE when it does not. Either way the list
                                    // is redrawn.
                                    boolean exists = false;
                                    if (storageMounted) {
                                        exists = this.activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (exists) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                                    }
                                    needNotify = true;
                                }

                                CacheItem.CacheItemState status = cacheItem.state;
                                // Queued downloads start only while online, and never for live
                                // streams or items that are not downloadable.
                                if (online && status == CacheItem.CacheItemState.QUEUED) {
                                    // Example: while online, a QUEUED downloadable file starts
                                    // downloading here, and a QUEUED live stream stays queued.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING) && (!thisIsPlayingCurrentPlaylist || !doThisItem)) {
                                    // Example: the service moved from track 2 to track 3 of this
                                    // list, so track 2's leftover STREAMING record becomes
                                    // STOPPED.
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.STOPPED);
                                    needNotify = true;
                                }
                            }

                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other player
                            // state its record is left unchanged.
                            if (thisIsPlayingCurrentPlaylist && doThisItem) {
                                CacheItem.CacheItemState status;
                                if (this.activity.audioService.isPlaying()) {
                                    status = this.activity.audioService.isStreaming() ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING;
                                } else if (this.activity.audioService.isPaused()) {
                                    status = CacheItem.CacheItemState.PAUSED;
                                } else {
                                    continue;
                                }
                                this.activity.audioCacheService.setItemStatus(url, status);
                                needNotify = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, the same file reconciliation runs without any
                    // playback states.
                    for (int i = 0, size = this.activity.playlist.size(); i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (storageMounted) {
                                        exists = this.activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!exists) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        needNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (storageMounted) {
                                        exists = this.activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (exists) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                                    }
                                    needNotify = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return needNotify;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Cancelled runs never touch the adapter; onStop cancels the task.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            boolean needUpdate = ((Boolean)result).booleanValue();
            if (!isCancelled() && needUpdate) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        // One redraw covers every record changed during the pass.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Most recent sync task. The cache connection starts it and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Handles the control bar by view id. Play, pause and stop act through service intents and do
     * nothing before the service is bound. Prev and next work on the local list when the service
     * is playing something else.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Hands this list to the service and starts at the list's current index, or at 0
                // when there is no list.
                if (audioService != null) {
                    // The local list is handed over as it is, before the play intent is built.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: a list whose current index is 4 sends TRACK_INDEX 4; with no list
                    // the service is asked for index 0.
                    playIntent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop act on whatever the service is playing, without the this-list
                    // check that prev and next make.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only when it is playing this list.
                // Otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Only the local cursor moves, so a later press of play starts from the new
                    // index through getCurrentIndex.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // With no list at all, the press is reported with a toast rather than ignored.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // turns it off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * True only when a service is bound, a local list exists and the service's list matches it.
     * Controls, seeking and broadcast handling are all gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return Audio598353.this.audioService != null
                && Audio598353.this.playlist != null
                && Audio598353.this.playlist.matches(Audio598353.this.audioService.getPlaylist());
    }

    /**
     * Row taps play the tapped position. Negative positions, such as RecyclerView.NO_POSITION for
     * a row being removed, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Maps a RingtoneManager type to the name used in toasts. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * The group id selects the action and the item id carries the playlist position, which
     * onContextItemSelected reads back as the index. Track info (group 6) is offered only for a
     * non-null item. The ringtone entry appears only when the device has a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position or a missing list leaves the menu empty, without even a header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && canUseCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
                // Without a bound cache service, CacheItem.empty() stands in, so the entries
                // follow whatever state that empty record reports.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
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
    }

    /**
     * Builds the analytics tag "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the system write-settings screen opened by
        // showSettingsPermissionDialog. If the grant was made, the flow resumes with the
        // storage-permission step, but only while both pending values are still set. Otherwise the
        // pending request is discarded.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    checkPermissionAndSetRingtone(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        // The superclass sees every result, including request code 50 after it has been handled
        // here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the playlist position set when the menu was built. An id of -1, or an unknown
     * group, goes to the superclass. Every handled group returns true, even when its preconditions
     * fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
            // For ringtone, notification and alarm, the write-settings grant is checked before the
            // storage permission. Each prompt keeps the request pending until it is answered.
            case 3:
                // Example: with settings access granted, choosing alarm on position 4 calls
                // checkPermissionAndSetRingtone(3, 4). Without it, the settings prompt stores 3
                // and 4 as pending until onActivityResult.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, index);
                    } else {
                        showSettingsPermissionDialog(3, index);
                    }
                }
                break;

            // Group 19 deletes the cached file, directly when the cache service is bound and
            // otherwise through a DELETE intent to it.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Group 12 downloads without playing. Live streams and items that are not downloadable
            // are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", audioItem.uri);
                            // AUTOPLAY false makes the intent path a plain download, matching the
                            // direct download call above.
                            serviceIntent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Group 11 downloads and then plays. The play request is wrapped in a PendingIntent
            // that is handed to the cache service with the download. It carries the playlist id,
            // the manager's action prefix, the title when non-empty, and a pending load intent for
            // the saved playlist file. Each PendingIntent gets its own request code from
            // IdGenerator, because intents that differ only in extras would otherwise resolve to
            // the same PendingIntent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Drawn for the play PendingIntent before the load PendingIntent draws its
                        // own id from IdGenerator.
                        int requestId = IdGenerator.nextId();
                        Playlist currentList = playlist;
                        String currentTrackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev677517.app697167.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_MANAGER_PREFIX", Audio598353_PlaylistManager.getActionPrefix());
                        // An empty title is left out rather than sent as an empty extra.
                        if (currentTrackTitle != null && !currentTrackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev677517.app697167.extra.TITLE", currentTrackTitle);
                        }
                        Intent loadIntent = Audio598353_PlaylistManager.createLoadIntent(this, "Audio598353_playlist.json");
                        // FLAG_IMMUTABLE stops whoever sends it from filling in or changing the
                        // wrapped load intent.
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        // Built after every extra is in place, because the PendingIntent captures
                        // the intent as it is at this point.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // A null PendingIntent leaves nothing to start, so the user is told the
                        // audio service could not be started.
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                // The bound service gets the uri, two flags and the play
                                // PendingIntent. The intent path below sends the same
                                // PendingIntent with AUTOPLAY true.
                                this.audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Cancelling a download needs a bound cache service; without one the selection is
            // ignored.
            case 13:
                if (playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, index);
                    } else {
                        showSettingsPermissionDialog(2, index);
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 share one path: the position plays through playTrackAt, just as
                // on a row tap, with the same analytics calls.
                playTrackAt(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause (16) and stop (17) act only when the service plays this list and the position
            // is selectable. The start index is reset and auto-start turned off before the request
            // is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Group 18 rewinds. If the track is the service's current one, it is seeked to 0. The
            // stored progress for that URL is reset to 0 in either case, as long as the cache
            // service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        needUpdate = true;
                    }

                    if (needUpdate) {
                        // The rows are redrawn so the reset progress shows.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Share builds the text for the selected item, and uses the app name when that text
            // comes back empty.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Shares the chosen row's own text even while a different track is
                            // playing, unlike the toolbar share action.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                // The app label replaces the whole text, wrapped in the same
                                // listening_to format.
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, index);
                    } else {
                        showSettingsPermissionDialog(1, index);
                    }
                }
                break;

            // Track info only records the item and shows the spinner dialog; onPrepareDialog
            // starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the control bar, the list and the playlist source, and restores dialog and refresh
     * state from the bundle. Service binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio598353_activity_title);

        // The controls bar is inflated into the stub. View.NO_ID keeps the id that the inflated
        // layout already has.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // A layout without the stub simply has no control bar; the later lookups of its views
        // tolerate null.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because the calls below do not check for null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Changes to row content do not alter the RecyclerView's own size, so the layout pass can
        // skip resizing for them.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label id as not yet read.
        if (labelId == -1) {
            // Fields start at -1 in every new instance, so the label id is read again after
            // recreation.
            labelId = AppLabels.getLabelId(this);
        }

        boolean needLoadPlaylist = false;
        // Restores the track-info dialog state. A pending track fetch forces the playlist below to
        // be reloaded with a max age of 0.
        if (savedInstanceState != null) {
            this.infoLoaded = savedInstanceState.getBoolean("ShowingTrackInfo");
            // LastBad7Html is the same key onSaveInstanceState writes for lastError; both sides
            // must keep that exact spelling.
            this.lastError = savedInstanceState.getString("LastBad7Html");

            this.gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                needLoadPlaylist = true;
            }
            // These keys mirror onSaveInstanceState. TrackInfoShoutcast feeds comment and
            // TrackInfoDescription feeds path, so dialog 2 can be refilled after recreation.
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.album = savedInstanceState.getString("TrackInfoAlbum");
            this.artist = savedInstanceState.getString("TrackInfoArtist");
            this.year = savedInstanceState.getString("TrackInfoYear");
            this.comment = savedInstanceState.getString("TrackInfoShoutcast");
            this.path = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The saved title is shown at once, before the service reconnects and
                // updatePlayerControls decides what to show.
                setTrackTitle(this.statusText);
            }
            // Restored so that a spinner requested before the menu existed is still started by
            // onCreateOptionsMenu.
            this.refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Only one playlist load runs at a time. While one is in progress, its result arrives
        // through PlaylistManagerReceiver. Expandable lists load through the manager with a max
        // age of 86400000 ms (24 hours), or 0 when restoring track info.
        if (!Audio598353_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays. When true, the list comes from the
            // playlist manager rather than straight from the arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio598353_track_types, R.array.Audio598353_track_files);
            if (this.playlistExpandable) {
                // Expandable lists get the refresh menu action.
                this.needRefreshAction = true;
                long age;
                if (this.infoLoaded || needLoadPlaylist) {
                    age = 0;
                } else {
                    age = 86400000L;
                }
                loadPlaylist(age);
            } else {
                // A fixed list is built directly from the resource arrays, using the saved shuffle
                // and repeat modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same key as the shell built in loadExpandedPlaylist, so both paths describe the
                // same list.
                builder.key = "Audio598353/playlist_11";
                builder = builder.fromResources(this, R.array.Audio598353_track_files, R.array.Audio598353_track_titles, R.array.Audio598353_track_descriptions, R.array.Audio598353_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                // The adapter is created now for a fixed list. An expandable list gets its adapter
                // when PlaylistManagerReceiver handles the load or expansion.
                refreshAdapter();
            }
        } else {
            // The expandable flag is only recomputed on a fresh start. After recreation, the flags
            // restored from the bundle stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio598353_track_types, R.array.Audio598353_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion brings the refresh spinner back, deferred until the menu exists.
            if (Audio598353_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the theme colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * -1 means no custom colour, so icons take the toolbar theme's primary colour, or keep their
     * current colour if the theme does not resolve. The shuffle and repeat indicators take the
     * theme's accent colour, falling back to the icon colour.
     */
    private void applyToolbarColors(int customToolbarColor) {
        if (customToolbarColor == -1) {
            int toolbarThemeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.iconColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyle(this, toolbarThemeResId));
            }
        } else {
            this.iconColor = customToolbarColor;
        }

        this.indicatorColor = this.iconColor;
        int toolbarThemeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.indicatorColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyle(this, toolbarThemeResId), this.iconColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and alpha and replaces its colour with the tint.
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.iconColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.iconColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.iconColor);
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, index valid, track not
     * a live stream. A ringtone also needs a phone radio, while notification and alarm sounds do
     * not. The work itself runs in SetRingtoneService.
     */
    private void setRingtoneOfType(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                // An out-of-range index gives null, which leads to the could-not-get-item toast
                // rather than an exception.
                AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        // Example: on a device with no phone radio, TYPE_NOTIFICATION still goes
                        // ahead, while TYPE_RINGTONE shows the wifi toast.
                        if (canUseCellular() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // The list folder travels with the item; onPrepareDialog prefixes the
                            // same folder to asset paths.
                            intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED passes, so a read-only mount counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @SuppressWarnings("deprecation")
    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23), WRITE_SETTINGS is granted at install time, so no runtime
        // check applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Cancels a running metadata fetch so it stops along with the activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        // Stops the blink timer so it no longer toggles the time view once the activity is gone.
        blinkController.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * A missing TelephonyManager counts as able to use the phone; only PHONE_TYPE_NONE blocks.
     */
    private boolean canUseCellular() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * statusText is updated even when the title view is missing, so the no_track comparisons and
     * the saved state follow the last text requested.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up once and caches it; a missing view silently drops the text.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Inflates the full options menu, then removes the share and refresh items this screen does
     * not use, keeping refreshMenuItem in step with needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only when needRefreshAction is set. A spinner that was
        // requested before the menu existed is started here.
        if (this.needRefreshAction) {
            // findItem returns null when the menu has no refresh item, and showRefreshAction then
            // defers the spinner again.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressActive) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                int id;
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                shuffleMode = shuffleMenu.findItem(id);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null) {
                // Starts at OFF, so an id is set even if the switch matches no case.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }

                repeatMode = repeatMenu.findItem(id);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the superclass also sees the item; entries that leave it false fall
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffle;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            handled = true;
            // The scroll position is saved first, so refreshAdapter can restore it once the
            // expanded list arrives.
            saveListIndex();
            loadExpandedPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;

        case R.id.repeat_mode_off:
            // The repeat entries act only when there is a list; with none they fall through to the
            // superclass.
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

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        // Prefers the service's loaded track, skipping its title when it is the no_track
        // placeholder. Otherwise the list's current item is used, with the app name as the last
        // resort.
        case R.id.share:
            handled = true;
            String text = "";
            // hasTrack gates the service path even when the service is playing another list, so
            // share describes whatever the player actually has loaded.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // A current index of -1 means there is no current track, so the app-label fallback
                // below is used.
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;

        // The shuffle entries leave handled false, so the item is still passed to the superclass
        // after the mode changes.
        case R.id.shuffle_mode_off:
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffle, null);
            break;

        case R.id.shuffle_mode_on:
            shuffle = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffle, null);
            break;

        case R.id.stop:
            handled = true;
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        }

        if (handled) {
            return handled;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * SEQUENTIAL and any unknown mode use the indicator colour; SHUFFLE uses the icon colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                // SHUFFLE keeps the current drawable and only recolours it.
                shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to both the local list and the service's list. The mode is then saved with
     * commit, which writes synchronously, so the next getPlaylistMode reads it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playMode;

            if (playMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only switching shuffle on reshuffles the local list and redraws it; switching it
                // off keeps the present order.
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playMode;

            // The service's list is reshuffled only when hasSameOrder reports that it differs
            // from the local list, so content the two share is not shuffled twice.
            if (playMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;
                if (playlist != null) {
                    doShuffle = !servicePlaylist.hasSameOrder(playlist);
                }

                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the indicator colour. ONE_TRACK and ALL_TRACKS use the icon colour, and ONE_TRACK
     * also shows the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service is updated first, then the local list, the indicator and the preferences. A null
     * or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the previous one instead of queueing
     * behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the spinner shown while it loads. Dialog 2's view
     * is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent, because the dialog becomes its parent through setView.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            // This screen shows the track's path in the description row.
            ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.Audio598353_track_info_path);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear infoLoaded, so the next onSaveInstanceState
                            // records the dialog as closed.
                            infoLoaded = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            infoLoaded = false;
                        }
                    });

            dialog = builder.create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels the fetch and removes the dialog, so it is rebuilt
            // the next time it is shown.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // With no running task, cancelling only dismisses the spinner and leaves
                    // gettingTrackItem as it was.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Called before each showing of a managed dialog. For dialog 2 it copies the stored fields
     * into trackInfoView. For dialog 3 it starts the lookup whose listeners later fill those
     * fields and show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section shows only when its text is non-empty. Otherwise its heading, divider and
        // text are hidden together.
        if (id == 2) {
            // When infoLoaded is false, the view keeps whatever it showed last time.
            if (infoLoaded && trackInfoView != null) {
                TextView textView;
                View heading;
                View line;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        // An empty title shows the track_has_no_title text instead of hiding the
                        // row, as the other sections do.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, status and path follow the same three-view pattern; a
                // missing view is skipped without affecting the rest.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (artist != null && artist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (album != null && album.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(album);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (year != null && year.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(year);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // comment holds the multi-line stream status built in applyTrackMetadata, shown
                // under the shoutcast heading.
                if (comment != null && comment.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(comment);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (path != null && path.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(path);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a post, so the text is laid out
                        // before scrolling.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    // trackInfoScrollY is read when the runnable runs, not when it
                                    // is posted.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 is the progress spinner, and preparing it starts the metadata fetch for
            // gettingTrackItem. A null item removes the spinner through the handler without
            // fetching anything.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                // Streams and files use different loaders, and both report through listeners bound
                // to this activity and item.
                if (item.type.isLiveStream()) {
                    // A live stream's server status comes through MetadataLoadListener, which
                    // records a stream whose status page failed in lastError. The next request
                    // for that stream skips the lookup and shows the fields without it.
                    if (isNewSource(item.uri)) {
                        // The task is stored before execute, so cancelling the spinner can stop it
                        // from the start.
                        MetadataLoader trackLoader = new MetadataLoader(new MetadataLoadListener(this, item));
                        this.trackInfoTask = trackLoader;
                        trackLoader.execute(item.uri);
                    } else if (this.uiHandler != null) {
                        this.uiHandler.post(new Audio598353_ShowTrackInfoRunnable(this, item));
                    }
                } else {
                    // A file's tags come through TrackInfoLoadedListener. Bundled assets are read
                    // through an AssetFileDescriptor, every other file from its URL.
                    TrackInfoReader trackInfoReader = new TrackInfoReader(new TrackInfoLoadedListener(this, item));
                    this.trackInfoTask = trackInfoReader;
                    if (item.isAsset()) {
                        try {
                            String assetUri = item.uri;
                            // Asset paths are relative to the playlist folder: folder "audio" and
                            // uri "intro.mp3" open "audio/intro.mp3". A null or empty folder
                            // leaves the URI unchanged.
                            if (this.playlist != null) {
                                String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetUri = playlistFolder + "/" + assetUri;
                                }
                            }

                            // openFd throws an IOException for a missing asset and for one stored
                            // compressed; both end in the catch below.
                            trackInfoReader.execute(this.getAssets().openFd(assetUri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The reader was stored before openFd failed, so the task and the
                            // selection are both dropped.
                            resetTrackInfo(this);
                            clearSelection(this);
                            if (this.uiHandler != null) {
                                // The spinner is removed and a toast tells of the failure.
                                this.uiHandler.post(new Audio598353_TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        // Items that are not assets go to the reader as their uri string.
                        trackInfoReader.execute(item.uri);
                    }
                }
            } else {
                // The removal is posted rather than done inline, because the dialog is still being
                // prepared.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onPause() {
        // The visible list position is saved on every pause, so restoreListIndex can return to it.
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * textColor always reaches applyToolbarColors, where -1 also means the theme colours are used.
     */
    @Override
    protected void onToolbarSwatchReady(int fullColor, int textColor) {
        // -1 means the swatch gave no full colour, so the bar background is left alone.
        if (fullColor != -1) {
            this.toolbarColor = fullColor;

            LinearLayout musicBar = (LinearLayout)findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by checkPermissionAndSetRingtone. A
     * denial, or an empty grantResults array from an interrupted request, just drops the pending
     * action. The pending values are cleared after every result, including codes handed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // pendingPermissionTrack is read here, before the fields are cleared at the end.
                setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * retainingInstance is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On restart, an expanded list is expanded again and a saved one is reloaded with the 24-hour
     * max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();

            // Statuses other than EXPANDED and SAVED start no load.
            PlaylistStatus status = Audio598353_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The track-info fields go into the bundle so the dialog can be rebuilt after recreation,
     * under the keys onCreate reads back. The scroll offset is only captured while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackItem != null) {
            // Left out when no lookup is pending, so onCreate reads null and does not force a
            // reload for it.
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        // lastError is written even when null, so onCreate restores exactly the value that was
        // held.
        outState.putString("LastBad7Html", this.lastError);

        outState.putBoolean("ShowingTrackInfo", infoLoaded);
        if (infoLoaded && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                // The live offset is also copied into the field, so a later onPrepareDialog in
                // this instance scrolls back to it.
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The fields are saved whether or not dialog 2 is showing.
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.album);
        outState.putString("TrackInfoArtist", this.artist);
        outState.putString("TrackInfoYear", this.year);
        outState.putString("TrackInfoShoutcast", this.comment);
        outState.putString("TrackInfoDescription", this.path);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * serviceBinding prevents a second bind while the first is still pending. The receivers are
     * registered here and unregistered in onStop, so they only run between the two.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent playIntent = new Intent("com.mivorio.dev677517.app697167.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // Only these five actions in the default category reach AudioServiceReceiver.
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev677517.app697167.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev677517.app697167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev677517.app697167.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev677517.app697167.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev677517.app697167.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio598353.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev677517.app697167.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio598353.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio598353.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev677517.app697167.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new Audio598353.AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        // Paired with the unbind in onStop. Until it connects, the cache entries send intents.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Runs before the new binding connects, so it works from whatever service reference the
        // activity still holds. onServiceConnected refreshes the controls again.
        updatePlayerControls();
    }

    /**
     * Saves an expandable list unless a save is already running. It then cancels the cache sync,
     * unbinds the service and unregisters the receivers. Cached views are dropped so they are
     * looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio598353_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress. Clearing both flags lets the next
            // onStart bind again.
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        trackTitleView = null;
        seekBar = null;
        // Because the spinner request is dropped here, the spinner comes back after a restart only
        // when a new expansion starts.
        hideRefreshAction();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The seek bar range is the service's track duration. A position or duration of -1 shows 0 and
     * "0:00". While playing, positionUpdater refreshes the position every 1000 ms. The title is
     * replaced only when none is shown yet or it is the no_track placeholder. With no service, or
     * with another list playing, every control resets to idle.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The duration becomes the bar's maximum, so progress is measured in the same
                    // unit that getPosition returns.
                    seekBar.setMax(duration);

                    // Example: with no cached title view, no statusText, or statusText equal to
                    // the no_track text, the service's now-playing text is shown. Any other title
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTimeString;
                    int position = audioService.getPosition();
                    // Example: position 65000 sets progress 65000 and shows TimeFormat's text for
                    // it; -1 sets progress 0 and shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);

                    int totalTime = audioService.getDuration();
                    String totalTimeString = totalTime != -1 ? TimeFormat.format(totalTime) : "0:00";
                    setTotalTimeText(totalTimeString);

                    if (audioService.isPlaying()) {
                        // positionUpdater is first posted from here. After that it reposts itself
                        // while playback continues.
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is playing; the time
                        // label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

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
                hideTrackTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only for a non-null URL that differs from the last one whose status page failed. A
     * stream that failed once is therefore not fetched again and is shown with empty track info
     * instead.
     */
    private boolean isNewSource(String url) {
        return url != null && !url.equals(this.lastError);
    }

    /**
     * The buttons show the playing state only when the service is playing this list: play hides
     * and pause shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The flag passed in is overridden to false whenever another list, or no list, is playing.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Ends the blink and leaves the time visible, whatever phase the blink was in.
     */
    private void hideTrackTitleBlink() {
        if (this.blinkController != null && currentTimeView != null) {
            this.blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The list is handed to the manager through setCurrentPlaylist before the save intent starts
     * it.
     */
    private void savePlaylist() {
        String filename = "Audio598353_playlist.json";
        Intent saveIntent = new Intent("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.action.SAVE", null, this, Audio598353_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", filename);
        Audio598353_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * The manager gets an empty shell built with the current modes, plus the resource array ids
     * and the playlist file name, and is asked to save after expanding. The result is handled in
     * PlaylistManagerReceiver.
     */
    private void loadExpandedPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio598353_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio598353/playlist_11";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio598353_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598353_track_files);
        expandIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598353_track_titles);
        expandIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598353_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598353_track_types);
        expandIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio598353_playlist.json");
        expandIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner is requested after the expand starts. If there is no menu item yet, the
        // request waits in refreshProgressActive.
        showRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * One listener serves both buttons and tells them apart by which. Back or a touch outside goes
     * to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio598353.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * The positive button opens the system screen that grants WRITE_SETTINGS to this package. The
     * result returns to onActivityResult with request code 50, and the pending type and track
     * stored here tell it what to finish.
     */
    private void showSettingsPermissionDialog(final int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    permissionIntent.setData(Uri.parse("package:com.mivorio.dev677517.app697167"));
                    startActivityForResult(permissionIntent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the new playlist to the audio service, keeping the service's current track when it plays the same list.
    private void updateServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // The receivers have already set playlist to newList, so this asks whether the
                // service holds that very list. The index carry-over below runs only when it holds
                // a different one.
                if (!servicePlaylist.isSameAs(playlist)) {
                    // If the service holds a list other than the local one, it is replaced only
                    // when it matches the new list. Otherwise the service keeps its list
                    // untouched.
                    if (!servicePlaylist.matches(newList)) {
                        return;
                    }
                    // The current track carries over by index while that index still points at the
                    // service's current item. Failing that it carries over by item, then by URL.
                    // If nothing is found, -1 leaves the new list's own index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = newList.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(track.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes over the service's player state, so the adapter shows the
                // right row state.
                newList.playerState = audioService.getState();
            }
            // Reached when the service had no list, already held this one, or held a list matching
            // the new one. All three cases end with the new list installed.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev677517.app697167.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache record changed state or lost its file, so the rows are redrawn.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Every broadcast is ignored unless the service is playing this list. The STATE extra must
     * name a PlayerState constant, because valueOf throws on anything else.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev677517.app697167.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            // Paused starts the blinking time; the Playing, Preparing and Stopped
                            // branches stop it through hideTrackTitleBlink.
                            blinkController.start();
                        }
                        break;

                    case Playing:
                        // A full refresh reads the duration and position again and starts the
                        // position updater while playing.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        if (seekBar != null) {
                            // Preparing resets the bar and time before the new track's duration is
                            // known.
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopping blanks a real title but leaves the no_track placeholder in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTrackTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // The rows are redrawn after every state broadcast, including states the
                    // switch does not list.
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
                    String text = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the placeholder. While stopped, new text blanks a title
                    // that is already shown.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev677517.app697167.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev677517.app697167.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title until the next title update; a missing
                    // message changes nothing.
                    String message = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the local one and
     * goes to the service. A missing save triggers a fresh expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the swap below. The service counts as holding this list
                // when it has no list, or its list matches the old one.
                boolean hasLoadedPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        hasLoadedPlaylist = true;
                    }
                }

                // The loaded list keeps the user's current shuffle and repeat modes rather than
                // the modes stored with it.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();
                // The manager hands the list over through its static holder, not through the
                // intent.
                Playlist newList = Audio598353_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaylistMode;

                    updateServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The list is saved back to the playlist file after every load.
                    savePlaylist();

                    if (hasLoadedPlaylist) {
                        // audioService is non-null here, because hasLoadedPlaylist can only be
                        // true when it was.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed after the new list is in place, so
                    // isPlayingThisPlaylist compares against it.
                    updatePlayerControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist, so the list is expanded again from the resource
                // arrays.
                loadExpandedPlaylist();
            } else if ("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasLoadedPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        hasLoadedPlaylist = true;
                    }
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();
                Playlist newList = Audio598353_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaylistMode;

                    updateServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Unlike a loaded list, an expanded list is not saved here, because the expand
                    // request already asked the manager to save.
                    if (hasLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Expansion has finished, so the refresh spinner stops. On an error broadcast,
                // only ERROR_EXPANDING stops it.
                hideRefreshAction();
            } else if ("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error broadcast without a STATUS extra changes nothing.
                String statusName = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * This one file holds the shuffle and repeat modes, so they persist across launches.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev677517.app697167.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The preferences always yield a mode (SEQUENTIAL by default), so the list and service
     * fallbacks apply only when getPrefs returns null. A stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playMode = getSavedPlaylistMode();
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playMode = audioService.getShuffleMode();
                } else {
                    playMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playMode;
    }

    /**
     * The preferences always yield a mode (OFF by default), so the list and service fallbacks
     * apply only when getPrefs returns null. A stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedPlaylistMode() {
        return getSavedPlaylistMode(getPrefs());
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        return getSavedRepeatMode(getPrefs());
    }

    /**
     * Returns null only when prefs is null; a missing key yields OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode(SharedPreferences prefs) {
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedPlaylistMode(SharedPreferences prefs) {
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on first use and retargets it afterwards, then restores the scroll
     * position. Auto-play fires only when the service is stopped, or when it is paused on another
     * list. Once a list and a service exist, both auto-play requests are consumed whether or not
     * playback started.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio598348));
        } else {
            adapter = this.recyclerView.getAdapter();
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        // Runs after the adapter is attached, so scrollToPosition applies to the new rows.
        restoreListIndex();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean thisIsPlayingCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads: the service is stopped, or it is paused
                // while another list is loaded.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !thisIsPlayingCurrentPlaylist) {
                    playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean thisIsPlayingCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !thisIsPlayingCurrentPlaylist) {
                    playTrackAt(0);
                }
            } else {
                // With neither request pending, nothing else is done.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Uses the per-activity preferences and defaults to the top of the list.
     */
    private void restoreListIndex() {
        int listIndex;
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                // Example: a saved index of 12 scrolls row 12 into view; with nothing saved, the
                // list starts at row 0.
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListIndex() {
        if (this.layoutManager == null) {
            return;
        }

        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
        // is stored as 0. The player state and current index are saved alongside.
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The index is set on the local list before the list goes to the service, so the service
     * starts from it. The item comes from the adapter, so a missing adapter or item sends nothing.
     * If the service is not bound yet, the same play intent is used to bind it.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", index);

            startService(playIntent);

            // The view is dropped so the next updatePlayerControls looks it up again and shows the
            // new title.
            trackTitleView = null;

            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Binding uses the play intent, and onServiceConnected then refreshes the
                // controls.
                bindService(playIntent, this.playServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * When the menu item does not exist yet, refreshProgressActive records the request so
     * onCreateOptionsMenu can replay it. Once the item is updated, the flag is cleared.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshProgressActive = false;
        } else {
            this.refreshProgressActive = true;
        }
    }

    /**
     * Clears the deferred request even when there is no menu item to collapse.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshProgressActive = false;
    }

    /**
     * Reposts itself every 1000 ms while the service is playing. It stops once playback stops or
     * the service or seek bar is gone.
     */
    private Runnable positionUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    // A position of -1 is passed through as is, and SeekBar clamps it to 0.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Reposting stops once isPlaying is false, for example after a pause.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

}
