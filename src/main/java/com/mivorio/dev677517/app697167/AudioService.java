/*
 * Owns one MediaPlayer at a time and plays the playlist a bound screen sets. onStartCommand turns
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS into playTrack, pause or stop, and the player's prepared,
 * completion and error callbacks carry playback on. Every state change is written into the shared
 * Playlist, moves the service in or out of the foreground, and goes out as a local broadcast. A
 * PLAY for a list the service does not hold waits in the pending fields until the static
 * onPlaylistLoaded hook posts the loaded list to the main thread. Cached downloads are found
 * through AudioCacheService's map for CACHE_FILE.
 */
package com.mivorio.dev677517.app697167;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands over through the binder. Commands arrive as started intents,
 * so playback outlives the screen; the results go out as local broadcasts. The fields the screens
 * and their background tasks read are volatile.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Called by the PlaylistManagers on their worker thread with a playlist just loaded FRESH,
     * before the LOADED broadcast. A cache and play that waits for this list plays it now.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The volatile field is read once, so an onDestroy clearing it between the check and the
        // use cannot cause a null call.
        final AudioService service = running;
        if (service != null && playlist != null) {
            // Posted to the main looper, so playLoaded and the pending fields, which are not
            // volatile, are only touched on the main thread, as onStartCommand touches them.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoaded(playlist);
                }
            });
        }
    }

    /**
     * Called by the PlaylistManagers on their worker thread with the playlist as it was before
     * expansion: the list with its id is being replaced. Nothing to do here: a service playing
     * that list goes on with the track it has, and the screen hands over the expanded list on
     * EXPANDED.
     */
    public static void onPlaylistExpanded(Playlist source) {
    }

    /** Player state, also kept in Playlist.playerState and saved by name: never rename. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    static final String PREFIX = "com.mivorio.dev677517.app697167.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The cache file every screen makes current in AudioCacheService. */
    static final String CACHE_FILE = "audio_cache.dat";

    private static final String CHANNEL_ID = "audio_player";

    /** The running service, for the static hooks. */
    private static volatile AudioService running;

    /**
     * Where the next prepared track starts, in ms, when auto play is on. Used once. The screens
     * reset it to 0 whenever they take control.
     */
    public int startPosition;

    private boolean autoPlay = true;
    /**
     * The same Playlist object the screens hold. The service writes playerState and the current
     * index into it.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile boolean streaming;
    private volatile String nowPlayingText;
    /**
     * Null after release until the next playTrack.
     */
    private MediaPlayer player;
    /**
     * Guards getPosition, getDuration and seekTo. Cleared before the player is released, so those
     * calls never reach a released player.
     */
    private volatile boolean prepared;
    /** A cache and play waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * The index to play once the pending playlist arrives.
     */
    private int pendingTrackIndex;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from API 26. IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so the static hooks stop posting to a service that is going away.
        running = null;
        release();
        super.onDestroy();
    }

    /** The START bind and a PLAY bind get the same binder. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, ACTION_START and unknown actions match no branch and only return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing only works from Playing. A Preparing track keeps preparing and then starts.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A new track is prepared only when next reports true. MANUAL is passed, where
            // completion passes AUTOMATIC.
            if (playlist != null && playlist.next(Playlist.AddMode.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it, so playback ends with the
        // process.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for another playlist comes from a cache and play whose screen may be gone: the
     * playlist is loaded again and played when onPlaylistLoaded brings it. A paused track resumes.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: the service holds list "a" and a PLAY for "b" with index 3 arrives. "b"/3 is
        // parked, the load intent is sent, and track 3 starts when onPlaylistLoaded brings "b".
        // The sent title is shown meanwhile.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            pendingPlaylistId = id;
            pendingTrackIndex = index;
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                // Without a load intent the request stays parked and waits for any fresh load of
                // that id.
                if (load != null) {
                    load.send();
                }
            } catch (PendingIntent.CanceledException e) {
                // The request is dropped, so a later load of that list does not start playback.
                pendingPlaylistId = null;
            }
        } else if (playlist != null) {
            // A PLAY for the held list, or one without an id, cancels any parked request.
            pendingPlaylistId = null;
            // The Play button sends the playlist's current index, -1 when no track is current.
            if (index < 0) {
                // Example: with current index 2, -1 becomes 2; with no current track, -1 becomes
                // 0.
                index = Math.max(playlist.getCurrentIndex(), 0);
            }
            // Resumes in place only when paused on the same uri. A different track, or any other
            // state, is prepared from the start.
            if (state == PlayerState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                playTrack(index);
            }
        }
    }

    private void playLoaded(Playlist loaded) {
        // Loads of other lists, or when nothing is parked, are ignored.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            playTrack(pendingTrackIndex);
        }
    }

    /**
     * Asset tracks play from the APK, cached tracks from their file, the rest from their URL.
     * The now playing text names the track before Preparing goes out.
     */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // A missing item leaves the current player and state untouched.
        if (item == null) {
            return;
        }
        // Released first, so at most one MediaPlayer exists.
        release();
        // The index is moved before any broadcast, so receivers reading the playlist see the new
        // track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(getAssetPath(playlist.folder, item.uri));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closed once setDataSource has returned; the player no longer needs this
                // descriptor.
                fd.close();
                streaming = false;
            } else {
                // A cached download is preferred, and the URL is used only when no file is on
                // disk.
                String file = getCachedFile(item);
                player.setDataSource(file != null ? file : item.uri);
                streaming = file == null;
            }
            // Preparing goes out before TRACK_CHANGED, so receivers of the track change already
            // see the new state. Playing follows in onPrepared.
            setState(PlayerState.Preparing);
            send(new Intent(BROADCAST_TRACK_CHANGED));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure takes the same route as a player error: stop, then an ERROR
            // broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Example: with startPosition 42000 and autoPlay on, the track starts at 42 s. The field
        // is then cleared, so the next track starts at 0.
        if (autoPlay && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    /** The end of a track follows the repeat and shuffle modes of the playlist. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A local copy, so a playlist swapped in by a screen meanwhile is not mixed with the old
        // one.
        Playlist list = playlist;
        // AUTOMATIC lets the playlist's repeat and shuffle modes pick the next track. When it
        // reports false, playback stops.
        if (list != null && list.next(Playlist.AddMode.AUTOMATIC)) {
            playTrack(list.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Read before stop, for the title in the error message.
        AudioItem item = currentItem;
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.audio_player_error, item != null ? item.title : "")));
        // Returning true marks the error as handled, so the player does not call onCompletion as
        // well.
        return true;
    }

    /** A live stream that ends loses its name. */
    private void stop() {
        release();
        // Other tracks keep their title, so screens still show the last track after it stops.
        if (currentItem != null && currentItem.type.isLiveStream()) {
            setNowPlayingText(null);
        }
        setState(PlayerState.Stopped);
        // A screen still bound keeps the service alive after stopSelf.
        stopSelf();
    }

    private void release() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Keeps the shared playlist's state in line before the broadcast, and the notification up
     * while a track plays.
     */
    private void setState(PlayerState newState) {
        // Order: own field, shared playlist, foreground, then broadcast, so receivers find the
        // playlist already updated.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Playing) {
            // Called on every start to Playing, which also refreshes the notification title.
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (newState != PlayerState.Preparing) {
            stopForeground(true);
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        // Sent even when null, which tells screens to clear the text.
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void send(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT, because every category on an intent must
        // be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** It reopens the owning screen, which reads fromNotification. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false);
        Playlist list = playlist;
        // Without an owner class, the notification has no tap action.
        if (list != null && list.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, list.ownerClassName).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras are
            // replaced on each build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /** Assets sit under the playlist folder when one is set: "audio" and "a.mp3" give "audio/a.mp3". */
    static String getAssetPath(String folder, String file) {
        // A null or empty folder returns the file name unchanged.
        return folder != null && folder.length() > 0 ? folder + "/" + file : file;
    }

    /**
     * The file of a downloaded item in the screens' cache, found by the same rule as
     * AudioCacheService uses; null when it has none.
     */
    static String getCachedFile(AudioItem item) {
        // Only the map registered under CACHE_FILE is used. Before it is loaded, every item plays
        // from its URL.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cache != null && cache.isDownloaded(item.uri)) {
            String file = cache.getFilePath(item.uri);
            // The flag alone is not enough: the file must also exist on disk.
            if (file != null && new File(file).exists()) {
                return file;
            }
        }
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A reloaded copy of the list does not interrupt the current track. */
    public void setPlaylist(Playlist playlist) {
        // Only swaps the reference: no track is started or stopped.
        this.playlist = playlist;
    }

    /** Off: the next prepared track starts at 0 whatever startPosition says. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The current track comes from the network, not from the APK or a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is prepared, so its duration and position mean something. */
    public boolean hasTrack() {
        return prepared;
    }

    /** -1 when no track is loaded. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Before the track is prepared, the seek and its broadcast are both skipped.
        if (prepared) {
            player.seekTo(position);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF when no playlist is held.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** The mode belongs to the playlist the service holds, whichever screen pushes it. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored when no playlist is held.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The screens write the shuffle mode straight into the playlist. */
    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
