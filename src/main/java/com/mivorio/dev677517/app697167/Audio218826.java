/*
 * Runs a playlist screen: it builds or loads a playlist, lists it in a RecyclerView, binds an
 * audio service and a cache service, and keeps the play, pause, seek and time controls in step
 * with the player. Local receivers are registered in onStart and removed in onStop; the audio one
 * acts only while the service holds this screen's playlist. Loading, expanding and saving go
 * through a manager service that hands playlists over by a static reference plus a broadcast.
 * Track info is fetched behind progress dialog 3 and shown in dialog 2, and sound settings wait on
 * permissions through pendingRequestCode and pendingPosition.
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
 * Serves as its own click listener for the control buttons and as the adapter's item click and
 * context listener, so taps and long presses on rows come back to onItemClick and
 * onCreateItemContextMenu in this class.
 */
public class Audio218826 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
   
   /**
    * Inflated when dialog 2 is first created and kept so onPrepareDialog can fill its children and
    * onSaveInstanceState can read the scroll offset. It stays null until that dialog has been
    * built once.
    */
   private View trackInfoView;
   
   /**
    * Vertical offset of the track info text. It is saved only while dialog 2 is showing, restored
    * in onCreate, applied after layout in onPrepareDialog, and set back to 0 whenever fresh info
    * arrives.
    */
   int trackInfoScrollY;
   /**
    * The track fields below are what dialog 2 displays. They are package-private so the track info
    * helpers can write them, and all of them travel through the saved state, so a recreated
    * activity can rebuild the dialog without fetching again. A null or empty value hides its
    * section.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackGenre;
   String trackComment;
   String trackDescription;
   
   private static boolean debugEnabled = true;
    
   /**
    * Shared by every instance; isParentReachable asks it about the "material" key.
    */
   private static MivorioActivity.ThemeChecker parentChecker = new ThemeChecker();
   
   int labelId = -1;
   private int toolbarColor;
   /**
    * primaryColor tints the play, pause, skip and time controls and marks a mode indicator as on,
    * while iconTintColor marks an indicator as off. applyToolbarColors replaces both once the
    * theme or the toolbar swatch is known.
    */
   private int primaryColor = 0xDFFFFFFF;
   private int iconTintColor = 0xDFFFFFFF;
   
   /**
    * A sound request waiting on a permission step: the request code, 1 to 3, and the playlist row.
    * Both are -1 when nothing waits, and every dialog answer, settings result and permission
    * result puts them back to -1.
    */
   private int pendingRequestCode = -1;
   private int pendingPosition = -1;
   /**
    * Reread from PodcastPreferences at every onStart.
    */
   private PlaybackMode playbackMode = PlaybackMode.STREAM;
      
   /**
    * Created on the first showToast call and reused afterwards, so one toast object carries every
    * message.
    */
   private Toast toast = null;

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
   
   /**
    * Builds the share text from the item's fields. Title "Song", album "Live", artist "Band"
    * and year "1999" give "Song (Live, Band, 1999)". Without the album the result is "Song
    * (Band, 1999)", and with only a year it is "Song (1999)". Streams get a space and the uri
    * appended. An empty title falls back to the uri alone, and a null item gives the template with
    * an empty value.
    */
   private String describeItem(AudioItem item) {
      // Stays empty only for a null item or for an item with neither title nor uri; even then it
      // goes through the template at the end.
      String fullTitle = "";
      
      if (item != null) {
         String mainTitle = item.title;
         
         if (mainTitle != null && mainTitle.length() > 0) {
            boolean hasAlbum = true;
            boolean hasArtist = true;
            boolean hasYear = true;
            
            String title = mainTitle;
            String album = item.album;
            if (album == null || album.length() == 0) hasAlbum = false;
            String artist = item.artist;
            if (artist == null || artist.length() == 0) hasArtist = false;
            String year = item.year;
            if (year == null || year.length() == 0) hasYear = false;
            
            // The parentheses appear only when something goes in them. With album "Live" and year
            // "1999" but no artist, "Song" becomes "Song (Live, 1999)"; with only artist "Band" it
            // becomes "Song (Band)".
            if (hasAlbum || hasArtist || hasYear) {
               title += " (";
               if (hasAlbum) {
                  title += album;
                  if (hasArtist) title += ", " + artist;
                  if (hasYear) title += ", " + year;
               }
               else if (hasArtist) {
                  title += artist;
                  if (hasYear) title += ", " + year;
               }
               else if (hasYear) title += year;
               title += ")";
            }
         
            if (item.isRemote()) {
               if (title.length() > 0) title += " ";
               title += item.uri;
            }
            
            fullTitle = title;
         }
         else {
            // no title, use the file
            mainTitle = item.uri;
            // A null or empty uri leaves fullTitle empty as well.
            if (mainTitle != null && mainTitle.length() > 0) fullTitle = item.uri;
         }
      }
      // Every path, the empty ones included, ends in the listening_to template, so callers receive
      // that string's formatted text.
      return getString(R.string.listening_to, fullTitle);
   }
   
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. Binding is
     * asynchronous and the binder's reference may be empty, so nearly every use below checks it
     * for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBinding is raised when bindService is called; together they keep onStart and
     * playTrack from binding twice and tell onStop whether unbindService is due.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Raised on connection and cleared on disconnection or in onStop.
     */
    private boolean cacheBound;
    /**
     * Obtained in onCreate. All four receivers register and unregister through it, so they hear
     * only broadcasts sent within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The sync task started each time the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private MetadataCacheSyncTask cacheTask;
    /**
     * Feature switches for the row menu. Each decides whether its entry is added in
     * onCreateItemContextMenu and whether its group is acted on in onContextItemSelected;
     * shareMenuEnabled keeps or removes the share item of the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
   
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs on the main thread once the bind succeeds. The binder is cast to ServiceBinder, so
        // a service returning another binder type would throw ClassCastException here.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // bound to the audio service, get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            
            // The reference may yield null. Every later use of audioService below is guarded, and
            // updateControls handles a null service.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            
            // Runs before the playlist hand-over below, so the controls first reflect the service
            // as found; with a null service they are zeroed and show the no-track text.
            updateControls();
            
            // A service already paused on this playlist starts the blinking time here, because the
            // receiver starts it only when a Paused broadcast arrives, and none may come while the
            // player stays paused.
            if (audioService != null) {
               if (isPlayingCurrentPlaylist()) {
                  AudioService.PlayerState state = audioService.getState();
                  if (state == AudioService.PlayerState.Paused) {
                     startBlink();
                  }
               }
            }
            
            // Three cases. If the service has no playlist or an empty one, it takes ours. If it
            // holds the same playlist, we adopt its instance so both share one current index and
            // state. If it plays another playlist, that playlist keeps running.
            if (playlist != null && audioService != null) {
               Playlist appPlaylist = audioService.getPlaylist();
               // An empty service playlist counts the same as none, so a service left with an
               // empty list takes this screen's playlist over.
               if (appPlaylist == null || appPlaylist.size() == 0) {
                  audioService.setPlaylist(Audio218826.this.playlist);
                  // startPosition 0 and autoplay off are set on every hand-over, before any
                  // playTrack call further down.
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
               }
               else {
                  // After this branch the screen and the service share one playlist object, so an
                  // index change made by either side is seen by the other.
                  if (playlist.matches(appPlaylist)) {
                     // same playlist, use the service's instance
                     playlist = appPlaylist;
                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);
                     // The adapter is moved to the same instance, so the rows read the very
                     // playlist the service plays.
                     PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(appPlaylist);
                     }
                  }
               }
               
               // An explicit track from the launching intent wins over autoPlayPending, which
               // starts at track 0. Both are consumed here, so each fires once.
               if (autoPlayTrack >= 0) {
                  // playTrack pushes the playlist to the service again and sends the play action
                  // with this index.
                  playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  autoPlayPending = false;
               }
               else if (autoPlayPending) {
                  playTrack(0);
                  autoPlayPending = false;
               }
            }
            
            // Make sure the UI is in sync with the audio service
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            // Runs after the playlist may have been swapped for the service's instance, so the
            // indicators reflect the instance actually in use.
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy, so null
        // checks elsewhere still pass for the old instance.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * Set on connection and cleared in onStop. While it is null, downloads and deletions go out as
     * intents to AudioCacheService instead of direct calls, and cancelling a download does
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private CacheBinding cacheConnectionRef;
    
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // bound to the cache service, get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            
            // The shared cache file name is set before this screen's own cache file is loaded and
            // merged.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio218826_cache.dat");
            
            // Brings the cache entries in line with the files and the player.
            cacheTask = new MetadataCacheSyncTask();
            // A new task is made for each connection because an AsyncTask instance can be executed
            // only once.
            cacheTask.activity = Audio218826.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the binding flag and reference; audioCacheService itself is cleared only in
            // onStop.
            cacheBound = false;
            cacheConnectionRef = null;
        }
    };
    
    /**
     * 0xffffffff (opaque white) is the "no color" marker. The color then comes from the toolbar
     * theme; without one, primaryColor keeps its previous value, initially 0xDFFFFFFF.
     * iconTintColor equals primaryColor unless a toolbar theme supplies its secondary color.
     */
    private void applyToolbarColors(int primary) {
       if (primary == 0xffffffff) {
          // no color given, take it from the toolbar theme
          int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
          // A zero id means the theme has no toolbar_theme attribute, and the previous
          // primaryColor stays.
          if (toolbarTheme != 0) {
             primary = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyle(this, toolbarTheme));
             primaryColor = primary;
          }
       }
       else {
          primaryColor = primary;
       }
       iconTintColor = primaryColor;
       
       // Looked up again so iconTintColor follows the theme's secondary color even when an
       // explicit primary was passed in; primaryColor goes along as the second argument.
       int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
       if (toolbarTheme != 0) {
          iconTintColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyle(this, toolbarTheme), primaryColor);
       }
      
       // tint the player controls

       ImageView play = (ImageView)findViewById(R.id.play);
       // Each control is looked up and null-checked, so controls missing from the inflated layout
       // are skipped, and the method can run again when the swatch delivers new colors.
       if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
 
       ImageView pause = (ImageView)findViewById(R.id.pause);
       if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

       TextView title = (TextView)findViewById(R.id.track_title);
       if (title != null) title.setTextColor(primaryColor);
       
       TextView timeCurrent = (TextView)findViewById(R.id.time_current);
       if (timeCurrent != null) timeCurrent.setTextColor(primaryColor);
       
       ImageView prev = (ImageView)findViewById(R.id.prev);
       if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

       ImageView next = (ImageView)findViewById(R.id.next);
       if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
       
       ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
       // The mode indicators start in iconTintColor. updateShuffleIndicator and
       // updateRepeatIndicator switch them to primaryColor when a mode is on, so the two colors
       // mark off and on.
       if (shuffle != null) shuffle.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);

       ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);

       TextView timeTotal = (TextView)findViewById(R.id.time_total);
       if (timeTotal != null) timeTotal.setTextColor(primaryColor);
    }
    
   /**
    * Built during construction on the main thread, so it is bound to the main looper and
    * everything posted to it runs on the UI thread after the current call has returned.
    */
   private final Handler mainHandler = new Handler();
   
   /**
    * bestColor is passed on unchanged. If it is the white marker too, applyToolbarColors falls
    * back to the theme's colors.
    */
   @Override
    protected void onToolbarSwatchReady(int nativeColor, int bestColor) {
       // The same white marker means no native color. In that case the controls bar keeps its
       // background and toolbarColor its previous value.
       if (nativeColor != 0xffffffff) toolbarColor = nativeColor;
       
       if (nativeColor != 0xffffffff) {
          LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
          if (layout != null) layout.setBackgroundColor(toolbarColor);
       }
       
       applyToolbarColors(bestColor);
    }
   
   // blinks the current time while paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         // A time view not yet looked up skips the tick without flipping blinkVisible.
         if (currentTimeView != null) {
            if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
            else currentTimeView.setVisibility(View.INVISIBLE);
            // Toggled after being applied, so the time alternates between shown and hidden on each
            // tick.
            blinkVisible = !blinkVisible;
         }
      }
   });
   /**
    * Starts false, so the first tick hides the time. resetBlink forces the view visible but leaves
    * this flag as it is, so a later blink may begin with either phase.
    */
   private boolean blinkVisible = false;
   
   /**
    * The counterpart is resetBlink; both do nothing when the blinker is null.
    */
   private void startBlink() {
      if (blinker != null) blinker.start();
   }
   
   /**
    * Stopping alone could leave the time hidden mid-blink, so visibility is forced back on. Does
    * nothing while the time view has not been looked up yet.
    */
   private void resetBlink() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }
   
   /**
    * The seek bar is looked up on every call because onStop clears the cached reference.
    */
   private void updateControls() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      
      if (seekBar != null) {
         // With no service, or with the service on another playlist, the controls are reset to
         // zero and "no track". The method then returns before the seek listener is attached.
         if (audioService == null || !isPlayingCurrentPlaylist()) {
            // make sure the UI is cleared
            seekBar.setEnabled(false);
            if (audioService == null) {
               seekBar.setProgress(0);
               updatePlayPauseButtons(false);
            }
            else {
               updatePlayPauseButtons(false);
               seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            // recyclerView is used here without a check, so this method must not run before
            // onCreate has set it up.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
         }
         
         seekBar.setEnabled(true);
         
         // Without a loaded track only the bar is zeroed, in the else branch below; the title and
         // the time texts keep what they showed.
         boolean initialized = audioService.hasTrack();
         // With a loaded track the bar takes the duration as its maximum. The service's text
         // replaces the label only when no title view is cached, no text was set yet, or the
         // placeholder is showing, so an error text shown from a broadcast is otherwise kept.
         if (initialized) {
            // set max progress
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            
            // set title
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitle(audioService.getNowPlayingText());
   
            // set initial position
            int position = audioService.getPosition();
            String s = "0:00";
            // A position of -1 shows as 0 on the bar and "0:00" as text.
            if (position != -1) {
               seekBar.setProgress(position);
               s = TimeFormat.format(position);
            }
            else {
               seekBar.setProgress(0);
            }
            
            // set current time and total time
            setCurrentTimeText(s);
            s = "0:00";
            int total = audioService.getDuration();
            // A total of -1 likewise shows as "0:00".
            if (total != -1) s = TimeFormat.format(total);
            setTotalTimeText(s);
            
            // start status timer if playing
            if (audioService.isPlaying()) {
               // The first tick comes after 1000 ms. progressRunnable reposts itself while the
               // service keeps playing.
               seekBar.postDelayed(progressRunnable, 1000);
            }
            
         }
         else {
            // be sure we show a 0 position
            seekBar.setProgress(0);
         }
         
         // wire a progress bar with the seek bar
          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
                @Override
                public void onProgressChanged(SeekBar seekBar, int curPosition, boolean fromUser) {
                  // Only user touches count. setProgress calls from the timer and from broadcasts
                  // arrive here with fromUser false and are ignored.
                  if (fromUser && audioService != null) {
                     // A seek is sent only when this playlist is loaded in the service. Otherwise
                     // only the time label moves.
                     if (Audio218826.this.isPlayingCurrentPlaylist()) {
                        audioService.seekTo(curPosition);
                     }

                     // always update text
                     setCurrentTimeText(TimeFormat.format(curPosition));
                  }
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                }
            });
          
          // update playback buttons
          updatePlayPauseButtons(audioService.isPlaying());
      }
   }
   
   /**
    * Pause shows only while the service plays this screen's playlist; in every other case play
    * shows. Exactly one of the two is visible.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean thisPlayList = playing;
      // With playing false the playlist check is skipped, so a stopped or paused player shows
      // play.
      if (playing) thisPlayList = this.isPlayingCurrentPlaylist();
      
      // play button
      if (playButton == null) playButton = (ImageButton)this.findViewById(R.id.play);
      if (playButton != null) {
         if (thisPlayList) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      
      // pause button
      if (pauseButton == null) pauseButton = (ImageButton)this.findViewById(R.id.pause);
      if (pauseButton != null) {
         if (thisPlayList) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }
   
   /**
    * Holds the text last passed to setTrackTitle, even while the view is missing. It is saved with
    * the state and compared with the no_track string to tell the placeholder from a real title.
    */
   private String statusText;
   /**
    * Cached views found lazily by their setters. titleView is dropped in onStop and in playTrack
    * so the next lookup gets the view of the current layout.
    */
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   
    /**
     * Receives broadcasts from the audio service
     */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Get extra data included in the Intent
         String action = intent.getAction();

         // Every broadcast, errors included, is dropped unless this screen's playlist is the one
         // loaded in the service. Playback of another playlist therefore never changes these
         // controls.
         if (!isPlayingCurrentPlaylist()) return;

         if ("com.mivorio.dev677517.app697167.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.STATE");
            intent.getIntExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);

            // valueOf throws NullPointerException when the extra is absent, and
            // IllegalArgumentException for a name that is not a PlayerState constant.
            AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

            // Each state sets the button pair and the blink. Playing hands over to updateControls,
            // which also queues the one-second progress timer.
            switch (state) {
               case Stopped:
                  // onStop drops the seek bar, so it is looked up again before zeroing.
                  if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  resetBlink();
                  // The title is blanked on stop, but the no-track placeholder is kept if it is
                  // already showing.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                  break;
               // Preparing already shows pause and zeroes the position, so a new track starts from
               // "0:00" on screen before the service reports Playing.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  resetBlink();
                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;
               case Playing:
                  updateControls();
                  updatePlayPauseButtons(true);
                  resetBlink();
                  break;
               // Only the buttons and the blink change. The progress timer ends on its next tick
               // because the service no longer reports playing.
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlink();
                  break;
               default:
                  break;
            }
            
            // Every state change rebinds all rows of the list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else if ("com.mivorio.dev677517.app697167.broadcast.POSITION_CHANGED".equals(action)) {
            // Position broadcasts are ignored until updateControls or the Stopped branch has found
            // the seek bar again.
            if (seekBar != null) {
               // A missing extra reads as 0 and moves the bar to the start.
               int pos = intent.getIntExtra("com.mivorio.dev677517.app697167.extra.SEEK_POSITION", 0);

               seekBar.setProgress(pos);
               setCurrentTimeText(TimeFormat.format(pos));
            }
         }
         else if ("com.mivorio.dev677517.app697167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String s = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.NOW_PLAYING_TEXT");
            // An empty or missing text shows the placeholder.
            if (s == null || s.length() == 0) s = getString(R.string.no_track);
            else {
               if (audioService != null) {
                  if (audioService.getState() == AudioService.PlayerState.Stopped) {
                     // While stopped, a new non-empty text blanks a label holding a real title. A
                     // label that still shows the placeholder, or was never set, takes the new
                     // text.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) s = "";
                  }
               }
            }
            setTrackTitle(s);
         }
         else if ("com.mivorio.dev677517.app697167.broadcast.TRACK_CHANGED".equals(action)) {
            // nothing to do
         }
         else if ("com.mivorio.dev677517.app697167.broadcast.ERROR".equals(action)) {
            String s = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.ERROR_MESSAGE");
            // A broadcast without a message leaves the label as it is.
            if (s != null) {
               setTrackTitle(s);
            }
         }
      }
   }
   
   /**
    * Registered in onStart for the DOWNLOADED, DELETED, STATUS_CHANGE and ERROR cache actions, all
    * handled alike. Unlike the audio receiver it does not check which playlist the service holds.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // A download finished, a file was deleted or a state changed: the rows are redrawn.
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) adapter.notifyDataSetChanged();
      }
   }
   
   /**
    * Registered for the ring tone service's success and error actions; neither changes anything on
    * this screen.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // nothing
         }
         else if("com.mivorio.dev677517.app697167.SetRingtoneService.ERROR".equals(action)) {
            // nothing
         }
      }
   }
   
   /**
    * True when the track resources describe a playlist the manager can expand. It is decided in
    * onCreate and saved with the state, and it gates the save in onStop and the status check in
    * onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Asks for track 0 once a playlist and the service both exist; onServiceConnected and
    * refreshAdapter consume it.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   /**
    * The options menu's refresh item, or null when the menu is not built or has no refresh entry.
    * Expanding its action view shows progress.
    */
   private MenuItem refreshMenuItem;
   /**
    * Kept across recreation through the saved state, so a spinner request made before the menu
    * existed is not lost.
    */
   private boolean startProgressPending;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from the expandability
    * check and saved with the state.
    */
   private boolean needRefreshAction;
   
   /**
    * Reacts to the playlist manager. The manager hands the playlist over through the static
    * getCurrentPlaylist, so a broadcast carries only the event and, for errors, a status name.
    * PLAYLIST_NOT_LOADED turns into an expansion from the resource arrays, which also starts the
    * refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if("com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the field is replaced, so the service is compared with the previous
            // playlist. It is true when the service has no playlist or holds the old one.
            // Evaluated after the assignment, it would test the freshly loaded list instead.
            boolean stopInService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

            // Read before the swap so the loaded playlist takes the modes in force now, not the
            // ones it was saved with.
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            
            // A null result leaves the playlist, the service and the controls untouched.
            Playlist loadedPlaylist = Audio218826_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               
               // Aligns the current index with the track the service is playing, then pushes the
               // playlist to a bound service.
               syncServicePlaylist(playlist);
               
               // Shows the new playlist, restores the saved scroll position and may start a
               // pending autoplay.
               refreshAdapter();

               // update mode indicators
               updateShuffleIndicator(getEffectiveShuffleMode());
               updateRepeatIndicator(getEffectiveRepeatMode());
               
               // Only this branch saves the playlist back; the expanded branch relies on the
               // manager's SAVE_AFTER_EXPANDING instead.
               savePlaylistFile();

               // syncServicePlaylist has already pushed the playlist when a service is bound, so
               // this repeats the push and resets startPosition.
               if (stopInService) {
                  // push the new playlist to the audio service
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               
               // Runs after the push, so isPlayingCurrentPlaylist compares against the new
               // playlist.
               updateControls();
               
               if (audioService != null) {
                  if (isPlayingCurrentPlaylist()) {
                     AudioService.PlayerState state = audioService.getState();
                     if (state == AudioService.PlayerState.Paused) {
                        startBlink();
                     }
                  }
               }
            }
         }
         else if("com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // expand playlist
            expandPlaylist();
         }
         else if ("com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same as for PLAYLIST_LOADED: taken before the field is replaced, so the comparison
            // is against the old playlist.
            boolean stopInService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            // The expanded playlist is read from the same static slot of the manager.
            Playlist loadedPlaylist = Audio218826_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshAdapter();

               // update mode indicators
               updateShuffleIndicator(getEffectiveShuffleMode());
               updateRepeatIndicator(getEffectiveRepeatMode());

               if (stopInService) {
                  // push the new playlist to the audio service
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // The spinner is hidden even when the manager returned no playlist.
            hideRefreshAction();
         }
         else if ("com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if("com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.broadcast.ERROR".equals(action)) {
            // stop the refresh progress if expanding failed
            String s = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS");
            if (s != null) {
               // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
               // constant.
               PlaylistStatus status = PlaylistStatus.valueOf(s);
               if (status == PlaylistStatus.ERROR_EXPANDING) {
                  hideRefreshAction();
               }
            }
         }
      }
   }
   
   /**
    * Makes the loaded playlist point at the track the service is playing, copies the player state
    * onto it and installs it in the service. Nothing happens without a bound service or with a
    * null playlist, and the early return below leaves a service playing another list alone.
    */
   private void syncServicePlaylist(Playlist loadedPlaylist) {
      if (audioService != null && loadedPlaylist != null) {
         // make sure player's track index is where player is playing
         Playlist appPlaylist = audioService.getPlaylist();
         // A service with no playlist skips the index work and simply receives the loaded one at
         // the end.
         if (appPlaylist != null) {
            Playlist.init();

            // Both callers assign the field before calling, so playlist and loadedPlaylist are the
            // same object here. When the service's playlist does not match it, the index the
            // service plays is carried over before anything is pushed.
            if (!appPlaylist.isSameAs(playlist)) {
               // The service holds a different playlist, so it is left untouched and nothing is
               // pushed to it.
               if (!appPlaylist.matches(loadedPlaylist)) return;
               
               int i = appPlaylist.getCurrentIndex();
               
               // An index of -1, or one pointing at an item other than the one being played, is
               // looked up again. The lookup goes first by item and then by uri. With nothing
               // playing, it stays -1.
               if (i == -1 || !AudioItem.areSame(appPlaylist.getItem(i), audioService.getCurrentItem())) {
                  // get playing audio item
                  AudioItem playingItem = audioService.getCurrentItem();
                  if (playingItem != null) {
                     i = loadedPlaylist.indexOf(playingItem);
                     
                     // if we can't find the exact item in the playlist, try to find the file
                     if (i == -1) i = loadedPlaylist.indexOfUri(playingItem.uri);
                  }
                  else {
                     i = -1;
                  }
               }
               
               // Only a valid index is applied. A track missing from the reloaded list leaves the
               // loaded playlist's own index in place.
               if (loadedPlaylist.isValidIndex(i)) loadedPlaylist.setCurrentIndex(i);
            }
            
            // Copied so saveListPosition stores the service's state together with this playlist.
            loadedPlaylist.playerState = audioService.getState();
         }
         
         // push the new playlist to the audio service
         audioService.setPlaylist(loadedPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Tells the sound actions whether the settings permission screen must come first.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      
      // Before API 23, WRITE_SETTINGS needs no runtime grant, so it counts as granted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }
      
      return result;
   }

   /**
    * Only PHONE_TYPE_NONE counts as no telephony. When the TelephonyManager is unavailable, the
    * device is treated as having telephony. Devices without telephony get no ringtone menu entry,
    * and setRingtone refuses the ringtone type.
    */
   private boolean hasTelephony() {
      boolean result = true;
      
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) result = false;
      return result;
   }

   /**
    * Both buttons go to one listener, which tells them apart by its which argument. Dismissing
    * with back or an outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
   }
   
   /**
    * setRingtone later reads pendingPosition as posn.
    */
   private void requestWriteSettings(final int requestCode, final int position) {
      // Stored before the dialog because the answer arrives later, in onActivityResult, after the
      // settings screen closes.
      this.pendingRequestCode = requestCode;
      this.pendingPosition = position;

      String s = getString(R.string.write_settings_permission_request);

      showConfirmDialog(s, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package uri opens the settings page for this app.
                  intent.setData(Uri.parse("package:com.mivorio.dev677517.app697167"));
                  // The settings screen reports back through onActivityResult with code 50. This
                  // is kept apart from ringtone codes 1 to 3, so the settings result and the
                  // permission result never share a code.
                  startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                  break;
               
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingPosition = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingPosition = -1;
         }
      });
   }
   
   /**
    * Stores the request, then either asks for storage permission, after a rationale dialog when
    * the system advises one, or sets the sound at once and clears the request. When the system
    * dialog is shown, onRequestPermissionsResult finishes the job with pendingPosition.
    */
   private void requestSetRingtone(int requestCode, final int position) {
      this.pendingRequestCode = requestCode;
      this.pendingPosition = position;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String s = getString(R.string.file_save_permission_request);
            
            showConfirmDialog(s, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // pendingRequestCode is read when the button is pressed, so it passes on
                        // the code stored above.
                        ActivityCompat.requestPermissions(Audio218826.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                        break;
                     
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  pendingRequestCode = -1;
                  pendingPosition = -1;
               }
            });
         }
         else {
            // The system dialog is shown at once; its answer comes back under the same request
            // code.
            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
         }
      }
      else {
         // The request codes match context menu groups 1, 2 and 3 and select ringtone,
         // notification and alarm. Any other code does nothing but still clears the pending
         // request below.
         switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE:
               setRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
               setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case SET_ALARM_PERMISSION_REQUEST_CODE:
               setRingtone(position, RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingRequestCode = -1;
         pendingPosition = -1;
      }
   }
   
   /**
    * Checks run in this order: external storage mounted, a playlist present, a valid position, not
    * a live stream, and for ringtones a phone radio. Each failure shows its own toast. Only when
    * all pass is SetRingtoneService started, with the item, the playlist folder and the type.
    */
   private void setRingtone(int posn, int ringtoneType) {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            // get the selected item
            AudioItem selectedItem = null;
            // An out-of-range position leaves selectedItem null and ends in the could-not-get-item
            // toast.
            if (playlist.isValidIndex(posn)) selectedItem = playlist.getItem(posn);
            if (selectedItem != null) {
               // A live stream is refused before the telephony check, and its toast names the
               // requested sound type.
               if (selectedItem.type.isLiveStream()) {
                  // live stream
                  String s = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                  Toast.makeText(this, s, Toast.LENGTH_LONG).show();
               }
               else {
                  // Only the ringtone type needs a phone radio; notification and alarm sounds pass
                  // without one.
                  if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else {
                     // The work runs in SetRingtoneService. The item itself goes in the intent,
                     // along with the playlist folder and the sound type.
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.AUDIO_ITEM", selectedItem);
                     intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                     startService(intent);
                  }
               }
            }
            else {
               String s = getString(R.string.error_could_not_get_selected_item);
               Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            }
         }
         else {
            String s = getString(R.string.error_no_playlist);
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
         }
      }
      else {
         String s = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
         Toast.makeText(this, s, Toast.LENGTH_LONG).show();
      }
   }
   
   /**
    * Only the three RingtoneManager types are accepted. Any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int id;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(id);
   }

    /**
     * Checks if external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218826_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Kept so saveListPosition and restoreListPosition can read and move the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist on screen. It may be replaced by the manager's result or by the service's own
     * instance when the two match, so code should read this field rather than keep an older
     * reference.
     */
    private Playlist playlist;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // get the broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio218826_activity_title);

        // The controls live inside the stub, so every control lookup below must run after
        // inflation. NO_ID keeps the inflated root's own id.
        ViewStub audio_controls = (ViewStub)findViewById(R.id.music_controls);
        if (audio_controls != null) {
           audio_controls.setLayoutResource(R.layout.music_controls);
           audio_controls.setInflatedId(View.NO_ID);
           View inflated = audio_controls.inflate();
           // A null from inflate hides the stub; the lookups below then find nothing and skip
           // their listeners.
           if (inflated == null) audio_controls.setVisibility(View.GONE);
        }
        // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons are
        // only wired to onClick.
        if (playButton == null) playButton = (ImageButton)this.findViewById(R.id.play);
        if (playButton != null) {
           playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null) { 
           pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) { 
           prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) { 
           nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) { 
           shuffle.setOnClickListener(this);
        }
        
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) { 
           repeat.setOnClickListener(this);
        }
        
        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // labelId holds the id from AppLabels.getLabelId, later passed to
        // AppLabels.getLabel for share text. -1 means not yet set.
        if (labelId == -1) labelId = AppLabels.getLabelId(this);
  
        boolean trackInfoPending = false;
        // A fresh start skips this block and leaves every field at its default.
        if (icicle != null) {
           // True when dialog 2 was open at save time; it also counts as pending when the age
           // limit is chosen below.
           trackInfoReady = icicle.getBoolean("ShowingTrackInfo");
           trackInfoPending = trackInfoReady;
           
           // The stream uri recorded by a failed status fetch, kept so isNewHtml still skips it
           // after recreation.
           metadataError = icicle.getString("LastBad7Html");
           // A pending item means the progress dialog was up. onPrepareDialog for dialog 3 uses it
           // to start the fetch again.
           pendingTrackItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
           if (pendingTrackItem != null) trackInfoPending = true;
           
           trackTitle = icicle.getString("TrackInfoTitle");
           trackAlbum = icicle.getString("TrackInfoAlbum");
           trackArtist = icicle.getString("TrackInfoArtist");
           trackGenre = icicle.getString("TrackInfoGenre");
           trackComment = icicle.getString("TrackInfoShoutcast");
           trackDescription = icicle.getString("TrackInfoDescription");
           trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

           statusText = icicle.getString("StatusText");
           // The saved title shows at once, before any service connects.
           if (statusText != null) setTrackTitle(statusText);
           
           startProgressPending = icicle.getBoolean("StartProgressWhenActionReady");
           needRefreshAction = icicle.getBoolean("NeedRefreshAction");
           playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
           // -1 means no track was requested.
           autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
           intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every creation, so an autoplay of track 0 does not survive recreation.
        autoPlayPending = false;
        
        // While the manager is loading or expanding, no new job is started here; its broadcast
        // will deliver the playlist.
        if (!Audio218826_PlaylistManager.isLoading(this)) {
           // Decides from the type and file arrays whether the manager has to build the playlist.
           playlistExpandable = Playlist.isExpandable(this, R.array.Audio218826_track_types, R.array.Audio218826_track_files);
           // An expandable playlist is loaded through the manager, which answers later with a
           // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to the playlist receiver.
           if (playlistExpandable) {
              needRefreshAction = true;
              
              boolean orientationChanged = trackInfoReady || trackInfoPending;
              // The age limit handed to the manager is 0 when the saved state shows the track info
              // dialog open or its fetch pending. Otherwise it is 1000 * 60 * 60 * 24 = 86,400,000
              // ms, which is 24 hours.
              loadPlaylist(orientationChanged ? 0 : 1000 * 60 * 60 * 24);
              
           }
           else {
              // A playlist that cannot be expanded is built directly from the resource arrays,
              // with no round trip through the manager.
              Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
              expander.key = "Audio218826/playlist_5";
              Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio218826_track_files, R.array.Audio218826_track_titles, R.array.Audio218826_track_descriptions, R.array.Audio218826_track_types);
              resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
              resourceExpander.shuffleMode = getEffectiveShuffleMode();
              resourceExpander.repeatMode = getEffectiveRepeatMode();
              resourceExpander.ownerClassName = getClass().getName();
              // The built playlist shows at once; onServiceConnected gives it to a service that
              // holds none.
              playlist = resourceExpander.build();
              refreshAdapter();
           }
        }
        else {
           // first start: check whether the playlist can be expanded
           if (icicle == null) playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio218826_track_types, R.array.Audio218826_track_files);
           // Shows the refresh spinner while an expansion is already running.
           if (Audio218826_PlaylistManager.isExpanding(this)) {
              showRefreshAction();
           }
        }
        
        // set up the volume hardware controls for music only
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
            
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // Starts with the theme colors; onToolbarSwatchReady may apply others later.
        applyToolbarColors(0xffffffff);
    }
    
    private int displayRotation = -1;
    
    /**
     * Loads the ad into the same container when the base class reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
       super.onDelayedAdLoad();
       AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onPause() {
       super.onPause();
       // The scroll position is saved so a later refreshAdapter can restore it.
       saveListPosition();
       retainingInstance = false;
    }
    
    /**
     * Raised only after the track fields are written, and saved with the state, so onPrepareDialog
     * fills dialog 2 only when there is something to show.
     */
    boolean trackInfoReady;
    /**
     * Written from the stream listener's error callback and read by isNewHtml; volatile makes a
     * write from another thread visible to the UI thread.
     */
    volatile String metadataError;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and cleared when the
     * fetch ends, fails or is cancelled; while set, it is saved so the fetch restarts after
     * recreation.
     */
    AudioItem pendingTrackItem;
    
    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
       // Dialog 2 shows track info; dialog 3 is the progress dialog shown while that info is
       // fetched. Both ways of closing dialog 2 clear trackInfoReady, which decides whether it
       // is restored after recreation.
       Dialog dialog;
       switch (id) {
          case 2:
             // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
             // children later.
             trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
             dialog = new AlertDialog.Builder(this)
             .setTitle(R.string.track_info_dialog_title)
             .setView(trackInfoView)
             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                   trackInfoReady = false;
                }
             })
             .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                   trackInfoReady = false;
                }
             })
             .create();
             break;
          case 3:
             ProgressDialog progressDialog = new ProgressDialog(this);
             dialog = progressDialog;
             progressDialog.setMessage(getString(R.string.getting_track_info));
             progressDialog.setIndeterminate(true);
             progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                   // Only an active fetch is cancelled. pendingTrackItem is cleared too, so the
                   // fetch does not restart after recreation.
                   if (metadataTask != null) {
                      metadataTask.cancel(true);
                      metadataTask = null;
                      pendingTrackItem = null;
                     
                      // removeDialog drops the managed dialog entirely, so it is neither reused
                      // nor restored on recreation.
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
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
       super.onPrepareDialog(id, dialog);
       
       switch (id) {
          case 2:
             // The fields are applied on every show so the dialog is refilled after recreation.
             // Each section and its heading are hidden when the value is null or empty.
             if (trackInfoReady) {
                if (trackInfoView != null) {
                   // update values here in case orientation has changed
                   TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                   if (titleText != null) {
                      // A null or empty title shows the track_has_no_title text instead of hiding
                      // the line.
                      titleText.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                   }

                   // Each optional section has a heading, a line and a text view, shown or hidden
                   // together so no heading is left without its value.
                   View heading = trackInfoView.findViewById(R.id.artist_heading);
                   View line = trackInfoView.findViewById(R.id.artist_line);
                   TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                   if (trackArtist != null && trackArtist.length() > 0) {
                      if (heading != null) heading.setVisibility(View.VISIBLE);
                      if (line != null) line.setVisibility(View.VISIBLE);
                      if (text != null) {
                         text.setText(trackArtist);
                         text.setVisibility(View.VISIBLE);
                      }
                   }
                   else {
                      if (heading != null) heading.setVisibility(View.GONE);
                      if (line != null) line.setVisibility(View.GONE);
                      if (text != null) {
                         text.setVisibility(View.GONE);
                      }
                   }
                   
                   heading = trackInfoView.findViewById(R.id.album_heading);
                   line = trackInfoView.findViewById(R.id.album_line);
                   text = (TextView)trackInfoView.findViewById(R.id.album_text);
                   if (trackAlbum != null && trackAlbum.length() > 0) {
                      if (heading != null) heading.setVisibility(View.VISIBLE);
                      if (line != null) line.setVisibility(View.VISIBLE);
                      if (text != null) {
                         text.setText(trackAlbum);
                         text.setVisibility(View.VISIBLE);
                      }
                   }
                   else {
                      if (heading != null) heading.setVisibility(View.GONE);
                      if (line != null) line.setVisibility(View.GONE);
                      if (text != null) {
                         text.setVisibility(View.GONE);
                      }
                   }
                   
                   heading = trackInfoView.findViewById(R.id.year_heading);
                   // This screen's tags fill the slot with the genre.
                   if (heading != null) ((TextView)heading).setText(R.string.Audio218826_track_info_genre);
                   line = trackInfoView.findViewById(R.id.year_line);
                   text = (TextView)trackInfoView.findViewById(R.id.year_text);
                   if (trackGenre != null && trackGenre.length() > 0) {
                      if (heading != null) heading.setVisibility(View.VISIBLE);
                      if (line != null) line.setVisibility(View.VISIBLE);
                      if (text != null) {
                         text.setText(trackGenre);
                         text.setVisibility(View.VISIBLE);
                      }
                   }
                   else {
                      if (heading != null) heading.setVisibility(View.GONE);
                      if (line != null) line.setVisibility(View.GONE);
                      if (text != null) {
                         text.setVisibility(View.GONE);
                      }
                   }
                   
                   // These views carry trackComment, which showTrackInfo fills with a stream's
                   // status block.
                   heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                   line = trackInfoView.findViewById(R.id.shoutcast_line);
                   text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                   if (trackComment != null && trackComment.length() > 0) {
                     if (heading != null) heading.setVisibility(View.VISIBLE);
                     if (line != null) line.setVisibility(View.VISIBLE);
                     if (text != null) {
                        text.setText(trackComment);
                        text.setVisibility(View.VISIBLE);
                     }
                  }
                  else {
                     if (heading != null) heading.setVisibility(View.GONE);
                     if (line != null) line.setVisibility(View.GONE);
                     if (text != null) {
                        text.setVisibility(View.GONE);
                     }
                  }
                   
                   heading = trackInfoView.findViewById(R.id.description_heading);
                   line = trackInfoView.findViewById(R.id.description_line);
                   text = (TextView)trackInfoView.findViewById(R.id.description_text);
                   if (trackDescription != null && trackDescription.length() > 0) {
                     if (heading != null) heading.setVisibility(View.VISIBLE);
                     if (line != null) line.setVisibility(View.VISIBLE);
                     if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);

                        // jump to previous scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                           // Posted so the scroll runs after the dialog's views are laid out.
                           // ScrollView clamps scrollTo to its content size, which is zero before
                           // layout.
                           scrollView.post(new Runnable() {
                              @Override
                              public void run() {
                                 scrollView.scrollTo(0, trackInfoScrollY);
                              }
                           });
                        }
                     }
                  }
                  else {
                     if (heading != null) heading.setVisibility(View.GONE);
                     if (line != null) line.setVisibility(View.GONE);
                     if (text != null) {
                        text.setVisibility(View.GONE);
                     }
                  }
                }
             }
             break;

          case 3:
             // Copied into a final local so the callbacks below keep the item after
             // pendingTrackItem is cleared.
             final AudioItem localItem = pendingTrackItem;
             if (localItem != null) {
                if (localItem.type.isLiveStream()) {
                   // A stream uri equal to metadataError is not fetched again. The dialog opens
                   // with empty info instead. Audio218826_StreamInfoListener shows the stream's
                   // status, or records a stream whose status page failed.
                   if (isNewHtml(localItem.uri)) {
                      pendingTrackItem = localItem;
                      // metadataTask keeps the task so the cancel listener and onDestroy can stop
                      // it.
                      MetadataLoader fetchTask = new MetadataLoader(new Audio218826_StreamInfoListener(this, localItem));
                      metadataTask = fetchTask;
                      fetchTask.execute(localItem.uri);
                   }
                   else if (mainHandler != null) {
                      mainHandler.post(new Audio218826_ShowTrackInfoRunnable(this, localItem));
                   }
                }
                else {
                   // pendingTrackItem stays set while the reader runs, so a state save in that
                   // window restarts the lookup after recreation.
                   pendingTrackItem = localItem;
                   // Files show their tags, which Audio218826_TrackInfoCallback puts into the
                   // dialog.
                   TrackInfoListener trackInfoHandler = new Audio218826_TrackInfoCallback(this, localItem);
                   // Assets are read through an AssetFileDescriptor; other items that are not live
                   // streams are read by uri.
                   if (localItem.isAsset()) {
                      // local file -- get info handler
                      TrackInfoReader fetchTask = new TrackInfoReader(trackInfoHandler);
                      metadataTask = fetchTask;

                      try {
                         // use the playlist's folder for the asset path
                         String folder = playlist != null ? playlist.folder : null;
                         String assetPath = localItem.uri;
                         // Asset paths are relative to the playlist folder. Folder "audio" and uri
                         // "a.mp3" give "audio/a.mp3". A null or empty folder leaves the uri as it
                         // is.
                         if (folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;
                         
                         // openFd throws FileNotFoundException, an IOException, when the path is
                         // missing or the asset is stored compressed; the catch below handles
                         // both.
                         AssetFileDescriptor afd = getAssets().openFd(assetPath);
                         fetchTask.execute(afd);
                      } catch (IOException e) {
                         e.printStackTrace();
                         // The task is dropped unstarted and the item cleared, so a state save
                         // does not restart the failing lookup.
                         metadataTask = null;
                         pendingTrackItem = null;

                         if (mainHandler != null) {
                            // Posted rather than called directly because this runs inside
                            // onPrepareDialog for dialog 3. The removal and the toast happen after
                            // the current showDialog call has returned.
                            mainHandler.post(new Audio218826_TrackInfoErrorRunnable(this));
                         }
                      }
                   }
                   else {
                      // remote file
                      TrackInfoReader fetchTask = new TrackInfoReader(trackInfoHandler);
                      metadataTask = fetchTask;
                      // Remote items pass their uri as the single argument.
                      fetchTask.execute(localItem.uri);
                   }
                }
             }
             else {
                // no item to get info for
                if (mainHandler != null) {
                   // Same deferral: with no item to look up, the progress dialog is taken down
                   // once showDialog has finished.
                   mainHandler.post(new Runnable() {
                      public void run() {
                         removeDialog(3);
                      }
                   });
                }
             }
             break;
       }         

    }
    
    /**
     * Called by the stream listener with the status result. The fields are written inside a
     * runnable posted to mainHandler, so they change on the UI thread, after dialog 3 is removed
     * and in posting order.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
       // Cleared before posting. A state save from here on no longer stores GettingTrackInfo, so a
       // recreated activity does not start the fetch again.
       metadataTask = null;
       pendingTrackItem = null;
       if (mainHandler != null) {
          mainHandler.post(new Runnable() {
             public void run() {
                removeDialog(3);
                
                String statusInfo = "";
               
                if (info != null) {
                   // An identity check. It matches the exact object passed as TrackMetadata.empty(),
                   // which onPrepareDialog sends for a stream whose uri equals metadataError. That
                   // case, like a null info, shows only the item title and an empty status block.
                   if  (info != TrackMetadata.empty()) {
                      String lineSep = System.getProperty("line.separator");
                      
                      // Item title "Radio" with song title "Tune" gives "Radio", two line
                      // separators, then "Tune"; an empty song title leaves just "Radio".
                      if (info.getSongTitle().length() > 0) trackTitle = item.title + lineSep + lineSep + info.getSongTitle();
                      else trackTitle = item.title;

                      // A status of 0 counts as offline; any other value counts as online.
                      if (info.status != 0) statusInfo += getString(R.string.metadata_status_online) + lineSep;
                      else statusInfo += getString(R.string.metadata_status_offline) + lineSep;

                      // Every status line ends with a separator except the bitrate, which closes
                      // the block.
                      statusInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep;
                      statusInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep;
                      statusInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep;
                      statusInfo += getString(R.string.metadata_bitrate, info.bitrate);
                   }
                   else {
                      trackTitle = item.title;
                   }
                }
                else {
                   trackTitle = item.title;
                }
                
                // Without real info statusInfo stays empty, which hides the status section of
                // dialog 2.
                trackComment = statusInfo;
                
                // MP3 tags
                trackArtist = "";
                trackAlbum = "";
                trackGenre = "";
                
                trackDescription = item.description;
                
                // New info always opens at the top. Only a recreated dialog restores a saved
                // offset.
                trackInfoScrollY = 0;
                trackInfoReady = true;
                showDialog(2);
                isNewHtml(item.uri);
                }   
          });
       }
    }
    
    // The track-info helpers call these where showTrackInfo clears the task, resets the scroll
    // offset and posts its work.
    void clearTrackInfoTask() {
       metadataTask = null;
       pendingTrackItem = null;
    }
    
    void resetTrackInfoScroll() {
       trackInfoScrollY = 0;
    }
    
    void postTrackInfo() {
       // Nothing to post: the helpers already run on the handler's thread.
    }
    
    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing new toasts.
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
       if (text != null && text.length() > 0) {
          if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          if (toast != null) {
             toast.setText(text);
             toast.show();
          }
       }
    }
   
   /**
    * The file name must match the one used by expandPlaylist and savePlaylistFile, so all three
    * work on the same saved playlist.
    */
   private void loadPlaylist(long expirationTime) {
      Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.action.LOAD",
            null,
            this,
            Audio218826_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio218826_playlist.json");
      // Passed in milliseconds: onCreate sends 0 or 86,400,000, and onRestart sends the latter.
      intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);

      startService(intent);
   }
   
   /**
    * If the menu is not built yet, the request is remembered in startProgressPending and replayed
    * by onCreateOptionsMenu.
    */
   private void showRefreshAction() {
      boolean startProgressWhenActionReady = true;
      if (refreshMenuItem != null) {
         // Expanding the action view shows the spinner; collapsing it in hideRefreshAction ends
         // it.
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenActionReady = false;
      }
      startProgressPending = startProgressWhenActionReady;
   }
   
   /**
    * Clears the pending start even when the item is missing, so a menu built later does not start
    * a spinner.
    */
   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressPending = false;
   }
   
   private void expandPlaylist() {
      // Built on the application context, so the intent holds no reference to this activity.
      Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio218826_PlaylistManager.class);
      
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      // This name matches the one given to the resource-built playlist in onCreate.
      expander.key = "Audio218826/playlist_5";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getEffectiveShuffleMode();
      expander.repeatMode = getEffectiveRepeatMode();
      expander.ownerClassName = getClass().getName();
      
      // The manager's current playlist is set before the service is started. This is the same
      // hand-over by reference that savePlaylistFile uses.
      Audio218826_PlaylistManager.setCurrentPlaylist(expander.build());
      
      // The manager gets resource ids, not the arrays, and reads them itself.
      intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218826_track_files);
      intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218826_track_titles);
      intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218826_track_descriptions);
      intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218826_track_types);
      // The same file name that loadPlaylist and savePlaylistFile use.
      intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio218826_playlist.json");
      
      // Once expanded, the result is also written to the playlist file.
      intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);
      
      // The spinner starts now, or as soon as the menu exists.
      showRefreshAction();
   }

   /**
    * Hands the current playlist to the manager's static slot and starts the SAVE action. Called
    * after a load and from onStop.
    */
   private void savePlaylistFile() {
      Intent saveIntent = new Intent("com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.action.SAVE",
            null,
            this,
            Audio218826_PlaylistManager.class);
      saveIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio218826_playlist.json");
      
      // the playlist is handed over by reference instead of as an extra
      Audio218826_PlaylistManager.setCurrentPlaylist(playlist);
      
      startService(saveIntent);
   }
   
   /**
    * The adapter is created once; after that it only receives the new playlist. The saved scroll
    * position is restored after every change. Returns early when the recycler does not exist yet.
    */
   private void refreshAdapter() {
      if (recyclerView == null) return;
      
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218826));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) adapter.setPlaylist(playlist);
      }
      
      restoreListPosition();
      
      // Pending autoplay runs only once both a playlist and the service exist. Otherwise it waits
      // for onServiceConnected.
      if (playlist != null && audioService != null) {
         // With the service stopped, autoPlayTrack 2 plays track 2; with the service paused on
         // this same playlist nothing plays, yet autoPlayTrack still becomes -1.
         if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // `&&` binds tighter than `||`. Playback starts when the service is stopped, or when
            // it is paused on a different playlist. A service paused on this same playlist is left
            // paused. autoPlayTrack is cleared either way, so a requested track is tried at most
            // once.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrack(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else {
            if (!autoPlayPending) return;
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // Same rule as for autoPlayTrack, but starting from track 0 for a pending autoplay.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrack(0);
         }
         // Cleared on both paths once the playlist and the service exist, even when nothing was
         // started.
         autoPlayPending = false;
      }
   }
   
   private void setTrackTitle(String title) {
      // statusText is written even when the view is missing, so the text is kept for a later
      // lookup and for the saved state.
      statusText = title;
      
      if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
      if (titleView != null) titleView.setText(title);
   }
   
   /**
    * Dropped in onStop and found again by updateControls or the Stopped branch; until then
    * position broadcasts and the progress timer leave it alone.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   
   private void setCurrentTimeText(String s) {
      if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null) currentTimeView.setText(s);
   }
   
   private void setTotalTimeText(String s) {
      if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
      if (totalTimeView != null) totalTimeView.setText(s);
   }

   /**
    * Runs on a background thread and reads the activity's fields directly, so activity must be set
    * before execute. It reconciles every track's cache entry with the files on disk and with the
    * player. It returns true when anything changed, so onPostExecute redraws the list.
    */
   final class MetadataCacheSyncTask extends AsyncTask {
      /**
       * Set by the cache connection before execute.
       */
      Audio218826 activity;
      
      @Override
      protected Object doInBackground(Object[] args) {
         boolean result = false;
         
         // Without both the playlist and the cache service the task changes nothing and returns
         // false.
         if (activity.playlist != null && activity.audioCacheService != null) {
            // Storage and network are checked once per run, not per track.
            boolean storageReady = NetworkCheck.isStorageReady();
            boolean cachingAllowed = NetworkCheck.isOnline();
            
            if (activity.audioService != null) {
               boolean isPlayListLoaded = activity.playlist.matches(activity.audioService.getPlaylist());
               // When the service plays another playlist, AudioItem.empty() is compared instead of
               // the playing item, and isCurrentItem is decided against it.
               AudioItem playingAudioItem = isPlayListLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int trackCount = activity.playlist.size();
               for (int index = 0; index < trackCount; index++) {
                  // Checked per track, so cancel(true) from onStop ends the loop early.
                  if (isCancelled()) break;
                  
                  AudioItem item = activity.playlist.getItem(index);
                  if (item != null) {
                     String id = item.uri;
                     // Only matters together with isPlayListLoaded; both must hold before a row
                     // mirrors the player below.
                     boolean isCurrentItem = item.isSameItem(playingAudioItem);

                     // just check status and progress
                     if (activity.audioCacheService.containsItem(id)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                        if (cacheItem.cached) {
                           // A cached entry stays flagged only with mounted storage, a non-empty file
                           // name and an existing file. Otherwise its flag is cleared and the
                           // change is counted.
                           boolean isFileOkay = storageReady && activity.audioCacheService != null && cacheItem.fileName != null && 
                                 cacheItem.fileName.length() > 0 && 
                                 new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                           if (!isFileOkay) {
                              result = true;
                              activity.audioCacheService.setItemFlag(id, false);
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                           // A finished download becomes cached when its file is present;
                           // otherwise its state goes back to NONE. Both outcomes count as a
                           // change.
                           boolean isFileOkay = storageReady && activity.audioCacheService != null && cacheItem.fileName != null && 
                                 cacheItem.fileName.length() > 0 && 
                                 new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                           if (isFileOkay) {
                              activity.audioCacheService.setItemFlag(id, true);
                           }
                           else {
                              activity.audioCacheService.setItemStatus(id, CacheItem.CacheItemState.NONE);
                           }
                           result = true;
                        }
                        
                        // whatever's left...
                        CacheItem.CacheItemState state = cacheItem.state;
                        // Queued items start downloading only when the network policy allows it.
                        // Live streams and items that cannot be cached are never downloaded.
                        if (cachingAllowed && state == CacheItem.CacheItemState.QUEUED) {
                           // Starts the same download that the row menu's download entry asks for.
                           if (item.isCacheable() && !item.type.isLiveStream()) activity.audioCacheService.download(item.uri);
                        }
                        else if ((state == CacheItem.CacheItemState.PLAYING || 
                              state == CacheItem.CacheItemState.STREAMING) && 
                              (!isPlayListLoaded || !isCurrentItem)) {
                           // An item still marked as playing or streaming that is no longer the
                           // service's current track is marked STOPPED.
                           activity.audioCacheService.setItemStatus(id, CacheItem.CacheItemState.STOPPED);
                           result = true;
                        }
                     }

                     // The current track mirrors the player: STREAMING or PLAYING while playing,
                     // PAUSED when paused. In any other state it is skipped without counting as a
                     // change.
                     if (isPlayListLoaded && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setItemStatus(id, CacheItem.CacheItemState.STREAMING);
                           }
                           else {
                              activity.audioCacheService.setItemStatus(id, CacheItem.CacheItemState.PLAYING);
                           }
                        }
                        else {
                           if (activity.audioService.isPaused()) {
                              activity.audioCacheService.setItemStatus(id, CacheItem.CacheItemState.PAUSED);
                           }
                           else {
                              continue;
                           }
                        }
                        result = true;
                     }
                  }
               }
            }
            else {
               // Without the audio service, only the cached flags are reconciled; play states are
               // left as they are.
               int trackCount = activity.playlist.size();
               for (int index = 0; index < trackCount; index++) {
                  if (isCancelled()) break;
                  
                  AudioItem item = activity.playlist.getItem(index);
                  if (item != null) {
                     String id = item.uri;

                     // just check status and progress
                     if (activity.audioCacheService.containsItem(id)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                        if (cacheItem.cached) {
                           boolean isFileOkay = storageReady && activity.audioCacheService != null && cacheItem.fileName != null && 
                                 cacheItem.fileName.length() > 0 && 
                                 new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                           if (!isFileOkay) {
                              result = true;
                              activity.audioCacheService.setItemFlag(id, false);
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                           boolean isFileOkay = storageReady && activity.audioCacheService != null && cacheItem.fileName != null && 
                                 cacheItem.fileName.length() > 0 && 
                                 new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                           if (isFileOkay) {
                              activity.audioCacheService.setItemFlag(id, true);
                           }
                           else {
                              activity.audioCacheService.setItemStatus(id, CacheItem.CacheItemState.NONE);
                           }
                           result = true;
                        }
                     }
                  }
               }
            }
         }
         else {
            if (activity.playlist != null) {
               AudioCacheService impl = activity.audioCacheService;
            }
         }
         
         // Boxed into a Boolean for onPostExecute.
         return result;
      }
      
      @Override
      protected void onPostExecute(Object result) {
         // A cancelled task does not touch the list.
         if (isCancelled()) return;
         
         // doInBackground always returns a boxed boolean, so the cast never sees null.
         Boolean b = (Boolean)result;
         
         if (b) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
         }
      }
      
      @Override
      protected void onCancelled() {
      }
      
   }
   
   /**
    * Refreshes the bar and time once a second. It reposts only while playing, so pause or stop
    * ends the loop on the next tick.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               String s = "0:00";
               int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  s = TimeFormat.format(pos);
               }
               else {
                  // ProgressBar clamps a progress of -1 to its minimum, so the bar sits at the
                  // start.
                  seekBar.setProgress(pos);
               }

               setCurrentTimeText(s);

               if (audioService.isPlaying()) {
                  // postDelayed on the seek bar runs the next tick on the UI thread.
                  seekBar.postDelayed(this, 1000);
               }
            }
         }
      }
   };
   
   /**
    * Returns false for a null uri. While metadataError is null, every non-null uri counts as new.
    */
   private boolean isNewHtml(String html) {
      return html != null && !html.equals(metadataError);
   }
   
   /**
    * False when no service is bound or no playlist is loaded yet.
    */
   private boolean isPlayingCurrentPlaylist() {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }
   
   /**
    * Track index from the launching intent's AutoPlayTrack extra, or -1. onServiceConnected or
    * refreshAdapter, whichever first sees both a playlist and the service, uses and clears it.
    */
   private int autoPlayTrack = -1;
   
   /**
    * Request codes shared by permission requests and onActivityResult. 1 to 3 equal the row menu
    * groups for ringtone, notification and alarm; 50 belongs to the settings screen.
    */
   private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
   private static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
   private static final int SET_ALARM_PERMISSION_REQUEST_CODE = 3;
   private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
           
   /**
    * The stored name falls back to OFF when the key is absent. A stored string that is not a
    * RepeatMode constant makes valueOf throw IllegalArgumentException.
    */
   private Playlist.RepeatMode getStoredRepeatMode() {
      Playlist.RepeatMode result = null;
      
      SharedPreferences prefs = getPrefs();
      if (prefs != null) result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      
      return result;
   }
   
   /**
    * Falls back to SEQUENTIAL when the key is absent. An unknown stored name throws
    * IllegalArgumentException.
    */
   private Playlist.ShuffleMode getStoredShuffleMode() {
      Playlist.ShuffleMode result = null;
      
      SharedPreferences prefs = getPrefs();
      if (prefs != null) result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      
      return result;
   }
   
   /**
    * The stored preference always wins. The playlist and service fallbacks apply only when
    * getPrefs yields null.
    */
   private Playlist.ShuffleMode getEffectiveShuffleMode() {
      Playlist.ShuffleMode result = getStoredShuffleMode();
      if (result == null) {
         if (playlist != null) result = playlist.shuffleMode;
         else if (audioService != null) result = audioService.getShuffleMode();
         else result = Playlist.ShuffleMode.SEQUENTIAL;
      }
      
      return result;
   }
   
   /**
    * Same order as for shuffle: the stored preference, then the playlist, then the service, then
    * OFF.
    */
   private Playlist.RepeatMode getEffectiveRepeatMode() {
      Playlist.RepeatMode result = getStoredRepeatMode();
      if (result == null) {
         if (playlist != null) result = playlist.repeatMode;
         else if (audioService != null) result = audioService.getRepeatMode();
         else result = Playlist.RepeatMode.OFF;
      }
      
      return result;
   }
   
   /**
    * One shared preferences file holds both modes. It is separate from getPreferences, which keeps
    * the list position per activity.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.mivorio.dev677517.app697167.AudioActivity", Context.MODE_PRIVATE);
   }
    
   /**
    * SHUFFLE keeps whatever drawable is set and only switches to primaryColor; every other mode
    * sets the shuffle icon in iconTintColor.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
            ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffle.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case SHUFFLE:
                        shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffle.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }
   
   /**
    * Turning shuffle on reshuffles our playlist. The service's copy is reshuffled only when its
    * order differs from ours, which skips a second shuffle when both are the same instance.
    * Turning shuffle off only changes the mode; the order is not restored here.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
                  // get the current playlist
        if (playlist != null) {
                playlist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        
            Playlist appPlaylist = null;
        if (audioService != null) appPlaylist = audioService.getPlaylist();
        if (appPlaylist != null) {
                appPlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !appPlaylist.hasSameOrder(playlist))) appPlaylist.shuffle();
            }

            updateShuffleIndicator(mode);
            
            SharedPreferences prefs = getPrefs();
            if (prefs != null) { 
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", mode.name());
                    // commit writes synchronously, so the stored mode is in place before the toast
                    // shows.
                    editor.commit();
                }
            } 

            if (toastText != null && toastText.length() > 0) {
                showToast(toastText);
            }
   }
   
   /**
    * ONE_TRACK gets the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and end up
    * differing only in color, iconTintColor against primaryColor.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
            ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (repeat != null) {
            switch (mode) {
                case OFF:
                        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeat.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ONE_TRACK:
                        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ALL_TRACKS:
                        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeat.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                        repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeat.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }
   
   /**
    * The mode goes to the service through setRepeatMode rather than onto its playlist object, then
    * to the local playlist, the indicator and the stored preference.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

            if (audioService != null) audioService.setRepeatMode(mode);
            if (playlist != null) playlist.repeatMode = mode;
            
            updateRepeatIndicator(mode);
            
            SharedPreferences prefs = getPrefs();
            if (prefs != null) { 
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", mode.name());
                    editor.commit();
                }
            } 

            if (toastText != null && toastText.length() > 0) {
                showToast(toastText);
            }
   }
   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the action bar with its icon; otherwise it
        // is removed from the inflated menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
           refreshMenuItem = menu.findItem(R.id.refresh);
           if (startProgressPending) showRefreshAction();
        }
        else {
           refreshMenuItem = null;
           menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each showing of the menu, so the checked entries follow modes changed
        // through the indicator buttons.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                // set checked item
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();

                int resId = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks the "on" entry.
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) resId = R.id.shuffle_mode_on;
                    
                MenuItem item = submenu.findItem(resId);
                if (item != null) item.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                // set checked item
                Playlist.RepeatMode mode = getEffectiveRepeatMode();

                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                
                MenuItem item = submenu.findItem(resId);
                if (item != null) item.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
             Toast.makeText(Audio218826.this, R.string.no_current_track, Toast.LENGTH_LONG)
             .show();
             handled = true;
             break;
          case R.id.shuffle_mode_on:
              // The shuffle entries leave handled false, so the base class sees them as well.
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
              break;
          case R.id.shuffle_mode_off:
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
              break;
          case R.id.repeat_mode_off:
              // Repeat entries count as handled only when a playlist exists; without one they go
              // to the base class unchanged.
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
          case R.id.refresh:
             // The scroll position is saved first because the expanded playlist is shown through
             // refreshAdapter, which restores it.
             saveListPosition();
             expandPlaylist();
             getEventName();
             getActivityTitleForAnalytics();
             handled = true;
             break;
         case R.id.share:
            String audio = "";
            // Share text comes from, in order of priority: the service's now-playing text (plus
            // the uri for streams), then the playlist's current item, then the app name.
            if (audioService != null && audioService.hasTrack()) {
               // get audio name
               String nowPlaying = audioService.getNowPlayingText();
               // when radio stream closes unexpectedly, the name is cleared
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                  // "Listening to <audio name>"
                  audio = getString(R.string.listening_to, nowPlaying);
               }
               
               AudioItem playingItem = audioService.getCurrentItem();
               if (playingItem != null && playingItem.isRemote()) {
                  // streaming -- add the link
                  if (audio.length() > 0) audio += " ";
                  audio += playingItem.uri;
               }
            }
            else if (playlist != null) {
               // paused or stopped player -- get selected file
               if (playlist.getCurrentIndex() != -1) {
                  // A current index of -1 leaves the text empty, and the app-name fallback below
                  // applies.
                  audio = describeItem(playlist.getCurrentItem());
               }
            }
            
            if (audio.length() == 0) {
               // "Listening to <AppName>"
               audio = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
            }
            
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, audio);
            startActivity(shareIntent);
            handled = true;
            break;
         case R.id.stop:
             if (audioService != null) {
                // Stop is sent as a start command with the service's stop action, as the control
                // buttons do.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
             handled = true;
             break;
      }
      
      // Anything left unhandled, the shuffle entries included, goes to the base class.
      if (!handled) handled = super.onOptionsItemSelected(item);
      
      return handled;
   }

   @Override
   public boolean onContextItemSelected(final MenuItem item) {
      boolean handled = true;
      
      // Context menu items carry the playlist position as item id and the action as group id.
      // onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6, and the cache groups 11, 12, 13, 15, 19.
      final int i = item.getItemId();
      // An id of -1 marks a menu item with no row; such items go to the base class.
      if (i != -1) {
         final int groupId = item.getGroupId();
         switch (groupId) {
         case 11: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(i);
               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                  // Each PendingIntent gets a fresh request code. PendingIntents that differ only
                  // in extras would otherwise match an existing one and keep its track index.
                  int intentCode = IdGenerator.nextId();
                  Playlist origPlaylist = playlist;
                  String origTitle = audioItem.title;
                  
                  // intent that plays the track once it has been downloaded
                  Intent playIntent = new Intent("com.mivorio.dev677517.app697167.audio.action.PLAY", null, this, AudioService.class);
                  // The play intent names the track by its index, the playlist by id and the
                  // manager prefix, and adds the title when there is one.
                  playIntent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", i);
                  playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
                  if (origPlaylist != null) playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_ID", origPlaylist.id);
                  playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_MANAGER_PREFIX", Audio218826_PlaylistManager.getNamePrefix());
                  if (origTitle != null && !origTitle.isEmpty()) playIntent.putExtra("com.mivorio.dev677517.app697167.extra.TITLE", origTitle);
                  Intent loadIntent = Audio218826_PlaylistManager.createLoadIntent(this, "Audio218826_playlist.json");
                  // The play intent also carries a PendingIntent that loads the saved playlist
                  // file.
                  playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                  
                  // FLAG_IMMUTABLE keeps whoever fires the intent from filling in or changing its
                  // extras.
                  PendingIntent playPendingIntent = PendingIntent.getService(this, intentCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                  if (playPendingIntent != null) {
                     // A bound cache service is called directly. Otherwise the same request goes
                     // out as a DOWNLOAD intent with AUTOPLAY set.
                     if (audioCacheService != null) {
                        // The direct call and the intent path both pass the same play pending
                        // intent.
                        audioCacheService.downloadWithOptions(audioItem.uri, false, true, playPendingIntent);
                     }
                     else {
                        Intent downloadIntent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(downloadIntent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }
         // A plain download: no autoplay and no pending intent.
         case 12:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(i);
               if (audioItem != null) {
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                     }
                     else {
                        Intent downloadIntent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     }
                  }
               }
            }
            break;
         case 13:
            // Cancelling needs a bound cache service; without one nothing is sent.
            if (playlist != null && audioCacheService != null) {
               AudioItem audioItem = playlist.getItem(i);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         // Deletion works with or without a bound cache service.
         case 19:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(i);
               if (audioItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCachedFile(audioItem.uri);
                  }
                  else {
                     Intent deleteIntent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", audioItem.uri);
                     startService(deleteIntent);
                  }
               }
            }
            break;
         case 16:
            // Pause is sent only when the chosen row is the current track of the playlist loaded
            // in the service.
            if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i))) {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
               break;
            }
            break;
         // Stop, like pause, acts only on the current track of the playlist loaded in the service.
         case 17:
            if (audioService != null && playlist != null) {
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         case 18:
            if (audioService != null && playlist != null) {
               boolean needRefresh = false;
               // For the current track, the player also seeks to 0. In both cases the stored
               // progress for that uri is reset when the cache service is bound, and the list is
               // redrawn.
               boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
               if (isPlaying) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);

                  audioService.seekTo(0);
                  
                  // Progress is keyed by the track's uri, as cache items are throughout this
                  // class.
                  if (audioCacheService != null) audioCacheService.setProgress2(playlist.getUri(i), 0);
                  
                  needRefresh = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setProgress2(playlist.getUri(i), 0);
                  needRefresh = true;
               }
               if (needRefresh) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               }
            }
            break;
         // Group 15, shown for cached files, plays the row the same way a tap does.
         case 14:
         case 15:
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         // pendingTrackItem must be set before showDialog(3), because onPrepareDialog reads it to
         // start the fetch.
         case 6:
            // go directly to dialog to get info
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(i);
               if (audioItem != null) {
                  pendingTrackItem = audioItem;
                  showDialog(3);
               }
            }
            break;
         // Each sound type needs the write-settings grant first; only then does requestSetRingtone
         // check storage permission and set the sound.
         case 1:
            if (ringtoneEnabled) {
               if (!canWriteSettings()) {
                  requestWriteSettings(SET_RINGTONE_PERMISSION_REQUEST_CODE, i);
               }
               else {
                  requestSetRingtone(SET_RINGTONE_PERMISSION_REQUEST_CODE, i);
               }
            }
            break;
         case 2:
            if (notificationEnabled) {
               if (!canWriteSettings()) {
                  requestWriteSettings(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, i);
               }
               else {
                  requestSetRingtone(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, i);
               }
            }
            break;
         case 3:
            if (alarmEnabled) {
               if (!canWriteSettings()) {
                  requestWriteSettings(SET_ALARM_PERMISSION_REQUEST_CODE, i);
               }
               else {
                  requestSetRingtone(SET_ALARM_PERMISSION_REQUEST_CODE, i);
               }
            }
            break;
          // The row's item is described as in the options menu share; an empty result falls back
          // to the app name.
          case 4:
             if (shareEnabled) {
                   Intent shareIntent = null;
                   if (playlist != null) {
                      AudioItem selectedItem =  playlist.getItem(i);
                      if (selectedItem != null) {
                         String s = describeItem(selectedItem);
                         if (s.length() == 0) s = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                      }
                      else {
                         String s = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, s, Toast.LENGTH_LONG)
                        .show();
                      }
                     }
                     else {
                      String s = getString(R.string.error_no_playlist);
                     Toast.makeText(this, s, Toast.LENGTH_LONG)
                     .show();
                     }
                     // A share intent exists only when an item was found; the error paths show a
                     // toast instead.
                     if (shareIntent != null) startActivity(shareIntent);
            }
            break;
         // Unknown groups fall through to the base class.
         default:
            handled = false;
            break;
      }
     }
      else {
          handled = false;
      }
      if (!handled) {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }
    
    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's own preferences.
     */
    private void saveListPosition() {
       if (layoutManager != null) {
          // if firstVisibleItem is -1, set it to 0
          int position = layoutManager.findFirstCompletelyVisibleItemPosition();
          // The position is -1 when no row is fully visible; it is stored as 0.
          if (position == -1) position = 0;
          
          SharedPreferences prefs = getPreferences(MODE_PRIVATE);
          if (prefs != null) {
             SharedPreferences.Editor editor = prefs.edit();
             if (editor != null) {
                editor.putInt("listIndex", position);
                
                // Player state and current track are stored only when a playlist exists; listIndex
                // is stored in every case.
                if (playlist != null) {
                   editor.putString("playerState", playlist.playerState.name());
                   editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                // commit writes synchronously, so the values are stored before the activity moves
                // on.
                editor.commit();
             }
          }
       }
    }
    
   /**
    * Scrolls to the saved row, or to row 0 when none was saved.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int position = prefs.getInt("listIndex", 0);
         if (layoutManager != null) layoutManager.scrollToPosition(position);
      }
   }

    @Override
    public void onStart() {
       super.onStart();
       
       // Reread on every start.
       playbackMode = PodcastPreferences.getPlaybackMode(this);
       
       // bind to the audio service
       if (!serviceBound && !serviceBinding) {
         // Set before bindService so a second onStart while connecting does not bind twice. It is
         // cleared only in onStop, together with serviceBound.
         serviceBinding = true;
         
         Intent serviceIntent = new Intent("com.mivorio.dev677517.app697167.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if it is not running, so binding alone brings it
         // up.
         bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      
       // register the audio receiver
       if (audioReceiver == null) {
           IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.broadcast.STATE_CHANGED");
           filter.addAction("com.mivorio.dev677517.app697167.broadcast.NOW_PLAYING_TEXT_CHANGED");
           filter.addAction("com.mivorio.dev677517.app697167.broadcast.POSITION_CHANGED");
           filter.addAction("com.mivorio.dev677517.app697167.broadcast.TRACK_CHANGED");
           filter.addAction("com.mivorio.dev677517.app697167.broadcast.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);

           // Each receiver is registered with the local broadcast manager once. It stays
           // registered until onStop unregisters it and nulls the field.
           audioReceiver = new AudioServiceReceiver();
           if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
       }       

       // register the ringtone receiver
       if (ringtoneReceiver == null) {
           IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_SET");
           filter.addAction("com.mivorio.dev677517.app697167.SetRingtoneService.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);

           ringtoneReceiver = new SetRingtoneReceiver();
           if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
       }       

       // register the playlist receiver
       if (playlistReceiver == null) {
           IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.broadcast.PLAYLIST_LOADED");
           filter.addAction("com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
           filter.addAction("com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.broadcast.PLAYLIST_SAVED");
           filter.addAction("com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
           filter.addAction("com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.broadcast.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);

           playlistReceiver = new PlaylistManagerReceiver();
           if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
       }       
       
       // register the cache receiver and bind to the cache service
       if (cacheReceiver == null) {
           IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.AudioCache.broadcast.DOWNLOADED");
           filter.addAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.DELETED");
           filter.addAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.STATUS_CHANGE");
           filter.addAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);

           cacheReceiver = new AudioCacheServiceReceiver();
           broadcastManager.registerReceiver(cacheReceiver, filter);
       }
       // Bound on every onStart without a flag check; onStop unbinds it every time.
       bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
       
       // Draws the controls now with whatever service is bound; onServiceConnected draws them
       // again.
       updateControls();
    }
    
    @Override
    protected void onRestart() {
       super.onRestart();
       
       // Only expandable playlists consult the manager's status on restart.
       if (playlistExpandable) {
          // check request status, process based on status
          
          AdHelper.reset();
          
          // EXPANDED from the manager means the list is expanded again. SAVED means it is reloaded
          // with the 24-hour age limit.
          PlaylistStatus status = Audio218826_PlaylistManager.getStatus(this);
          if (status == PlaylistStatus.EXPANDED) {
             // need to update now
             expandPlaylist();
          }
          else if (status == PlaylistStatus.SAVED) {
             // need to reload now
             loadPlaylist(1000 * 60 * 60 * 24);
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
       retainingInstance = true;
       return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // Written only when non-null. On restore, an absent key yields null, which means no fetch
        // is pending.
        if (pendingTrackItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        // Written even when null, so a restored activity does not keep an older value.
        savedInstanceState.putString("LastBad7Html", metadataError);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoReady);
        
        if (trackInfoReady) {
           if (trackInfoView != null) {
              View scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                 // The offset is read from the live view only while the dialog is showing.
                 // Otherwise no key is written, and onCreate falls back to 0.
                 trackInfoScrollY = scrollView.getScrollY();
                 savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
              }
           }
        }
        // The track fields are saved whether or not the dialog is open, so recreation keeps the
        // last info shown.
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoGenre", trackGenre);
        savedInstanceState.putString("TrackInfoShoutcast", trackComment);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Only the settings screen's code is handled here; every result also reaches the base
       // class.
       switch (requestCode) {
          case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
             // make sure the user enabled the permission
             if (this.canWriteSettings()) {
                // Both values must still be set; a dialog answer or permission result in between
                // would have cleared them.
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                   // Carries on with the stored request, which may still ask for storage
                   // permission before the sound is set.
                   requestSetRingtone(pendingRequestCode, pendingPosition);
                }
             }
             else {
                pendingRequestCode = -1;
                pendingPosition = -1;
             }
             break;
       }
       super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Codes 1 to 3 set the matching sound for pendingPosition when storage access was granted;
        // other codes go to the base class.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
         case SET_NOTIFICATION_PERMISSION_REQUEST_CODE: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

               setRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);

            }
            break;
         }
           case SET_ALARM_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                   setRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);

                }
                break;
            }
           default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
       
       // Cleared after every permission result, granted or not and for any code, so a stale track
       // position is never reused.
       pendingRequestCode = -1;
       pendingPosition = -1;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }
   
    @Override
    public void onStop() {
       super.onStop();
      
       // Saving is skipped while the manager is still saving or expanding.
       if (playlistExpandable && !Audio218826_PlaylistManager.isSaving(this)) {
          savePlaylistFile();
       }
       
       if (cacheTask != null) {
          cacheTask.cancel(true);
          cacheTask = null;
       }
       
       // serviceBinding is checked too, so a bind still in progress is undone as well.
       if (serviceBound || serviceBinding) {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      
       // All four receivers are removed, so no broadcast reaches a stopped screen; onStart
       // registers new ones.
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
       // onServiceDisconnected is not called for an unbind, so the flag and the reference are
       // cleared here by hand.
       unbindService(cacheConnection);
       cacheBound = false;
       audioCacheService = null;

      // Cached views are dropped so the next lookups find the views of the current layout.
      titleView = null;
       
      seekBar = null;
      
      // Stops the spinner, since the menu item may be replaced before the next start.
      hideRefreshAction();
    }

    @Override
    public void onDestroy() {
      // The fetch is cancelled and dropped when the activity is destroyed.
      if (metadataTask != null) {
          metadataTask.cancel(true);
          metadataTask = null;
       }
       pendingTrackItem = null;
       
       // Stops the blink so its runnable no longer touches the time view after destruction.
       blinker.stop();
       // audioService is cleared only here.
       audioService = null;
       
       super.onDestroy();
    }
    
    @Override
    public void onItemClick(int viewPos) {
       // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
       if (viewPos < 0) return;
       
       playTrack(viewPos);
       
       getEventName();
       getActivityTitleForAnalytics();
    }
    
    /**
     * The running info fetch, a TrackInfoReader or a MetadataLoader. It is cancelled from the
     * progress dialog's cancel listener and from onDestroy.
     */
    private AsyncTask metadataTask;
    
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int viewPos) {
       Playlist selectedPlaylist = playlist;
       // Rows get their actions as menu groups, with the position as item id. Track info needs a
       // non-null item, and the ringtone entry also needs telephony.
       if (selectedPlaylist != null && selectedPlaylist.isValidIndex(viewPos)) {
          AudioItem item = selectedPlaylist.getItem(viewPos);
          if (item != null) {
             menu.setHeaderTitle(item.title);
             menu.add(6, viewPos, Menu.NONE, R.string.audio_context_menu_track_info);
          }
          else {
             menu.setHeaderTitle(R.string.audio_context_menu_title);
          }
          
           if (ringtoneEnabled && hasTelephony()) {
              menu.add(1, viewPos, Menu.NONE, R.string.audio_context_menu_ringtone);
           }
           if (notificationEnabled) {
              menu.add(2, viewPos, Menu.NONE, R.string.audio_context_menu_notification_sound);
           }
           if (alarmEnabled) {
              menu.add(3, viewPos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
           }
           if (shareEnabled) {
              menu.add(4, viewPos, Menu.NONE, R.string.audio_context_menu_share);
           }
           // The cache entries follow the item's cache state: a cached file is played or deleted,
           // a queued or running download cancelled, anything else downloaded.
           if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
              // CacheItem.empty() is used when the cache service is not bound or has no entry for
              // the uri.
              CacheItem cacheItem = audioCacheService != null && audioCacheService.containsItem(item.uri) ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
              if (cacheItem.cached) {
                 menu.add(15, viewPos, Menu.NONE, R.string.audio_context_menu_play_cached_file);
                 menu.add(19, viewPos, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
              }
              else if (cacheItem.state == CacheItem.CacheItemState.QUEUED || cacheItem.state == CacheItem.CacheItemState.DOWNLOADING) {
                 menu.add(13, viewPos, Menu.NONE, R.string.audio_context_menu_cancel_download);
              }
              else {
                 menu.add(11, viewPos, Menu.NONE, R.string.audio_context_menu_cache_and_play);
                 menu.add(12, viewPos, Menu.NONE, R.string.audio_context_menu_download);
              }
           }
       
        }
    }
    
    /**
     * Moves our current index first, even without a bound service. The item comes from the adapter
     * at the same position. Nothing is sent unless both an item and a service exist.
     */
    private void playTrack(int index) {
       Playlist currentPlaylist = playlist;
       if (currentPlaylist != null) currentPlaylist.setCurrentIndex(index);

       PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
       AudioItem item = null;
       if (adapter != null) item = adapter.getItem(index);
       
        if (item != null && audioService != null) {
            
            // The whole playlist is pushed before the play intent, so the index refers to this
            // list.
            audioService.setPlaylist(this.playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            
            // use the start command so that the service survives the activity
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", index);

            startService(intent);
            
            // Forces the title view to be looked up again.
            titleView = null;
            
            // When no service is bound, the play intent doubles as the bind intent. Otherwise the
            // controls are redrawn at once.
            if (!serviceBound) {
                serviceBinding = true;
                // Binding with the play intent leads to onServiceConnected, which redraws the
                // controls.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }
   
   @Override
   public void onClick(View view) {
      if (view != null) {
         int resId = view.getId();
         if (resId == R.id.play) {
            // Plays the playlist's current index, or 0 without a playlist. Unlike playTrack, it
            // does not reset resume playback.
            if (audioService != null) {
               audioService.setPlaylist(this.playlist);
               audioService.startPosition = 0;
               
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

               // A current index of -1 is sent as it is.
               intent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);

               startService(intent);
               
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (resId == R.id.pause) {
            if (audioService != null) {
               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
         }
         else if (resId == R.id.stop) {
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
         }
         else if (resId == R.id.next) {
         // With the service on this playlist, the service skips. Otherwise only our current index
         // moves and the list is redrawn.
         if (isPlayingCurrentPlaylist()) {
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(nextIntent);
         }
         else {
             Playlist.AddMode addMode = Playlist.AddMode.MANUAL;
            if (playlist != null) {
               playlist.next(addMode);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
               String s = getString(R.string.error_no_playlist);
               Toast.makeText(this, s, Toast.LENGTH_LONG)
               .show();
            }
         }
         }
         else if (resId == R.id.prev) {
         // Same split as for next: the service steps back, or only our current index moves.
         if (isPlayingCurrentPlaylist()) {
            Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(prevIntent);
         }
         else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
               String s = getString(R.string.error_no_playlist);
               Toast.makeText(this, s, Toast.LENGTH_LONG)
               .show();
            }
         }
         }
         else if (resId == R.id.indicator_shuffle) {
         // The shuffle button toggles between SEQUENTIAL and SHUFFLE and names the new state in a
         // toast.
         Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
         if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if (resId == R.id.indicator_repeat) {
         Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            
         // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
         switch (repeatMode) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
        }
      }
   }
   
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }
  
}
