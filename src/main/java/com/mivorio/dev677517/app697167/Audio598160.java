/*
 * Shows one playlist as rows and keeps it in step with two bound services: AudioService for
 * playback and AudioCacheService for downloaded copies. onCreate builds the list from resource
 * arrays, or asks Audio598160_PlaylistManager to load or expand it. The manager answers by local
 * broadcast and hands the list over through its static current-playlist slot. onStart binds both
 * services and registers the receivers, and onStop undoes both. Controls act on the service only
 * when isCurrentPlaylistPlaying holds, and otherwise on this list's own selection. Track info is
 * fetched when dialog 3 is prepared and shown in dialog 2 from fields kept in the saved state.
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

import com.mivorio.dev677517.app697167.AudioService.PlayerState;
import com.mivorio.dev677517.app697167.Playlist.RepeatMode;
import com.mivorio.dev677517.app697167.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Screen that lists one playlist and drives AudioService for it. It binds to the service in
 * onStart, unbinds in onStop, and follows the service and Audio598160_PlaylistManager through local
 * broadcasts. Its controls act on the service only while the service holds a list matching this
 * one. Its track-info lookups report through its helpers Audio598160_StreamInfoListener to
 * Audio598160_TrackInfoErrorRunnable.
 */
public class Audio598160 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it the
     * current activity and the name "material" each time it is asked.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group and the row position as its item id, and onContextItemSelected switches on the group.
     * ID_RINGTONE, ID_NOTIFICATION and ID_ALARM also serve as permission request codes, so
     * onRequestPermissionsResult can tell which sound type was being set.
     */
    private static final int ID_RINGTONE = 1;
    private static final int ID_NOTIFICATION = 2;
    private static final int ID_ALARM = 3;
    private static final int ID_SHARE = 4;
    private static final int ID_TRACK_INFO = 6;
    private static final int ID_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_DOWNLOAD = 12;
    private static final int ID_CANCEL_DOWNLOAD = 13;
    private static final int ID_PLAY = 14;
    private static final int ID_PLAY_TRACK = 15;
    private static final int ID_PAUSE = 16;
    private static final int ID_STOP = 17;
    private static final int ID_PLAY_FROM_START = 18;
    private static final int ID_DELETE = 19;
    /**
     * Dialog ids are kept apart from menu group ids, so reusing the value 3 does not clash.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing
     * DIALOG_GETTING_TRACK_INFO is what starts a lookup, because its onPrepareDialog case launches
     * it. DIALOG_TRACK_INFO shows the result, read from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to continue a
     * pending sound choice once the user comes back from that screen.
     */
    private static final int REQUEST_CODE_PERMISSIONS_WRITE_SETTINGS = 50;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    private static boolean firstLaunch = true;
    /**
     * Named preferences for the shuffle and repeat modes, shared by every instance of this screen.
     * The list position, player state and current index go instead to getPreferences, which is
     * private to this activity class.
     */
    private static final String PREFS_NAME = "com.mivorio.dev677517.app697167.AudioActivity";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The stored key string differs from the constant's name. Changing the string would make modes
     * saved earlier read back as the SEQUENTIAL default.
     */
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * Instance-state keys written in onSaveInstanceState and read back in onCreate. Some key
     * strings do not match the fields they carry: TITLE_KEY holds statusText and
     * CURRENT_TRACK_ITEM_KEY holds pendingTrackInfoItem.
     */
    private static final String BAD7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String CURRENT_TRACK_ITEM_KEY = "GettingTrackInfo";
    /**
     * Extras of the launching intent, read in onCreate. AUTO_PLAY_TRACK carries a row index and
     * reads as -1 when the extra is absent.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String TITLE_KEY = "StatusText";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL = "TrackInfoScrollY";

    /**
     * Follows the service's state, position, now-playing text, track and error broadcasts. It is
     * registered in onStart and unregistered in onStop, so the controls are updated only while the
     * screen is started. As an inner class it reads audioService, the views and statusText of the
     * enclosing screen directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing action does no harm: every comparison calls equals on the constant, so a
            // null action matches no branch.
            String action = intent.getAction();

            // Every broadcast is dropped unless this screen's playlist matches the one the service
            // holds, so playback from another list leaves these controls alone.
            if(!isCurrentPlaylistPlaying()) return;

            // STATE_CHANGED redraws the play and pause buttons, the seek bar and the time label
            // for the new PlayerState, then every row.
            if ("com.mivorio.dev677517.app697167.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.STATE");
                intent.getIntExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
                // The extra must carry the exact name of a PlayerState constant; valueOf throws on
                // null or on any other string.
                PlayerState state = PlayerState.valueOf(stateName);

                // States not named here fall through to default, and for them only the rows are
                // redrawn.
                switch (state) {
                    case Playing:
                        // refreshSeekBar resets the bar's max, the title and the time. Because the
                        // service is now playing, it also posts progressUpdater, so the time keeps
                        // moving after this broadcast.
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        // stopBlink leaves the time label visible, even if a pause had left it
                        // hidden in the middle of a blink.
                        stopBlink();
                        break;
                    case Paused:
                        // Paused keeps the bar and the time where they were. Only the button pair
                        // changes, and the time label starts blinking.
                        updatePlayPauseButtons(false);
                        if(blinker != null) blinker.start();
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before the stopped
                        // state is drawn.
                        if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The no-track placeholder is kept if it is already showing; any other
                        // title is blanked.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if(audioService != null) {
                            // A track that is still preparing already shows as playing, so the
                            // pause button is offered before audio starts.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                }
                // Redraws every row so the list reflects the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev677517.app697167.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing position extra reads as 0, which moves the bar back to the start.
                    int position = intent.getIntExtra("com.mivorio.dev677517.app697167.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev677517.app697167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track placeholder. A non-empty text is
                // blanked while the service is stopped, unless the placeholder is already showing.
                if(text == null || text.length() == 0) text = getString(R.string.no_track);
                else if(audioService != null) {
                    PlayerState state = audioService.getState();
                    if(state == PlayerState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Stopped: clear the title
                            text = "";
                        }
                    }
                }
                // setTrackTitle also stores the text in statusText, which later stopped-state
                // checks compare with the no_track placeholder.
                setTrackTitle(text);
            } else if ("com.mivorio.dev677517.app697167.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev677517.app697167.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.ERROR_MESSAGE");
                // An error replaces the title text; a missing message leaves the title as it was.
                if(message != null) setTrackTitle(message);
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev677517.app697167.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent to
     * Audio598160_PlaylistManager. The broadcasts carry no list: it is read from the manager's
     * static getCurrentPlaylist slot, the same slot that savePlaylist and expandPlaylist fill
     * before starting the manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // LOADED means a stored list was read. It replaces this screen's list, takes the
            // stored modes, is redrawn and saved, and is handed to the service when the service's
            // list matched the old one.
            if ("com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // trackMatches is worked out against the list this screen held before the reload,
                // so it must be computed before the playlist field is replaced below. A service
                // with no playlist counts as a match.
                boolean trackMatches = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // The modes are read before the field is replaced. If preferences are unavailable,
                // the fallback therefore comes from the old list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio598160_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    // The loaded list takes the stored shuffle and repeat modes, overriding
                    // whatever modes it came with.
                    Audio598160.this.playlist = playlist;
                    Audio598160.this.playlist.repeatMode = repeatMode;
                    Audio598160.this.playlist.shuffleMode = shuffleMode;
                    // setPlaylist hands the new list to the service only if the service's list
                    // matches it. Before that it carries over the service's current index and
                    // player state, so the rows that refreshList builds next already show the
                    // track in progress.
                    Audio598160.this.setPlaylist(Audio598160.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The list is written straight back through the manager with the modes just
                    // applied.
                    savePlaylist();
                    // trackMatches can only be true when audioService is non-null, so no further
                    // check is needed here.
                    if (trackMatches) {
                        audioService.setPlaylist(Audio598160.this.playlist);
                        audioService.startPosition = 0;
                    }
                    // The service may now hold the new list object, so the bar, title, times and
                    // buttons are redrawn against it.
                    refreshSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        // A paused track of this list starts its time blinking, the same as after
                        // binding.
                        if (audioService.getState() == PlayerState.Paused && blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored list to load, the list is built again from the bundled resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Takes the same steps as PLAYLIST_LOADED with two differences. The list is not
                // saved again, because expandPlaylist already asked the manager to save after
                // expanding, and the seek bar is not redrawn.
                boolean trackMatches = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio598160_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio598160.this.playlist = playlist;
                    Audio598160.this.playlist.repeatMode = repeatMode;
                    Audio598160.this.playlist.shuffleMode = shuffleMode;
                    Audio598160.this.setPlaylist(Audio598160.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(trackMatches) {
                        audioService.setPlaylist(Audio598160.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner never stays on
                // after an expand attempt.
                hideRefreshAction();
            } else if ("com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws on any name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING is acted on, and it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                    }
                }
            }
        }

    }

    /**
     * Registered for the cache's STATUS_CHANGE and DELETED broadcasts. The intent content is never
     * read, since every row is redrawn either way.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache entry changed state or lost its file, so the rows are redrawn.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. Every receiver of this screen is registered and unregistered through
     * it, never through the context, so the broadcasts stay within this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Supplies audio_main, which must hold the recycler view and the music_controls stub that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598160_activity_title);    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * This screen's list. When the two lists match, PlaybackConnection replaces it with the
     * service's own list object, and from then on both sides read and change that one object.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in PlaybackConnection and cleared only in onDestroy, so it keeps the
     * last service object after onStop has unbound.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection is made and cleared in onStop. While it is null, the
     * context-menu download and delete actions start AudioCacheService with intents instead of
     * calling it directly.
     */
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    /**
     * Views are looked up lazily and cached. trackTitleView is cleared in playTrack and onStop,
     * which makes the next refreshSeekBar reload the title from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * -1 until onCreate asks AppLabels for it. The label it selects fills the share text when
     * nothing else describes the track.
     */
    int labelId = -1;
    /**
     * The last text given to setTrackTitle. The stopped-state and refreshSeekBar checks compare it
     * with the no_track placeholder to decide whether the title should be replaced.
     */
    private String statusText;
    private CacheBinding cacheQueue;
    /**
     * -1 in both fields means no sound request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackSource = PlaybackMode.STREAM;
    private Toast toast = null;
    private boolean retainingConfig;
    /**
     * ARGB white with alpha 0xdf (223 of 255, about 87 %). It stays until applyThemeColor resolves
     * a theme colour.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set once PlaybackConnection connects and reset in onStop. playTrack uses it to decide
     * between binding the service and only redrawing the bar.
     */
    private boolean serviceBound = false;
    /**
     * True from the bind call until onStop. It keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBinding = false;
    /**
     * Each flag gates both a context-menu entry and the handler for it. All start true, and
     * nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Read in onCreateOptionsMenu. True shows the share item as an action with its icon; false
     * removes the item from the menu.
     */
    private boolean shareActionVisible = true;
    private TextView totalTimeView;
    /**
     * Flipped on every blink tick, so the time label alternates between visible and invisible.
     */
    private boolean timeVisible = false;
    /**
     * Records a spin asked for before the refresh menu item existed.
     */
    private boolean refreshSpinning;
    /**
     * True for lists built by expansion; onCreateOptionsMenu keeps the refresh item only while it
     * is set. It survives restarts under NEED_REFRESH_ACTION_KEY.
     */
    private boolean needRefreshAction;
    /**
     * Kept so that showRefreshAction and hideRefreshAction can expand and collapse the item after
     * the menu is built. It is null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there. The
     * track-info dialog work is posted through it from whichever thread the lookup reports on.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * -1 means no track was requested.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks PlaybackConnection or refreshList to play row 0 once both the list and the service are
     * ready. Whichever of them acts on it clears it.
     */
    private boolean startFromFirstTrack;
    /**
     * True when the track arrays must be expanded through the manager. It decides whether
     * onRestart reloads the list and onStop saves it, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Package-level, so the track-info helper classes and the static helpers below can write them.
     * onPrepareDialog copies them into dialog 2, and onSaveInstanceState keeps them so a restarted
     * screen can show the same dialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before dialog 3 is shown, read when that
     * dialog is prepared, and cleared when the lookup ends or is cancelled. It is also written to
     * the saved state.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so that cancelling dialog 3 and onDestroy can stop it.
     */
    AsyncTask infoTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * volatile, so a url written from whatever thread runs the lookup's error callback is seen by
     * hasNewHtml on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Bound in every onStart and unbound in every onStop, so each start reloads the cache files
     * and runs a fresh CacheSyncTask.
     */
    private class  CacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Assumes the binder is a ServiceBinder; any other binder throws ClassCastException.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it.
            cacheService.setCurrentFile("audio_cache.dat");
            // The order matters: the merge reads this screen's file into the shared file that
            // setCurrentFile has just selected.
            cacheService.loadAndMerge("Audio598160_cache.dat");
            // The entries of this list are brought in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio598160.this;
            // The task runs off the main thread and redraws the rows itself if it changed any
            // entry.
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Only the queue is dropped here; cacheService keeps its last value after a
            // disconnect.
            cacheQueue = null;
        }
    }
    private boolean cacheBound;
    private final ServiceConnection cacheConnection = new CacheServiceConnection();

    /**
     * Bound from onStart, or from playTrack when a track is started before any connection exists.
     */
    private class PlaybackConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Uses the same ServiceBinder cast as the cache connection.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // With serviceBound set, a later playTrack redraws the bar instead of binding again.
            serviceBound = true;

            // The bar is redrawn at once because it was drawn disabled while no service was bound.
            refreshSeekBar();
            if(audioService != null && isCurrentPlaylistPlaying()) {
                if(audioService.getState() == PlayerState.Paused) {
                    if(blinker != null) blinker.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An idle service with no list is given this screen's list, without starting
                // playback.
                if(audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both lists match, this screen takes the service's playlist and shows
                    // it, so the rows follow the service's current index.
                    if(playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter exists only after refreshList has run. Before that, the
                        // service's list is adopted into the field and drawn when refreshList
                        // later builds the adapter from it.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) adapter.setPlaylist(audioPlaylist);
                    }
                }
                // A track requested by the launching intent is played once the service is bound.
                // It is then cleared so a later rebind does not start it again. It takes priority
                // over starting from the first track.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirstTrack = false;
                } else if(startFromFirstTrack) {
                    playTrack(0);
                    startFromFirstTrack = false;
                }
            }

            // The icons follow getShuffleMode and getRepeatMode, which read the stored preferences
            // before anything the service reports.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    }

    private final ServiceConnection playbackConnection = new PlaybackConnection();

    /**
     * The playlist index moves even when nothing is played because the adapter or the service is
     * missing.
     */
    private void playTrack(int index) {
        // Moving the index first means a list that is later handed to the service points at the
        // chosen row even if nothing starts here.
        if(playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a track can only start after refreshList has built
        // the list.
        AudioItem item = adapter != null? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service is given this screen's list first, so the TRACK_INDEX extra below refers
            // to a row of this list and not of whatever list the service held before.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent;
            // The track index goes in an intent extra. The service is started as well as bound, so
            // playback continues after this screen unbinds.
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next refreshSeekBar reload the title from the
            // service.
            trackTitleView = null;
            // serviceBinding marks the pending bind so onStart does not bind a second time.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlaybackMode(this);

        // Binds only when the service is neither bound nor in the middle of binding; onStart can
        // run many times in one lifetime.
        if(!serviceBound && !serviceBinding) {
            // serviceBinding is set before the call, so a playTrack made before the connection
            // arrives does not start a second bind.
            serviceBinding = true;
            Intent intent;
            // bindService does not deliver this intent to the service's onStartCommand, so no
            // START command reaches the service from here. Playback is always started separately,
            // with startService.
            intent = new Intent("com.mivorio.dev677517.app697167.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered here and unregistered in onStop. The null checks keep a
        // repeated onStart from registering twice. They go through the local broadcast manager, so
        // only broadcasts from this process arrive.
        if(audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev677517.app697167.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev677517.app697167.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev677517.app697167.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev677517.app697167.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev677517.app697167.broadcast.ERROR");
            // CATEGORY_DEFAULT on a filter does not require it on the broadcasts. An intent
            // matches when every category it carries is in the filter, so intents with no category
            // still arrive.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // localBroadcastManager is set in onCreate, which always runs before onStart.
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev677517.app697167.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        if(cacheReceiver == null) {
            // Both cache actions lead to the same full redraw of the rows in
            // AudioCacheServiceReceiver.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev677517.app697167.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // Paired with the unbind in onStop. Until it connects, the cache entries send intents.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Drawn at once, before either connection completes. If no service is known yet, or the
        // known one holds another list, the idle controls and the no_track title show until
        // PlaybackConnection redraws them.
        refreshSeekBar();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only lists built by expansion are reloaded when the screen comes back. An EXPANDED
        // status starts a new expansion; a SAVED status asks for a load with a maximum age of one
        // day.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio598160_PlaylistManager.readStatus(this);
            // Any other status, including a load or expansion still running, leaves the list as it
            // is; the manager's broadcasts will deliver it.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and play state are written on every pause, so they survive the
        // process being killed.
        saveListPosition();
        // Only onRetainCustomNonConfigurationInstance sets this again, and it runs after onStop
        // during a configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onToolbarSwatchReady(int appColor, int themeColor) {
        // -1 means no app colour, and the controls bar keeps its background. The theme colour is
        // applied either way.
        if(appColor != -1) {
            toolbarColor = appColor;
            LinearLayout indicatorLayout;
            indicatorLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (indicatorLayout != null) {
                // The controls bar takes the app colour, so it matches the toolbar.
                indicatorLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The theme colour then tints every control, and the shuffle and repeat indicators get
        // their own tints there.
        applyThemeColor(themeColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    private int toolbarColor;

    /**
     * Builds the share text for an item. For example, title "Intro", artist "Ann", extra "Live"
     * and uri "intro.mp3" give "Intro (Ann, Live) intro.mp3". An item without a title uses its uri
     * alone, and a null item gives an empty text. The result is always wrapped in the listening_to
     * string.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            // The title-based text is built only for a non-empty title; otherwise the uri alone is
            // used, and an item with neither gives an empty text.
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String extra = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasExtra = extra != null && extra.length() > 0;
                // The brackets list only the non-empty parts, joined by ", ". For example, title
                // "Intro" with an empty artist, album "Demos" and year "1999" gives "Intro (Demos,
                // 1999)".
                if (hasArtist || hasAlbum || hasExtra) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", ";
                            text += album;
                            if (hasExtra) {
                                text += ", ";
                                text += extra;
                            }
                        } else if (hasExtra) {
                            text += ", ";
                            text += extra;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasExtra) {
                            text += ", ";
                            text += extra;
                        }
                    } else {
                        text += extra;
                    }
                    text += ")";
                }
                // A remote item also gets its uri after the title, separated by one space, so the
                // shared text points to the audio itself.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += ' ';
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The bar is looked up afresh each time because onStop clears it. It is enabled only while the
     * service holds this screen's list; otherwise every control is reset to its idle state.
     */
    private void refreshSeekBar() {
        // The bar is looked up again on every call, so a bar cleared by onStop is found again
        // here.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    // The max is set before the progress, because SeekBar clamps the progress to
                    // the current max and a position past the old max would otherwise be cut.
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only when the view was cleared, no text is stored, or
                    // the placeholder is showing.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none yet, and it is drawn as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The same variable then holds the duration. A duration of -1 means none is
                    // known yet, and the total time shows 0:00.
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTime(TimeFormat.format(seekPosition));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The updater starts only while audio plays, and then posts itself again each
                    // second until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh rather than added, so a bar looked up
                // again after onStop always ends up with exactly one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service holds this list.
                        // Otherwise the time label moves but playback does not.
                        if(fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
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
                // If there is no service, or the service holds another list, the bar is disabled,
                // the title shows no_track, blinking stops and the rows are redrawn to match.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing until the current-time view has been looked up. After a stop the label is
     * always left visible.
     */
    private void stopBlink() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible, which makes it blink
     * while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The label is shown while timeVisible is true, and the flag is flipped so the
                // next tick does the opposite; each pair of ticks is one blink.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Re-reads the position every second while the service plays. When the position is -1 the bar
     * gets -1, which SeekBar clamps to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                // The chain ends by itself once isPlaying turns false. The next refreshSeekBar
                // made while audio plays starts a new one.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6.0 the user must grant this per app on a system settings screen;
            // setSoundWithSettingsPermission sends the user there.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons share one listener, which must switch on the button it is given.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code doubles as the sound type: ID_RINGTONE, ID_NOTIFICATION or ID_ALARM. The
     * code and the track index are stored first because the permission result only carries the
     * code back.
     */
    private void setSoundWithStoragePermission(int requestCode, int index) {
        // Both values are stored before any check, so every path below either uses them or clears
        // them back to -1.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation is shown first and the request is sent only
            // on OK. Any other answer, or a cancel, clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is still the requestCode stored
                                        // above, so the system answer comes back under the same
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio598160.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt appears at once, and the answer arrives in
                // onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have write permission
            switch (requestCode) {
                case ID_RINGTONE:
                    setAsRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ID_NOTIFICATION:
                    setAsRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ID_ALARM:
                    setAsRingtoneType(index, RingtoneManager.TYPE_ALARM);
                    break;
                // Any other code sets nothing, but the pending values are still cleared below.
                default:
            }
            // The pending values are cleared once the sound has been handed on.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The settings screen answers through onActivityResult with
     * REQUEST_CODE_PERMISSIONS_WRITE_SETTINGS, and the pending code and index carry the choice
     * across.
     */
    private void setSoundWithSettingsPermission(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package uri opens the settings page for this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev677517.app697167"));
                                // The pending values stay set on OK, because onActivityResult
                                // reads them when the settings screen returns.
                                startActivityForResult(intent, REQUEST_CODE_PERMISSIONS_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {

        // The request codes here are the sound types used by setSoundWithStoragePermission. An
        // empty result array means the request was interrupted, and it is treated as denied.
        switch (requestCode) {
            case ID_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex was stored before the prompt, because the callback brings
                    // back only the code. This is how the chosen row reaches setAsRingtoneType.
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case ID_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ID_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending values are cleared for every result, including results passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Needs mounted external storage. Live streams are refused, and so is the ringtone type on a
     * device with no phone radio. An index outside the list gives the could-not-get-item message.
     */
    private void setAsRingtoneType(int index, int ringtoneType) {
        // Every refusal below shows a long toast, so the user always learns why the sound was not
        // set.
        if(isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                // An index outside the list leaves item null. That leads to the could-not-get-item
                // toast instead of a call to getItem.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if(item != null) {
                    // Live streams are checked before telephony, so on a device without a phone
                    // radio a live stream still gets the live-stream message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService, which reports back through the SetRingtoneReceiver
                        // actions.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder goes with the item. It is the same folder that
                        // onPrepareDialog puts in front of asset uris.
                        intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * servicePlaying says whether the service is playing. The pause button shows only when that
     * holds and the service also has this screen's list. Exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean servicePlaying) {
        // For example, when the service plays another list, servicePlaying is true but playing is
        // false, so play shows and pause hides.
        boolean playing = servicePlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            // The buttons are looked up only if onCreate did not already find them, and the cached
            // references are reused afterwards.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Show/hide buttons
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 asks for the primary colour of the toolbar theme; without a toolbar theme, the previous
     * activeColor stays. inactiveColor is the theme accent and falls back to activeColor.
     */
    private void applyThemeColor(int themeColor) {
        ImageView iv;
        // For -1 the toolbar theme attribute is resolved to a style and its primary colour taken,
        // so the controls match the toolbar when no swatch colour is known.
        if (themeColor == -1) {
            int toolbarThemeRes = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                themeColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyle(this, toolbarThemeRes));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeRes = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            // getSecondaryColor gets activeColor as its fallback, so a theme without a secondary
            // colour gives both tints the same value.
            inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyle(this, toolbarThemeRes),
                    activeColor);
        }
        // Play, pause, the title, both times and prev/next take the active colour. The shuffle and
        // repeat indicators start with the inactive one, and updateShuffleIcon and
        // updateRepeatIcon switch them by mode later.
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * The scroll offset is read from the dialog only while it shows; otherwise the last stored
     * value is saved. onCreate reads each of these keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a lookup is pending. When onCreate finds it, it counts as a reason to
        // load an expandable list with maximum age 0.
        if(pendingTrackInfoItem != null) {
            outState.putParcelable(CURRENT_TRACK_ITEM_KEY, pendingTrackInfoItem);
        }
        // lastBadHtml is kept, so a restarted screen still skips the stream that failed before.
        outState.putString(BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_KEY, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }
        // All info fields are written whether or not the dialog is showing; they are null until a
        // lookup has filled them.
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // refreshSpinning goes under START_PROGRESS_KEY, so a spin requested before the menu
        // existed is still applied after the restart.
        outState.putBoolean(START_PROGRESS_KEY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(TITLE_KEY, statusText);
    }

    // True when the cache service has a file for this key on disk
    private boolean hasCachedFile(String fileKey) {
        // A null or empty key never counts as cached.
        return cacheService != null && fileKey != null && fileKey.length() > 0
                && new File(cacheService.getFilePath(fileKey)).exists();
    }

    /**
     * doInBackground runs off the main thread. activity must be assigned before execute, because
     * it is dereferenced without a check. The task brings each cache entry of the list in line
     * with the files on disk and the service state, and reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by CacheServiceConnection just before execute. The task reaches the playlist
         * and both services through it.
         */
        Audio598160 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // If the cache service is gone, no entry is checked and false is returned, so
            // onPostExecute redraws nothing.
            if(activity.playlist != null && activity.cacheService != null) {
                // Storage and connectivity are each read once per run, so every entry in the loop
                // is judged against the same answer.
                boolean storageMounted = NetworkCheck.isStorageReady();
                boolean isConnected = NetworkCheck.isOnline();
                if(activity.audioService != null) {
                    boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in, so no row
                    // matches the current track.
                    AudioItem serviceItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Check each of the items in the playlist with its metadata and status
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        // Cache records are keyed by the item's uri, the same key that the
                        // context-menu actions use.
                        String itemKey = item.uri;
                        boolean matchesTrack = item.isSameItem(serviceItem);
                        // Items with no cache record skip the file checks, but the current item
                        // can still take the service's state below.
                        if (activity.cacheService.containsItem(itemKey)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);
                            // A kept entry keeps its flag only when the storage is mounted and the
                            // file exists.
                            if (cacheItem.cached) {
                                // For cached items, make sure the file exists
                                boolean ok = storageMounted && activity.hasCachedFile(cacheItem.fileName);
                                if (!ok) {
                                    activity.cacheService.setItemFlag(itemKey, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                // A downloaded entry becomes kept when the storage is mounted
                                // and its file is present; otherwise it falls back to NONE. Both
                                // outcomes count as a change.
                                if (storageMounted && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(itemKey, true);
                                } else {
                                    activity.cacheService.setItemStatus(itemKey, CacheItem.CacheItemState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheItemState status = cacheItem.state;
                            // Queued downloads are started again only while connected, and never
                            // for live streams or for items that cannot be cached.
                            if(isConnected && status == CacheItem.CacheItemState.QUEUED) {
                                // Resume a queued download
                                if(item.isCacheable() && !item.type.isLiveStream()) {
                                    // download is called only for QUEUED records; records that are
                                    // already downloading are left to continue as they are.
                                    activity.cacheService.download(item.uri);
                                }
                            } else if(status == CacheItem.CacheItemState.PLAYING ||
                                    status == CacheItem.CacheItemState.STREAMING) {
                                // An entry still marked as playing or streaming is set to stopped,
                                // unless it is the service's current item of this list.
                                if(!matches || !matchesTrack) {
                                    activity.cacheService.setItemStatus(itemKey, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's status is taken from the service: streaming, playing
                        // or paused. A stopped service leaves the status as it is.
                        if (matches && matchesTrack) {
                            // isStreaming separates playing from the network from playing a local
                            // file, so the row can show which one is happening.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(itemKey, CacheItem.CacheItemState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(itemKey, CacheItem.CacheItemState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(itemKey, CacheItem.CacheItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. The continue statements skip the
                    // change mark for entries that were left as they were.
                    int count = activity.playlist.size();
                    // Check each of the items in the playlist with its metadata and status
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemKey = item.uri;
                        if (activity.cacheService.containsItem(itemKey)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);
                            if (cacheItem.cached) {
                                // For cached items, make sure the file exists
                                boolean ok = storageMounted && activity.hasCachedFile(cacheItem.fileName);
                                if (!ok) {
                                    // A kept record whose file is gone loses its kept flag, so the
                                    // menu stops offering to play or delete the cached file.
                                    activity.cacheService.setItemFlag(itemKey, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (storageMounted && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(itemKey, true);
                                } else {
                                    activity.cacheService.setItemStatus(itemKey, CacheItem.CacheItemState.NONE);
                                }
                            } else {
                                continue;
                            }
                            // Reached only by entries whose flag or state was just rewritten;
                            // every unchanged entry left the loop through continue.
                            changed = true;
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is returned boxed, so onPostExecute can unbox it.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and the unboxing hold.
            Boolean changed = (Boolean) result;
            // A cancelled task never touches the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Scrolls to the row saved under KEY_LIST_INDEX by saveListPosition. refreshList calls it
     * after each rebuild, so a reloaded list returns to the same row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            // Defaults to the first row when nothing was saved.
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Called from onPause and before a refresh rebuilds the list. Nothing is saved before onCreate
     * has created the layout manager.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) appears when no row is fully visible, and it is saved as the first
            // row.
            if (itemPosition == RecyclerView.NO_POSITION) {
                itemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, itemPosition);
                    if (playlist != null) {
                        // The player state name and current index are saved with the scroll
                        // position. commit writes them synchronously before onPause returns.
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, unlike apply, so the values are on disk before
                    // the screen can be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The intent carries only the file name. The list itself travels through setCurrentPlaylist,
     * so it is set before the service starts.
     */
    private void savePlaylist() {
        // The SAVE action with this file name is answered by a PLAYLIST_SAVED broadcast, which
        // this screen ignores.
        Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.action.SAVE", null,
                this, Audio598160_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio598160_playlist.json");
        Audio598160_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track
    private void setPlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens. A service without a list takes the new
        // one straight away, with no index or state copied.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.init();
                // When the service already holds this screen's current list, the index search is
                // skipped and only the player state is copied across.
                if (!audioPlaylist.isSameAs(playlist)) {
                    // A list that does not match is never handed over; the service keeps the one
                    // it has.
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item at that index is the item
                    // the service is actually on. Otherwise the current item is looked up in the
                    // new list, first as an item and then by its uri.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that found nothing gives -1, which fails isValidIndex, so the new
                    // list keeps whatever index it had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's play state so the new list reports the same state as the
                // list it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition is reset to 0 every time the service receives a playlist from this
            // screen, here and everywhere else setPlaylist is called on it.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True whenever the service holds a list matching this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Collapsing the refresh item's action view ends the spinner that showRefreshAction expanded.
     */
    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared whether or not the menu item exists, so a later menu build does not start the
        // spinner.
        refreshSpinning = false;
    }

    /**
     * If the menu is not built yet, refreshSpinning records the request and onCreateOptionsMenu
     * applies it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // The spin is applied now, so the recorded request is cleared.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * The manager rebuilds the list from the resource arrays. The expander placed first carries
     * the key, the modes and the provider; the intent carries the resource ids. The manager saves
     * the result to the playlist file, so the next start can load it instead.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio598160_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same key is used when onCreate builds a list straight from resources, so both kinds
        // of list share one identity.
        expander.key = "Audio598160/playlist_10";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio598160_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598160_track_files);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598160_track_titles);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598160_track_descriptions);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598160_track_types);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio598160_playlist.json");
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The manager reports back with PLAYLIST_EXPANDED, or with an ERROR broadcast whose status
        // is ERROR_EXPANDING.
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshAction();

    }

    /**
     * App-private named preferences shared by every instance, so the modes outlive this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * A stored name must match a RepeatMode constant, or valueOf throws. OFF is returned when
     * nothing is stored, so null comes back only when there is no preferences object.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName = prefs.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Follows the same rule as loadRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName = prefs.getString(KEY_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * The stored preference wins. The playlist, the service and OFF are reached only when no
     * preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if(mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Mirrors getRepeatMode: the stored preference first, then this list, then the service, and
     * finally SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if(mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Telephony counts as present when no TelephonyManager is returned; only PHONE_TYPE_NONE
     * counts as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Each dialog is built once per id and reused; onPrepareDialog fills it in on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate, since the lookup reports no progress; the dialog just waits until
                // a helper removes it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the metadata load and removes the dialog, so the next
                        // request builds it again and starts a fresh load.
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                // The view is kept so that onPrepareDialog and onSaveInstanceState can reach its
                // fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showingTrackInfo is cleared on OK and on cancel, so a closed
                                // dialog is not brought back after a restart.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Ids not built here go to the superclass, whose Activity implementation returns null
            // for them.
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * A null uri never counts as new, and the uri stored in lastBadHtml is not fetched again.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS. onCreate passes 0 when a dialog is
     * being restored, and one day otherwise.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.action.LOAD", null, this,
                Audio598160_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio598160_playlist.json");
        // The manager receives the age limit with the file name; 0 is the strictest value that
        // onCreate sends.
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by the status listener (Audio598160_StreamInfoListener). The dialog work is posted to
     * uiHandler, so it runs on the main thread whatever thread calls back. The task and the pending
     * item are cleared first, so a new request can start.
     */
    static void showTrackInfoDialog(final Audio598160 screen, final AudioItem item, final TrackMetadata info) {
        resetTrackInfo(screen);
        screen.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed rather than dismissed, so the next lookup builds
                // it again and its cancel listener starts clean.
                screen.removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcastInfo = "";
                String title = item.title;
                // The instance returned by empty() is compared by reference and treated as no
                // info. In that case only the item title shows, without listener counts.
                if(info != null && info != TrackMetadata.empty()) {
                    String newLine = System.getProperty("line.separator");
                    // For example, title "News" with song "Live" gives "News", a blank line, then
                    // "Live".
                    if(info.getSongTitle().length() > 0) title += newLine + newLine + info.getSongTitle();
                    // A non-zero status counts as online. The current and unique listeners, the
                    // peak, the maximum and the bitrate are each put into a string resource on a
                    // line of its own.
                    shoutcastInfo = screen.getString(info.status != 0?
                                    R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine + screen.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newLine + screen.getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newLine + screen.getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newLine + screen.getString(R.string.metadata_bitrate, info.bitrate);
                }
                screen.trackInfoTitle = title;
                screen.trackInfoShoutcast = shoutcastInfo;
                // A stream has no file tags, so artist, album and year are blank.
                screen.trackInfoArtist = "";
                screen.trackInfoAlbum = "";
                screen.trackInfoYear = "";
                screen.trackInfoDescription = item.description;
                updateTrackInfoViews(screen);
                // showingTrackInfo must be true before showDialog, because onPrepareDialog fills
                // dialog 2 only while it is set.
                screen.showingTrackInfo = true;
                screen.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * The lookup is over: its task and pending item are dropped, so a new request can start.
     */
    static void resetTrackInfo(Audio598160 screen) {
        screen.infoTask = null;
        screen.pendingTrackInfoItem = null;
    }

    /**
     * onPrepareDialog fills dialog 2 from the fields; here the new text starts at the top.
     */
    static void updateTrackInfoViews(Audio598160 screen) {
        screen.trackInfoScrollY = 0;
    }

    /**
     * Runs once the fields are set in Audio598160_TrackInfoCallback, so it must leave them: nothing
     * is left to clear.
     */
    static void clearTrackInfoFields(Audio598160 screen) {
    }

    /**
     * Returns "audio_event": the word is lower-cased and the suffix appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only MEDIA_MOUNTED counts; storage that is mounted read-only does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Supplies the name of the sound type for the ringtone error toasts.
     */
    private String getTypeLabel(int type) {
        String label;
        switch(type) {
            case RingtoneManager.TYPE_ALARM: label = getString(R.string.alarm_sound); break;
            case RingtoneManager.TYPE_RINGTONE: label = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: label = getString(R.string.notification_sound); break;
            // Any type other than alarm, ringtone or notification throws IllegalArgumentException.
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Audio598160_activity_title);

        // Initialize music controls
        ViewStub indicatorStub = (ViewStub) findViewById(R.id.music_controls);
        if (indicatorStub != null) {
            indicatorStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            indicatorStub.setInflatedId(View.NO_ID);
            View view = indicatorStub.inflate();
            if(view == null) {
                indicatorStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every control shares this activity's onClick, which tells them apart by view id.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // recyclerView must exist in audio_main, because it is used here without a null check.
        recyclerView.setHasFixedSize(true);

        // saveListPosition and restoreListPosition read the first visible row and scroll through
        // this manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; a value already set is kept.
        if(labelId == -1) {
            labelId = AppLabels.getLabelId(this);
        }

        boolean needToRefresh = false;
        // A restored track info dialog, or a pending metadata item, forces a fresh playlist load
        // with maximum age 0 instead of one up to a day old.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_KEY);
            needToRefresh = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BAD7_HTML_KEY);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(CURRENT_TRACK_ITEM_KEY);
            if(pendingTrackInfoItem != null) needToRefresh = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString(TITLE_KEY);
            // The restored title is drawn at once, before any service is bound.
            if (statusText != null) setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        intent = getIntent();
        if(intent != null) {
            // -1 means no track was requested. PlaybackConnection or refreshList plays the track
            // once both the list and the service are ready.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        startFromFirstTrack = false;

        // While the manager is busy no new load is started, and its broadcasts deliver the list.
        // The expandable flag is recomputed only on a fresh start, because a restore brings it
        // back from the bundle.
        if (!Audio598160_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio598160_track_types, R.array.Audio598160_track_files);
            if(playlistExpandable) {

                // needRefreshAction shows the refresh item for lists built by expansion.
                needRefreshAction = true;
                if (!showingTrackInfo && !needToRefresh) {
                    requestPlaylistLoad(ONE_DAY_MILLISECS);
                } else {
                    requestPlaylistLoad(0);
                }
            }
            else {
                // A list that needs no expansion is built here, straight from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio598160/playlist_10";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio598160_track_files,
                        R.array.Audio598160_track_titles,
                        R.array.Audio598160_track_descriptions,
                        R.array.Audio598160_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();

                // No manager broadcast follows a list built here, so refreshList creates the
                // adapter now.
                refreshList();
            }
        } else {
            // A restore already brought both flags back from the bundle, so they are worked out
            // again only on a fresh start.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio598160_track_types, R.array.Audio598160_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner at once; if the menu is not built yet,
            // showRefreshAction records the request instead.
            if(Audio598160_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // On this screen, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // Runs last, after the music controls are inflated, so the colours reach every control.
        applyThemeColor(-1);

    }

    /**
     * A delayed load fills the same ad layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * statusText is stored even when the view is missing. It is saved across restarts and compared
     * with the placeholder elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view cached here is the one the blinker toggles and stopBlink restores, so neither of
     * them acts before the first call.
     */
    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Looked up and cached the same way as the current-time view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Both this screen's list and the service's list get the mode, and SHUFFLE reorders them. The
     * choice is stored under KEY_SHUFFLE_MODE, and a toast shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // SHUFFLE reorders this list at once and redraws the rows. SEQUENTIAL only changes the
        // mode field and reorders nothing here.
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        // The service's list is changed too, even when it is another screen's list, so the mode
        // applies to whatever is playing.
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {

                // Shuffle the service's playlist unless it holds the same items as ours
                boolean shuffle = true;
                if(this.playlist != null) {
                    shuffle = !audioPlaylist.hasSameOrder(playlist);
                }
                if(shuffle) {
                    audioPlaylist.shuffle();
                }

            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so the choice is stored before the toast appears.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service, to this list and to preferences. The service gets it
     * even when it holds another list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike the shuffle mode, the repeat mode reaches the service through its setter and not
        // by writing a field of its list.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SEQUENTIAL and any other mode restore the plain shuffle drawable with the inactive
            // tint.
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; every other mode restores the plain repeat
     * drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch(mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    // ONE_TRACK and ALL_TRACKS end with the active tint, and OFF and any other
                    // mode with the inactive one, so the tint shows whether repeat is on.
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.getColor(this , R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text and filled below, so one instance serves every
            // message.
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
     * The adapter is created on the first call, and later calls only swap in the current list. The
     * saved scroll position is restored afterwards.
     */
    private void refreshList() {
        // Nothing is built before onCreate has set recyclerView.
        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null) {
            // first instantiation
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio598160));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
            adapter.setPlaylist(playlist);
        }

        // Runs on every rebuild, so a list reloaded by a broadcast scrolls back to the row saved
        // at the last pause.
        restoreListPosition();

        // A pending auto-play starts only if the service is stopped, or paused on another list, and
        // the request is used up either way. With no service bound, it waits for
        // PlaybackConnection.
        if(playlist != null && audioService != null) {
            // For example, if the service is paused on another list and autoPlayTrack is 2, row 2
            // of this list starts. If the service plays this list instead, nothing starts, but the
            // request is still set to -1.
            if(autoPlayTrack >= 0) {
                boolean trackMatches = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !trackMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if(startFromFirstTrack) {
                boolean trackMatches = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !trackMatches)) {
                    playTrack(0);
                }
            } else {
                // When nothing was requested, startFromFirstTrack is left unchanged.
                return;
            }
            // Reached after either request has been handled, so a start from row 0 is tried at
            // most once here.
            startFromFirstTrack = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expanded list is saved on stop, unless the manager is still working on it.
        if(playlistExpandable && !Audio598160_PlaylistManager.isSavingOrExpanding(this)) {
            // isSavingOrExpanding keeps this save from racing a save or expansion that the manager
            // is still running.
            savePlaylist();
        }

        // A running sync is cancelled before cacheService is dropped below; its loop checks
        // isCancelled at each entry.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The binding state is reset so the next onStart binds again.
        if(serviceBound || serviceBinding) {
            // Unbinding also covers a bind that has not connected yet, since serviceBinding is set
            // as soon as bindService is called.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is unregistered and nulled, so the null checks in the next onStart
        // register a fresh one.
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if(cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        // Clearing the reference makes the context menu fall back to cache intents until the next
        // connection.
        cacheService = null;

        // View references are dropped so they are looked up again after a restart, and the title
        // is refreshed then.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A metadata load that is still running is cancelled before the screen goes.
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        // The blinker is stopped so it no longer toggles the time label of this screen.
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item uses the action as its group id and the track position as its item id, and
     * onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position adds nothing at all, so no header or entry is shown for it.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, since the lookup needs it.
                menu.add(ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone choice is offered only on devices with telephony.
            if(ringtoneMenuEnabled && hasTelephony()) {
                menu.add(ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The cache entries follow the item's cache record: a kept file can be played or
            // deleted, a running download cancelled, and anything else cached or downloaded.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a bound cache service, the empty CacheItem stands in for the record.
                CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                if (cacheItem.cached) {
                    menu.add(ID_PLAY_TRACK, position, 0, R.string.audio_context_menu_play_cached_file);
                    menu.add(ID_DELETE, position, 0, R.string.audio_context_menu_delete_cached_file);
                } else if (cacheItem.state == CacheItem.CacheItemState.QUEUED || cacheItem.state == CacheItem.CacheItemState.DOWNLOADING) {
                    menu.add(ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_cache_and_play);
                    menu.add(ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 did not come from this list's menu, so it goes to the superclass.
        int position = menuItem.getItemId();
        // Other menus of this screen reach this method too, and their items are passed on unread.
        if(position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info is handled before the switch. It stores the item and shows the progress
        // dialog, whose onPrepareDialog starts the load.
        if (groupId == ID_TRACK_INFO) {
            if (playlist != null) {
                // The position comes from a menu that is built only for a valid index.
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingTrackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // The sound entries check the settings permission first and then storage. A disabled flag
        // ignores the choice, but the item still counts as handled.
        switch (groupId) {
            case ID_RINGTONE:
                if(ringtoneMenuEnabled) {
                    // Without permission to write settings, the settings screen opens first, and
                    // the storage permission step follows from onActivityResult.
                    if(canWriteSettings()) {
                        setSoundWithStoragePermission(ID_RINGTONE, position);
                    } else {
                        setSoundWithSettingsPermission(ID_RINGTONE, position);
                    }
                }
                break;
            case ID_NOTIFICATION:
                if(notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        setSoundWithStoragePermission(ID_NOTIFICATION, position);
                    } else {
                        setSoundWithSettingsPermission(ID_NOTIFICATION, position);
                    }
                }
                break;
            case ID_ALARM:
                if(alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        setSoundWithStoragePermission(ID_ALARM, position);
                    } else {
                        setSoundWithSettingsPermission(ID_ALARM, position);
                    }
                }
                break;
            case ID_SHARE: {
                if(shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String subject = describeNowPlaying(item);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
                            }
                            // ACTION_SEND with plain text lets the user choose any app that
                            // accepts shared text.
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case ID_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Separate ids from IdGenerator keep the play and load PendingIntents from
                        // replacing each other, since PendingIntents with equal intents and
                        // request codes are shared.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        // Besides the index and player type 0, the play intent carries the list
                        // id, the manager's broadcast prefix, the title when it is non-empty, and
                        // a PendingIntent that loads the saved playlist file.
                        Intent playIntent = new Intent("com.mivorio.dev677517.app697167.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_MANAGER_PREFIX",
                                "com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.");
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev677517.app697167.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio598160_PlaylistManager.createLoadIntent(this,
                                "Audio598160_playlist.json");
                        playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // FLAG_IMMUTABLE keeps whoever fires the PendingIntent from changing the
                        // intent it wraps.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            // A bound cache service queues the download directly with the play
                            // intent. Otherwise the cache service is started with that intent as
                            // an extra.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Uses the same fallback as above: a direct call while the cache service is bound,
            // otherwise a DOWNLOAD intent with AUTOPLAY false.
            case ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        Intent intent;
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it, this choice does nothing.
            case ID_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem toCancel = playlist.getItem(position);
                    if (toCancel != null) {
                        cacheService.cancelDownload(toCancel.uri);
                    }
                }
                break;
            case ID_PLAY:
            case ID_PLAY_TRACK:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case ID_PAUSE:
                // Nothing happens without a service or a list, and nothing happens for a row that
                // is not the current track.
                if (audioService != null && playlist != null) {
                    boolean trackMatches = playlist.matches(audioService.getPlaylist());
                    // Pause and stop act only on the row that is the current track of the list the
                    // service holds.
                    if (trackMatches && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case ID_STOP:
                if (audioService != null && playlist != null) {
                    boolean trackMatches = playlist.matches(audioService.getPlaylist());
                    if (trackMatches && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case ID_PLAY_FROM_START:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean trackMatches = playlist.matches(audioService.getPlaylist());
                    // For the current track the player also seeks to 0. Other rows only have their
                    // stored progress reset, which needs the cache service.
                    if (trackMatches && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // seekTo moves the player itself, while setProgress2 resets the stored
                        // progress that the row displays.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        // Refresh the list so the reset position shows
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion works with or without the bound service, like the download entries.
            case ID_DELETE:
                if (playlist != null) {
                    AudioItem toDelete = playlist.getItem(position);
                    if (toDelete != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", toDelete.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(toDelete.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group ends here, so the superclass sees only the ids it may own.
        return true;
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Without a service, play does nothing; it does not bind one the way playTrack
				// does.
				if (audioService == null) {
					return;
				}
				// Play hands this list to the service every time and starts at the list's current
				// index.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			} else if (id == R.id.pause) {
				if (audioService == null) {
					return;
				}
                // Pause and stop are sent whatever list the service holds, unlike prev and next
                // below.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
            } else if(id == R.id.stop) {
                if(audioService == null) return;
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (id == R.id.prev) {
				// When the service holds this list, prev and next go to the service; otherwise
				// only the selection in this list moves.
				if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					// Only the selection in this list moves and the rows are redrawn; nothing
					// plays until play is pressed.
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					// next is called with the MANUAL add mode, the same call the service side is
					// not given here.
					playlist.next(Playlist.AddMode.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (mode) {
					case OFF:
						// Each step also shows a toast naming the new mode, through setRepeatMode
						// and showToast.
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the entries matching the stored modes are checked.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if(subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int itemId = shuffleMode == ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mode = subMenu.findItem(itemId);
                if(mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if(subMenu != null) {
                // OFF, and any mode not listed, leave the off entry checked.
                int itemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                    default:
                }
                MenuItem mode = subMenu.findItem(itemId);
                if(mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // While shareActionVisible holds, the share item always shows as an action with its icon.
        if (shareActionVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if(shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expanded lists. It is stored so showRefreshAction can
        // reach it, and a spin requested before the menu existed is applied now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinning) {
                showRefreshAction();
            }
        } else {
            // Clearing the reference makes showRefreshAction record the request instead of acting
            // on a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
            {
                // Each section, with its heading and line, is hidden when its text is empty. The
                // title falls back to track_has_no_title.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    // Nothing is filled unless showingTrackInfo is set; showTrackInfoDialog sets
                    // it just before calling showDialog.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    View heading;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; before that the view has no height to scroll.
                                scrollView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // trackInfoScrollY is the offset restored from the
                                                // saved state, or 0 after updateTrackInfoViews for a
                                                // new lookup.
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Showing this dialog starts the lookup for the pending item through the helpers: the
            // status of a live stream (Audio598160_StreamInfoListener), the tags of a file
            // (Audio598160_TrackInfoCallback), only the item's own text for a stream known to give
            // none (Audio598160_ShowTrackInfoRunnable), and the failure toast
            // (Audio598160_TrackInfoErrorRunnable).
            case DIALOG_GETTING_TRACK_INFO: {
                // The item is read once into a final local, which the listeners and runnables
                // capture.
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem == null) {
                    // With no pending item, the failure runnable is posted at once and no lookup
                    // starts.
                    uiHandler.post(new Audio598160_TrackInfoErrorRunnable(this));
                } else if(pendingItem.type.isLiveStream()) {
                    // Live streams are asked for their status unless their uri equals lastBadHtml.
                    if(hasNewHtml(pendingItem.uri)) {
                        // The task goes into infoTask before execute, so cancelling dialog 3 can
                        // stop it.
                        MetadataLoader task = new MetadataLoader(new Audio598160_StreamInfoListener(this, pendingItem));
                        infoTask = task;
                        task.execute(pendingItem.uri);
                    } else {
                        uiHandler.post(new Audio598160_ShowTrackInfoRunnable(this, pendingItem));
                    }
                } else {
                    // Files and assets are read for their tags. Assets are opened as file
                    // descriptors from the package; other items pass their uri unchanged.
                    TrackInfoReader reader = new TrackInfoReader(new Audio598160_TrackInfoCallback(this, pendingItem));
                    infoTask = reader;
                    if(pendingItem.isAsset()) {
                        try {
                            // For example, folder "audio" and uri "intro.mp3" open
                            // "audio/intro.mp3"; a null or empty folder opens the uri as it stands.
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + pendingItem.uri : pendingItem.uri;
                            reader.execute(getAssets().openFd(path));
                        } catch (IOException ex) {
                            // A missing asset, or one stored compressed, cannot be opened.
                            resetTrackInfo(this);
                            uiHandler.post(new Audio598160_TrackInfoErrorRunnable(this));
                        }
                    } else {
                        reader.execute(pendingItem.uri);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before the list is rebuilt.
            case R.id.refresh: {
                // Saving first lets the rebuilt list scroll back to the same row when refreshList
                // restores it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries do nothing without a playlist, and then reach the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Stop counts as handled even without a service, so the superclass never receives it.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String subject = "";
                // The service's current track is preferred, with its uri after the title when it
                // has one. Otherwise the list's current item is described, and an empty result
                // falls back to the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        // For example, now-playing text "Intro" on a remote item with uri
                        // "intro.mp3" gives the listening_to text for "Intro", then a space, then
                        // "intro.mp3".
                        subject = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && currentItem.isRemote()) {
                        if(subject.length() > 0) subject += ' ';
                        subject += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // An index of -1 means there is no current row, so the subject stays empty and
                    // the app label is used.
                    if (playlist.getCurrentIndex() != -1) {
                        subject = describeNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(sendIntent);

                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Stays true until the next onPause, and marks a configuration change in progress.
		retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
	}


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not read; the permission is checked again directly.
        if(requestCode == REQUEST_CODE_PERMISSIONS_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continues with the storage step for the stored sound type and track.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // The storage step may ask for a second permission, whose answer then arrives
                    // in onRequestPermissionsResult.
                    setSoundWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass receives every result, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
