/*
 * An audio playlist screen. It builds or loads its Playlist through Audio218834_PlaylistManager,
 * binds AudioService for playback and AudioCacheService for downloads, and keeps the control
 * strip, list rows and menus in step with both through local broadcasts. Playlist data flows from
 * the manager's broadcasts into the playlist field, is merged with whatever the player holds, and
 * is handed to the service so both work on one instance. Track details are fetched while dialog 3
 * is being prepared and are shown in dialog 2, with the Audio218834_* listener and runnable
 * objects receiving this activity so they can finish the job. Setting a ringtone, notification or
 * alarm first passes a write-settings check, then a storage permission check, and only then
 * reaches setSoundFor. Service binding and receiver registration happen in onStart and are undone
 * in onStop.
 */
package com.mivorio.dev677517.app697167;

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
 * Most state lives in fields shared by lifecycle callbacks, both service connections, the
 * broadcast receivers and CacheStateTask. CacheStateTask.doInBackground reads playlist,
 * audioService and audioCacheService off the main thread, while the rest of the class runs on the
 * main thread.
 */
public class Audio218834
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
	/**
	 * Shared by all instances. Only isParentReachable uses it, passing the string "material".
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	/**
	 * Dialog ids used by showDialog, removeDialog and the switches in onCreateDialog and
	 * onPrepareDialog. DIALOG_SHOW_TRACK_INFO shows the filled-in fields. DIALOG_GET_TRACK_INFO is
	 * the progress dialog, and preparing it is what starts the lookup.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onCreateItemContextMenu adds each entry with one of these as its
	 * group and the row position as its item id, and onContextItemSelected switches on the group
	 * to pick the action.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_CACHED_FILE = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE_CACHE_FILE = 19;

	/**
	 * Keys in the getPrefs() file that hold enum names as strings. Changing either string leaves
	 * any value already stored under the old key unread, so the mode falls back to its default.
	 */
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";

    // Services
    private AudioService audioService;
    /**
     * Set in cacheConnection.onServiceConnected. While it is null, the download, cache-and-play
     * and delete actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcast;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and is
     * unregistered and set back to null in onStop, so registrations never stack up.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * serviceBound turns true once playerConnection connects. bindRequested covers the gap between
     * bindService and that callback. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean bindRequested;
    
    private CacheBinding cacheQueue;
    /**
     * A new task is started each time the cache service connects, and it is cancelled in onStop.
     */
    private CacheStateTask cacheTask;
    /**
     * Copy of the text last passed to setTrackTitle. It is compared with the no_track string to
     * decide whether the title may be overwritten, and it is saved under StatusText.
     */
    private String statusText;
    /**
     * Last dominant color from onToolbarSwatchReady, used as the background of the music_controls
     * container.
     */
    private int toolbarColor;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again by the next onPause.
     */
    private boolean retained;

    // Playlist
    private Playlist playlist;
    
    // UI
    protected RecyclerView recyclerView;
    /**
     * Also used by saveScrollPosition and restoreScrollPosition to read the first fully visible
     * row and to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily by setTrackTitle. Setting it to null also tells updateSeekBar that the
     * title is stale and must be reloaded from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Progress and max use the same units as AudioService.getPosition and getDuration, and those
     * are the values TimeFormat.format turns into labels. onStop sets this to null, and
     * updateSeekBar looks it up again.
     */
    private SeekBar seekBar;
    /**
     * Non-null only while the options menu exists and needRefresh is true. showRefreshItem and
     * hideRefreshItem expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the menu existed. It is saved and restored
     * across recreation.
     */
    private boolean progressWhenReady;
    
    /**
     * Gates for the ringtone, notification, alarm and share entries. They are checked both when
     * the context menu is built and again when an entry is chosen.
     */
    private boolean alarmAllowed = true;
    private boolean notificationAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Chooses between pinning the share action with its icon and removing it from the options menu
     * altogether.
     */
    private boolean shareInMenu = true;
    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onCreate loads a file, whether onStop saves, and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    private boolean needRefresh; // whether the refresh action is shown in the options menu
    private boolean refreshPending; // set to true to play the first track when the service and playlist are ready
    private boolean blinkOn;  // true while the blinking time text is hidden
    /**
     * Bound to the looper of the thread that constructs the activity. showTrackInfo and
     * onPrepareDialog post their dialog changes through it, so those changes run after the current
     * callback has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the time label between visible and invisible to mark paused playback.
     * blinkOn records which state the next tick restores.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
    	@Override
    	public void run()
    	{
    		// If the label has not been looked up yet, the tick does nothing and blinkOn does not
    		// flip, so the next tick starts from the same state.
    		if (currentTimeView != null)
    		{
    			if (blinkOn)
    			{
    				currentTimeView.setVisibility(View.VISIBLE);
    			}
    			else
    			{
    				currentTimeView.setVisibility(View.INVISIBLE);
    			}
    			blinkOn = !blinkOn;
    		}
    	}
    });
    /**
     * Keeps the seek bar and time label in step with playback by re-posting itself every 1000 ms.
     * It stops on its own once isPlaying() turns false.
     */
    private Runnable progressUpdater = new Runnable()
    {
    	@Override
    	public void run()
    	{
    		int currentPos;
            // Both the service and the seek bar must exist. onStop sets seekBar to null, so a tick
            // still pending after stop ends the loop instead of posting again.
            if (audioService != null && seekBar != null)
            {
            	currentPos = audioService.getPosition();
            	// -1 means the service has no position; the label then shows "0:00".
            	if (currentPos != -1)
            	{
            		seekBar.setProgress(currentPos);
	    			setCurrentTime(TimeFormat.format(currentPos));
            	}
            	else
            	{
            		// SeekBar clamps a progress below its minimum, so -1 leaves the bar empty.
            		seekBar.setProgress(currentPos);
            		setCurrentTime("0:00");
            	}
                if (audioService.isPlaying())
                {
                	// The re-post goes through the seek bar view, so the next tick runs on the UI
                	// thread one second later.
                	seekBar.postDelayed(progressUpdater, 1000);
                }
            }
    	}
    };
    /**
     * Rotation recorded in onCreate. It stays -1 when no display is found.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, where -1 means none. The first of
     * onServiceConnected or refreshPlaylistView to see both a playlist and a service consumes it
     * and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Resolved once by AppLabels.getLabelId and used for the app label in the share fallback text.
     */
    int labelId = -1;

    // Permissions
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode (1, 2 or 3) and pendingTrackIndex carry one sound request across the
     * settings screen and the permission prompt. A value of -1 in either means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Vertical offset of the info dialog's scroll view. It is 0 for freshly fetched info and the
     * saved value after recreation.
     */
    int trackInfoScrollY;
    
    //----> Functions

    private boolean canWriteSettings()
    {
    	// Below API 23 there is no per-app write-settings toggle, so access counts as granted.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    	{
    		return Settings.System.canWrite(this);
    	}
    	else
    	{
    		return true;
    	}
    }
    
    private static boolean isExternalStorageMounted()
    {
    	// Only MEDIA_MOUNTED counts. Read-only media and any other state make the sound actions
    	// fail with the no-storage toast.
    	if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
    	{
	    	return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    private boolean isPhoneAvailable()
    {
    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE hides the ringtone
    	// option and blocks setting a ringtone.
    	if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * The pending pair survives the trip to system settings. onActivityResult with request code 50
     * resumes the flow if the permission was granted.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
    	// The pair is stored before the dialog appears, because every outcome (open settings,
    	// negative, cancel) is handled later in a callback that reads or clears it.
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;
    	showPermissionDialog(getString(R.string.write_settings_permission_request),
    		new DialogInterface.OnClickListener()
    		{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					// Positive opens the system screen and keeps the pair set, so onActivityResult
					// can carry on from it.
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// ACTION_MANAGE_WRITE_SETTINGS needs a package URI naming this app, so the
						// screen opens on its own toggle.
						intent.setData(Uri.parse("package:com.mivorio.dev677517.app697167"));
						// 50 is the request code onActivityResult checks for before re-reading
						// canWriteSettings.
						startActivityForResult(intent, 50);    						
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					// Negative, or any other button value, abandons the request, so a stale index
					// cannot be used later.
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
    		},
    		new DialogInterface.OnCancelListener()
    		{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Dismissing the dialog without a button clears the pair, just as the negative
					// button does.
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
    		});
    }
    
    /**
     * Entry point for ringtone, notification and alarm once settings access is settled. Request
     * codes 1, 2 and 3 map to those sound types here and in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
    	// The pair is stored first. Both the rationale dialog and the system prompt finish in
    	// later callbacks that read pendingRequestCode and pendingTrackIndex.
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;
    	if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    	{
    		// The rationale dialog is shown only when the system asks for one. Otherwise the
    		// permission prompt appears directly.
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
    		{
        		showPermissionDialog(getString(R.string.file_save_permission_request),
            		new DialogInterface.OnClickListener()
            		{
    					@Override
    					public void onClick(DialogInterface dialog, int which)
    					{
    						switch (which)
    						{
    						case DialogInterface.BUTTON_POSITIVE:
    							// pendingRequestCode still holds requestCode at this point, unless
    							// the dialog was dismissed first.
    							ActivityCompat.requestPermissions(Audio218834.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);    						
    							break;
    						case DialogInterface.BUTTON_NEGATIVE:
    						default:
    							pendingRequestCode = -1;
    							pendingTrackIndex = -1;
    							break;
    						}
    					}
        			},
        			new DialogInterface.OnCancelListener()
        			{
    					@Override
    					public void onCancel(DialogInterface dialog)
    					{
    						pendingRequestCode = -1;
    						pendingTrackIndex = -1;
    					}
        			});
    		}
    		else
    		{
    			// requestCode doubles as the permission request code, so
    			// onRequestPermissionsResult receives 1, 2 or 3 and knows which sound type to set.
    			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
    		}
    	}
    	else
    	{
    		// The permission is already held, so the sound is set at once and the pending pair is
    		// cleared.
    		switch (requestCode)
    		{
    		// A code outside 1 to 3 sets nothing, but the pair is still cleared below.
    		case 1:
    			setSoundFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
    			break;
    		case 2:
    			setSoundFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		case 3:
    			setSoundFor(trackIndex, RingtoneManager.TYPE_ALARM);
    			break;
    		}
        	pendingRequestCode = -1;
        	pendingTrackIndex = -1;
    	}
    }
    
    private void showPermissionDialog(String text, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
    {
    	// dialogListener is passed for both android.R.string.ok and android.R.string.cancel. The
    	// listeners above tell the buttons apart by the which argument.
    	new android.support.v7.app.AlertDialog.Builder(this)
    		.setMessage(text)
    		.setPositiveButton(android.R.string.ok, dialogListener)
    		.setNegativeButton(android.R.string.cancel, dialogListener)
    		.setOnCancelListener(cancelListener)
    		.create()
    		.show();
    }
    
    /**
     * Maps a RingtoneManager type to its display name for the toasts in setSoundFor. For example,
     * TYPE_ALARM gives the alarm_sound string.
     */
    private String getSoundLabel(int type)
    {
    	int stringId;
    	switch (type)
    	{
    	case RingtoneManager.TYPE_RINGTONE:
    		stringId = R.string.ringtone;
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		stringId = R.string.notification_sound;
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		stringId = R.string.alarm_sound;
    		break;
    	default:
    		// Callers pass only the three RingtoneManager types above. Any other value throws.
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return getString(stringId);
    }
    
    /**
     * Checks run in order: storage, playlist, valid item, not a live stream, and a phone when a
     * ringtone is requested. Each failure shows a toast and stops. The copy itself is left to
     * SetRingtoneService.
     */
    private void setSoundFor(int trackIndex, int type)
    {
    	if (!isExternalStorageMounted())
    	{
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)), Toast.LENGTH_LONG).show();
    		return;
    	}
    	if (playlist == null)
    	{
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}
    	// An index outside the playlist is treated exactly like a missing item and gets the same
    	// toast.
    	AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
    	if (item == null)
    	{
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		return;
    	}
    	if (item.type.isLiveStream())
    	{
    		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(type)), Toast.LENGTH_LONG).show();
    		return;
    	}
    	// Telephony is checked only for TYPE_RINGTONE. Notification and alarm sounds can be set on
    	// devices without a phone.
    	if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
    	{
    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    		return;
    	}
    	// The item, the playlist folder and the sound type travel as extras. This method shows no
    	// toast of its own once the service has been started.
    	Intent intent = new Intent(this, SetRingtoneService.class);
    	intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.AUDIO_ITEM", item);
    	intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    	intent.putExtra("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_TYPE", type);
    	startService(intent);
    }
    
    /**
     * Builds the share text from the item's tags. For example, title "Intro", artist "Band", album
     * "Live" gives "Intro (Band, Live)". A remote item gets " " plus its path appended. With no
     * title, the path alone is used.
     */
    private String describeItem(AudioItem item)
    {
    	// Stays empty when the item is null or has neither a title nor a path. The result is then
    	// the listening_to string with an empty argument.
    	String description = "";
    	if (item != null)
    	{
    		String name = item.title;
    		if (name != null && name.length() > 0)
    		{
    			String artist = item.artist;
    			String album = item.album;
    			String year = item.year;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			String text = name;
    			// Non-empty parts are joined with ", " in artist, album, year order. For example,
    			// an empty artist, album "Live" and year "1999" give "Intro (Live, 1999)", and no
    			// parts at all leave just "Intro" without brackets.
    			if (hasArtist || hasAlbum || hasYear)
    			{
    				text += " (";
    				if (hasArtist)
    				{
        				text += artist;
            			if (hasAlbum)
            			{
            				text += ", " + album;
        				}
            			if (hasYear)
            			{
            				text += ", " + year;
        				}
        			}
    				else if (hasAlbum)
    				{
        				text += album;
            			if (hasYear)
            			{
            				text += ", " + year;
        				}
        			}
    				else if (hasYear)
    				{
        				text += year;
        			}
    				text += ")";
				}
    			if (item.isRemote())
    			{
    				if (text.length() > 0)
    				{
    					text += " ";
    				}
    				description = text + item.uri;
    			}
    			else
    			{
    				description = text;
    			}
    		}
    		else
    		{
    			// Without a title, the uri is used as it is, even for a remote item, so the path
    			// does not appear twice.
    			String filePath = item.uri;
    			if (filePath != null && filePath.length() > 0)
    			{
    				description = item.uri;
    			}
    		}
    	}
    	// The description is always wrapped in the listening_to string, even when empty.
    	return getString(R.string.listening_to, description);
    }

    /**
     * -1 means the toolbar theme's primary color is used. Without that theme, normalColor keeps
     * its previous value. inactiveColor is derived from normalColor, or equals it without a theme.
     */
    private void applyToolbarTheme(int backColor)
    {
    	if (backColor == -1)
    	{
    		int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
    		if (theme != 0)
    		{
    			backColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyle(this, theme));
    			normalColor = backColor;
    		}
    	}
    	else
    	{
    		normalColor = backColor;
    	}
    	inactiveColor = normalColor;
    	// The theme attribute is resolved again, because the branch above may not have looked it
    	// up. With a toolbar theme, inactiveColor becomes the theme's secondary color derived from
    	// normalColor.
    	int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
    	if (theme != 0)
    	{
    		inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyle(this, theme), normalColor);
    	}

    	// Play, pause, prev, next, the title and both time labels take normalColor. The shuffle
    	// and repeat icons start at inactiveColor until updateShuffleIcon and updateRepeatIcon
    	// recolor them, so those calls must come after this method to pick up its colors.
    	ImageView playImageView = (ImageView)findViewById(R.id.play);
    	if (playImageView != null)
    	{
    		playImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
    	if (pauseImageView != null)
    	{
    		pauseImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    	}
    	TextView textView = (TextView)findViewById(R.id.track_title);
    	if (textView != null)
    	{
    		textView.setTextColor(normalColor);
    	}
    	textView = (TextView)findViewById(R.id.time_current);
    	if (textView != null)
    	{
    		textView.setTextColor(normalColor);
    	}

    	ImageView prevImageView = (ImageView)findViewById(R.id.prev);
    	if (prevImageView != null)
    	{
    		prevImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView nextImageView = (ImageView)findViewById(R.id.next);
    	if (nextImageView != null)
    	{
    		nextImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
    	if (shuffleImageView != null)
    	{
    		shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
    	if (repeatImageView != null)
    	{
    		repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    	}
    	textView = (TextView)findViewById(R.id.time_total);
    	if (textView != null)
    	{
    		textView.setTextColor(normalColor);
    	}
    }

    // normalColor is full-intensity color for text and icons
    private int normalColor = 0xDFFFFFFF;
    /**
     * Dimmed color for the shuffle and repeat icons when their mode is off. applyToolbarTheme
     * recomputes both colors, and the icon methods read whatever values are current.
     */
    private int inactiveColor = 0xDFFFFFFF;

    //----> Event Handlers

    private static boolean enabledByDefault = true;
    
    /**
     * Runs each time the bind from onStart or playTrack connects. It syncs the controls,
     * reconciles the screen's playlist with the player's, and consumes any pending play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service)
        {
        	// serviceRef.get() can yield null. The code below therefore re-checks audioService
        	// even though serviceBound is already set.
        	audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
        	serviceBound = true;
            // The controls are refreshed before the playlists are reconciled. After reconciliation
            // only the shuffle and repeat icons are refreshed again, at the end of this method.
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
            	startBlink();
            }
            if (playlist != null && audioService != null)
            {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	if (servicePlaylist != null && servicePlaylist.size() != 0)
            	{
            		// The service's own playlist instance is adopted only when it matches, so this
            		// screen and the player share one object and its current index. A non-matching
            		// service playlist is left running untouched.
            		if (playlist.matches(servicePlaylist))
            		{
            			playlist = servicePlaylist;
            			audioService.startPosition = 0;
            			audioService.setAutoPlay(false);
                        // The adapter is switched to the service's instance, so the rows show the
                        // player's current index and states.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            			if (adapter != null)
            			{
            				adapter.setPlaylist(servicePlaylist);
            			}
            		}
            	}
            	else
            	{
	            	// The service has no tracks yet, so this screen's playlist becomes the
	            	// service's, without resuming a previous position.
	            	audioService.setPlaylist(playlist);
	            	audioService.startPosition = 0;
	            	audioService.setAutoPlay(false);
            	}
            	// Auto-play from the launch intent takes precedence over a pending refresh play.
            	// Each trigger is consumed once.
            	if (autoPlayTrack >= 0)
            	{
            		// playTrack hands the playlist to the service and sends the PLAY intent for
            		// that index.
            		playTrack(autoPlayTrack);
            		autoPlayTrack = -1;
            		refreshPending = false;
            	}
            	else if (refreshPending)
            	{
            		playTrack(0);
            		refreshPending = false;
            	}
            }
            // Both icons follow the saved preferences first, and fall back to the playlist, which
            // may just have been replaced above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	// Only the flag is cleared. audioService keeps its last reference until onDestroy sets
        	// it to null.
        	serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service)
        {
        	audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
        	cacheBound = true;
        	// setCurrentFile is called before loadAndMerge, so the screen's own cache file is
        	// merged with the current file already chosen.
        	audioCacheService.setCurrentFile("audio_cache.dat");
        	audioCacheService.loadAndMerge("Audio218834_cache.dat");
        	// The cache records are brought in line with the files and the player once connected.
        	cacheTask = new CacheStateTask();
        	cacheTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	// cacheQueue is dropped along with the connection, but audioCacheService itself keeps
        	// its reference.
        	cacheBound = false;
        	cacheQueue = null;
        }
    };

    /**
     * Registered in onStart for the AudioService state, position, now-playing text, track and
     * error actions. It mirrors player state onto the control strip and the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int currentPos;
			
			String action = intent.getAction();
			// Every broadcast is ignored while the service plays some other playlist. This
			// screen's controls then keep the idle state set by updateSeekBar.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev677517.app697167.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.STATE");
				intent.getIntExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException when the STATE extra is missing, and
				// IllegalArgumentException for an unknown name.
				switch (AudioService.PlayerState.valueOf(state))
				{
				// A new track is starting: the title comes from the service, the pause button is
				// shown, blinking stops, and progress resets to 0:00.
				case Preparing:
					if (audioService != null)
			    	{
			    		setTrackTitle(audioService.getNowPlayingText());
			    	}
					updatePlayPause(true);
					stopBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					// resetProgress puts the bar at 0 and the elapsed label at 0:00, while the
					// total time stays as it was.
					resetProgress();
					updatePlayPause(false);
					stopBlink();
					// The title is blanked on stop unless it already shows the no-track text, so
					// that placeholder survives.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					// updateSeekBar re-reads duration and position and posts a new progress tick,
					// because the previous loop stopped when playback stopped.
					updateSeekBar();
					updatePlayPause(true);
					stopBlink();
					break;
				case Paused:
					// The play button comes back and the elapsed time starts blinking until the
					// next Preparing, Playing or Stopped state.
					updatePlayPause(false);
					startBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					// Player icons in list need update
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev677517.app697167.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra moves the bar and label to 0.
					currentPos = intent.getIntExtra("com.mivorio.dev677517.app697167.extra.SEEK_POSITION", 0);
					// The position from the extra goes to both the bar and the label, so they
					// match after a seek made elsewhere.
					seekBar.setProgress(currentPos);
					setCurrentTime(TimeFormat.format(currentPos));
				}
			}
			else if ("com.mivorio.dev677517.app697167.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					// An empty or missing text shows the no_track placeholder, which the stop
					// checks then leave in place.
					text = getString(R.string.no_track);
				}
				else
				{
					// A non-empty text arriving after a stop is swallowed the same way the Stopped
					// case blanks the title. The no-track placeholder is again left alone.
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev677517.app697167.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev677517.app697167.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the current title as it is.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE and DELETED actions. Either one
     * redraws every row, since the intent does not say which item changed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A cache state changed: the rows are redrawn.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev677517.app697167.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces this
     * screen's, takes the current modes, is merged with the player's and shown. A failed load
     * falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Playlist servicePlaylist;
			boolean isPlayingThis;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			
			String action = intent.getAction();
			if ("com.mivorio.dev677517.app697167.Audio218834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This must be computed before playlist is replaced below. matches() has to
				// compare the service's playlist with the old instance. A service with no playlist
				// counts as playing this one.
				isPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The modes are read before playlist is replaced, so they come from the
				// preferences or the old playlist, not from the loaded one.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
		        servicePlaylist = Audio218834_PlaylistManager.getCurrentPlaylist();
		        if (servicePlaylist != null)
		        {
		        	playlist = servicePlaylist;
		        	// The loaded playlist may carry other modes. The current ones, saved
		        	// preference first, are copied onto it before anything else reads them.
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		        	// When a service is bound and holds no playlist or a matching one,
		        	// mergePlaylist already hands the loaded playlist to it. The isPlayingThis
		        	// branch below then hands it over again.
		        	mergePlaylist(playlist);
		        	refreshPlaylistView();
		        	updateShuffleIcon(getShuffleMode());
		        	updateRepeatIcon(getRepeatMode());
		        	// Only the LOADED path saves here. The EXPANDED path relies on the
		        	// SAVE_AFTER_EXPANDING extra sent with the expand request.
		        	savePlaylist();
		        	// isPlayingThis was computed from the old instance before the swap, so a list
		        	// the player was using keeps the player pointing at the new copy.
		        	if (isPlayingThis)
		        	{
	        			audioService.setPlaylist(playlist);
	        			audioService.startPosition = 0;
		        	}
		        	// The control strip and blink are refreshed only on LOADED. The EXPANDED
		        	// branch below leaves them as they are.
		        	updateSeekBar();
		            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
		            {
		            	startBlink();
		            }
		        }
		    }
			else if ("com.mivorio.dev677517.app697167.Audio218834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded from the playlist file, so the playlist is rebuilt from
				// the track resource arrays instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev677517.app697167.Audio218834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as LOADED, except that it does not save, refresh the seek bar or
				// check for blinking.
				isPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
		        servicePlaylist = Audio218834_PlaylistManager.getCurrentPlaylist();
		        if (servicePlaylist != null)
		        {
		        	playlist = servicePlaylist;
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		        	mergePlaylist(playlist);
		        	refreshPlaylistView();
		        	updateShuffleIcon(getShuffleMode());
		        	updateRepeatIcon(getRepeatMode());
		        	if (isPlayingThis)
		        	{
	        			audioService.setPlaylist(playlist);
	        			audioService.startPosition = 0;
		        	}
		        }
	        	// The refresh progress is hidden even when the manager returned no playlist.
	        	// Otherwise the spinner would stay up after a failed expand.
	        	hideRefreshItem();
			}
			else if ("com.mivorio.dev677517.app697167.Audio218834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev677517.app697167.Audio218834.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException if the manager sends a status name
					// this enum lacks.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					// ERROR_EXPANDING is the only status acted on, and it only collapses the
					// refresh progress. Every other error status is ignored.
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
    }

//----> Class Methods

    private void loadPlaylist(long maxAgeMs)
    {
        // The file name must be the same one used by expandPlaylist, savePlaylist and
        // getLoadIntent, or loads and saves would use different files.
        Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218834.PlaylistManager.action.LOAD", null, this, Audio218834_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio218834_playlist.json");
        // maxAgeMs is passed to the manager as MAX_AGE_MILLISECS. The callers here pass 86,400,000
        // or 0.
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
    	startService(intent);
    }
    
    /**
     * Rebuilds the playlist from the track resource arrays through the manager. The result comes
     * back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218834.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio218834_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // key must match the one onCreate uses when it builds a playlist without expanding, or the
        // two paths would produce different playlists for the same screen.
        expander.key = "Audio218834/playlist_3";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The manager receives the playlist shell before the EXPAND intent is sent, so the service
        // finds key, modes and owner already in place.
        Audio218834_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four array ids name the files, titles, descriptions and track types of the same
        // tracks, so their entries must line up index by index.
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218834_track_files);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218834_track_titles);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218834_track_descriptions);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218834_track_types);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio218834_playlist.json");
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
    	// If the menu is not built yet, this only records the request for onCreateOptionsMenu.
    	showRefreshItem();
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
	protected boolean isToolbarEnabled() { return true; }
	
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int accentColor)
    {
    	// -1 leaves the controls background alone. accentColor may also be -1, which falls back to
    	// the theme color.
    	if (dominantColor != -1)
    	{
    		toolbarColor = dominantColor;
            LinearLayout toolbarContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbarContainer != null)
            {
            	toolbarContainer.setBackgroundColor(toolbarColor);
            }
    	}
    	// applyToolbarTheme runs even when dominantColor is -1, so the accent color still updates.
    	applyToolbarTheme(accentColor);
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Audio218834_activity_title);
    }

	@Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Audio";
    }
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 are the ones requestStoragePermission passes. A denial does nothing apart
		// from clearing the pending pair below.
		switch (requestCode)
		{
		case 1:
	        // An interrupted request delivers empty arrays, so length is checked before reading
	        // the first result.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        {
				// pendingTrackIndex is read here, so it must still hold the index stored before
				// the prompt. A cleared value of -1 makes setSoundFor show the no-item toast.
				setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	        }
			break;
		case 2:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        {
				setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	        }
			break;
		case 3:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        {
				setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	        }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
    	// Cleared after every result, including codes passed to super, so each request is handled
    	// once.
    	pendingRequestCode = -1;
    	pendingTrackIndex = -1;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// 50 is the code requestSettingsPermission uses for the write-settings screen. The result
		// code is not used; canWriteSettings decides.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Both values must still be set. A cancelled settings dialog leaves them at -1,
				// and nothing then runs.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					// This moves on to the storage step, which may prompt again or set the sound
					// straight away.
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// super receives every result, including code 50.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
    @Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
    	AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	// Set while the activity is being kept across a configuration change. The next onPause
    	// sets it back to false.
    	retained = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        // localBroadcast is obtained first, because onStart uses it to register the receivers.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio218834_activity_title);

        // With NO_ID the inflated root keeps the id from the music_controls layout.
        // onToolbarSwatchReady looks that container up by R.id.music_controls.
        ViewStub toolbarStub = (ViewStub)findViewById(R.id.music_controls);
        if (toolbarStub != null)
        {
    		toolbarStub.setLayoutResource(R.layout.music_controls);
    		toolbarStub.setInflatedId(View.NO_ID);
    		if (toolbarStub.inflate() == null)
    		{
    			toolbarStub.setVisibility(View.GONE);
    		}
        }

        // Each control is looked up only when not already cached, and is wired to onClick. A
        // missing view is skipped rather than treated as an error.
        if (playButton == null)
        {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
        	prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
        	nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
        	shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
        	repeatButton.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter() directly, so R.id.recycler must exist in the
        // audio_main layout.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // labelId starts at -1, so it is resolved only once per instance.
        if (labelId == -1)
        {
    	    labelId = AppLabels.getLabelId(this);
        }
        
        boolean busyWithTrackInfo;
        if (savedInstanceState != null)
        {
        	// A non-null pendingItem means a track-info fetch was running. It counts as busy even
        	// if the info dialog was not yet showing.
        	busyWithTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// showingTrackInfo and busyWithTrackInfo together decide the maximum playlist age
        	// below.
        	showingTrackInfo = busyWithTrackInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null)
        	{
        		busyWithTrackInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null)
    		{
    			// setTrackTitle stores statusText again, so the title view and the field agree
    			// after recreation.
    			setTrackTitle(statusText);
    		}

    		progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
        	busyWithTrackInfo = false;
        }
        
        Intent intent = getIntent();
        if (intent != null)
        {
        	// A missing extra gives -1, which means nothing is played automatically.
        	autoPlayTrack  = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        
        refreshPending = false;
       	// When the playlist manager is already running, its broadcasts will deliver the playlist,
       	// so nothing is started here.
       	if (!Audio218834_PlaylistManager.isLoadingOrExpanding(this))
       	{
       		playlistExpandable = Playlist.isExpandable(this, R.array.Audio218834_track_types, R.array.Audio218834_track_files);
       		if (playlistExpandable)
       		{
           		// needRefresh keeps the refresh action in the options menu for expandable
           		// playlists.
           		needRefresh = true;
           		// The maximum age is 24 * 3600 * 1000 = 86,400,000 ms. It is 0 while track info is
           		// shown or being fetched across recreation.
           		loadPlaylist(!showingTrackInfo && !busyWithTrackInfo ? 24 * 3600 * 1000L : 0L);
       		}
       		else // The playlist is createable automatically, so no need to load anything
       		{
                // Tracks that need no expanding are built straight from the resource arrays on the
                // main thread. key must match the one in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio218834/playlist_3";
                Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio218834_track_files, R.array.Audio218834_track_titles, R.array.Audio218834_track_descriptions, R.array.Audio218834_track_types);
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = this.getClass().getName();
            	playlist = filled.build();
            	// With the playlist built here, refreshPlaylistView creates the adapter straight
            	// away. Auto-play has to wait for the service connection, because audioService is
            	// still null at this point.
            	refreshPlaylistView();
       		}
       	}
       	else
       	{
       		// After recreation these flags come from the saved bundle. They are only recomputed on
       		// a fresh start.
       		if (savedInstanceState == null)
       		{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio218834_track_types, R.array.Audio218834_track_files);
				needRefresh = playlistExpandable;
       		}
      		// An expand still in flight after recreation re-shows the refresh progress.
      		if (Audio218834_PlaylistManager.isExpanding(this))
      		{
      			showRefreshItem();
      		}
       	}
        
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
    	AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    	
    	// Remember the current screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
	        // getRotation returns one of the Surface.ROTATION_* constants.
	        lastRotation = display.getRotation();
        }
        // This runs last, after the controls stub is inflated, so the views it tints exist.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog;
    	
       	switch (id)
       	{
    	// The activity builds this dialog once and reuses it. onPrepareDialog refills it every
    	// time it is shown, until removeDialog discards it.
    	case DIALOG_SHOW_TRACK_INFO:
    		// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
    		// scroll offset.
    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    		dialog = new android.support.v7.app.AlertDialog.Builder(this)
    			.setTitle(R.string.track_info_dialog_title)
    			.setView(trackInfoView)
    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    			{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Closing with OK or back clears the flag. onSaveInstanceState then stops
						// saving the scroll offset, and onPrepareDialog stops filling the view.
						showingTrackInfo = false;
					}
    			})
    			.setOnCancelListener(new DialogInterface.OnCancelListener()
    			{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
    			})
    			.create();
    		break;
       	case DIALOG_GET_TRACK_INFO:
    		// Indeterminate because the lookup reports no progress. Cancelling is the only way to
    		// close it by hand.
    		ProgressDialog progressDialog = new ProgressDialog(this);
	    	progressDialog.setMessage(getString(R.string.getting_track_info));
	    	progressDialog.setIndeterminate(true);
	    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    	{
				@Override
				public void onCancel(DialogInterface dialog)
				{
			    	// Cancelling stops the fetch. removeDialog makes the next request build a
			    	// fresh progress dialog.
			    	if (trackInfoTask != null)
			    	{
			    		trackInfoTask.cancel(true);
			    		trackInfoTask = null;
			    		pendingItem = null;
				    	removeDialog(DIALOG_GET_TRACK_INFO);
			    	}
				}
	    	});
	    	dialog = progressDialog;
    		break;
        default:
        	// Ids other than 2 and 3 are left to the superclass.
        	dialog = super.onCreateDialog(id);
    	}
    		
    	return dialog;
    }
    
    @Override
    public void onDestroy()
    {
    	if (trackInfoTask != null)
    	{
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	// The task is cancelled and pendingItem cleared before the activity is torn down.
    	pendingItem = null;
		// The blink timer is stopped so it makes no further ticks once the activity is gone.
		blinkController.stop();
		audioService = null;
		super.onDestroy();
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	
       	switch (id)
       	{
    	case DIALOG_SHOW_TRACK_INFO:
    		// Each section is shown only when its text is non-empty. Otherwise heading, divider
    		// and text are all GONE.
    		if (showingTrackInfo && trackInfoView != null)
    		{
    			TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
    			if (trackTitleView != null)
    			{
    				// A null or empty title shows the track_has_no_title string. The title row is
    				// never hidden.
    				trackTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
    			}
    			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line);
    			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
    			{
    				if (artistHeading != null)
    				{
    					artistHeading.setVisibility(View.VISIBLE);
    				}
    				if (artistLine != null)
    				{
    					artistLine.setVisibility(View.VISIBLE);
    				}
    				if (artistTextView != null)
    				{
    					artistTextView.setText(trackInfoArtist);
        				artistTextView.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if (artistHeading != null)
    				{
    					artistHeading.setVisibility(View.GONE);
    				}
    				if (artistLine != null)
    				{
    					artistLine.setVisibility(View.GONE);
    				}
    				if (artistTextView != null)
    				{
    					artistTextView.setVisibility(View.GONE);
    				}
    			}
    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line);
    			TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
    			{
    				if (albumHeading != null)
    				{
    					albumHeading.setVisibility(View.VISIBLE);
    				}
    				if (albumLine != null)
    				{
    					albumLine.setVisibility(View.VISIBLE);
    				}
    				if (albumTextView != null)
    				{
    					albumTextView.setText(trackInfoAlbum);
    					albumTextView.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if (albumHeading != null)
    				{
    					albumHeading.setVisibility(View.GONE);
    				}
    				if (albumLine != null)
    				{
    					albumLine.setVisibility(View.GONE);
    				}
    				if (albumTextView != null)
    				{
    					albumTextView.setVisibility(View.GONE);
    				}
    			}
    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line);
    			TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0)
    			{
    				if (yearHeading != null)
    				{
    					yearHeading.setVisibility(View.VISIBLE);
    				}
    				if (yearLine != null)
    				{
    					yearLine.setVisibility(View.VISIBLE);
    				}
    				if (yearTextView != null)
    				{
    					yearTextView.setText(trackInfoYear);
    					yearTextView.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if (yearHeading != null)
    				{
    					yearHeading.setVisibility(View.GONE);
    				}
    				if (yearLine != null)
    				{
    					yearLine.setVisibility(View.GONE);
    				}
    				if (yearTextView != null)
    				{
    					yearTextView.setVisibility(View.GONE);
    				}
    			}
    			// The shoutcast section holds the status and listener summary built by
    			// populateTrackInfo. It is empty for file tracks, so its rows are hidden.
    			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
    			{
    				if (shoutcastHeading != null)
    				{
    					shoutcastHeading.setVisibility(View.VISIBLE);
    				}
    				if (shoutcastLine != null)
    				{
    					shoutcastLine.setVisibility(View.VISIBLE);
    				}
    				if (shoutcastTextView != null)
    				{
    					shoutcastTextView.setText(trackInfoShoutcast);
    					shoutcastTextView.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if (shoutcastHeading != null)
    				{
    					shoutcastHeading.setVisibility(View.GONE);
    				}
    				if (shoutcastLine != null)
    				{
    				shoutcastLine.setVisibility(View.GONE);
    				}
    				if (shoutcastTextView != null)
    				{
    					shoutcastTextView.setVisibility(View.GONE);
    				}
    			}
    			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    			TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
    			{
    				if (descriptionHeading != null)
    				{
    					descriptionHeading.setVisibility(View.VISIBLE);
    				}
    				if (descriptionLine != null)
    				{
    					descriptionLine.setVisibility(View.VISIBLE);
    				}
    				if (descriptionTextView != null)
    				{
    					descriptionTextView.setText(trackInfoDescription);
    					descriptionTextView.setVisibility(View.VISIBLE);
    					
    					// The scroll offset is restored only inside the description section. With
    					// an empty description, the scroll view is not moved.
    					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null)
    					{
	    					// The scroll is posted because the description is not laid out yet.
	    					// trackInfoScrollY is 0 for new info and the saved offset after
	    					// recreation.
	    					scrollView.post(new Runnable()
	    	    			{
	    	    				@Override
	    	    				public void run()
	    	    				{
									scrollView.scrollTo(0, trackInfoScrollY);
	    	    				}
	    	    			});
						}
    				}
    			}
    			else
    			{
    				if (descriptionHeading != null)
    				{
    					descriptionHeading.setVisibility(View.GONE);
    				}
    				if (descriptionLine != null)
    				{
    					descriptionLine.setVisibility(View.GONE);
    				}
    				if (descriptionTextView != null)
    				{
    					descriptionTextView.setVisibility(View.GONE);
    				}
    			}
    		}
    		break;
       	case DIALOG_GET_TRACK_INFO:
	       	// pendingItem is copied into a final local, because the anonymous runnables and error
	       	// paths below need a stable reference while the field may be reset.
	       	final AudioItem audioItem = pendingItem;
	    	if (audioItem != null)
	    	{
	    		if (audioItem.type.isLiveStream())
	    		{
	    			// A stream equal to lastBadHtml skips the network fetch and shows the item's own
	    			// fields only. Audio218834_StreamInfoListener records a stream whose status page failed.
	    			if (isDifferentHtml(audioItem.uri))
	    			{
			    		// pendingItem is set again so that onSaveInstanceState keeps recording it
			    		// while the stream fetch runs.
			    		pendingItem = audioItem;
			    		MetadataLoader streamTask = new MetadataLoader(new Audio218834_StreamInfoListener(this, audioItem));
			    		// trackInfoTask holds the running task, so that cancelling the progress
			    		// dialog, or onDestroy, can cancel it.
			    		trackInfoTask = streamTask;
						streamTask.execute(new String[] { audioItem.uri });
	    			}
	    			else if (handler != null)
	    			{
	    				handler.post(new Audio218834_ShowTrackInfoRunnable(this, audioItem));
	    			}
				}
	    		else
	    		{
					pendingItem = audioItem;
					// Files show their tags, which Audio218834_TrackInfoCallback puts into the dialog.
		    		TrackInfoListener fileListener = new Audio218834_TrackInfoCallback(this, audioItem);
	    			// Assets are opened through AssetManager.openFd. Other items pass their uri as
	    			// a string to the same reader type.
	    			if (audioItem.isAsset())
	    			{
	    				TrackInfoReader assetTask = new TrackInfoReader(fileListener);
	    				trackInfoTask = assetTask;
	    				try
	    	        	{
	    					String fileName = audioItem.uri;
	    					String folder = playlist != null ? playlist.folder : null;
	    					// Assets sit under the playlist folder when one is set. For example,
	    					// folder "audio" and file "a.mp3" give "audio/a.mp3".
	    					String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							// openFd throws IOException when the asset is missing or stored
							// compressed, which leads to the catch below.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
	    	        	}
	    	        	catch (IOException e)
	    	        	{
	    	        		e.printStackTrace();
							// Clearing both fields makes onSaveInstanceState record no running
							// lookup after the failure.
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								// Removal is posted so it runs after showDialog has finished
								// preparing this dialog; the error runnable also says why.
								handler.post(new Audio218834_TrackInfoErrorRunnable(this));
							}
	    	        	}
					}
	    			else
	    			{
	    				TrackInfoReader fileTask = new TrackInfoReader(fileListener);
	    				trackInfoTask = fileTask;
	    				fileTask.execute(new String[] { audioItem.uri });
	    			}
	    		}
	    	}
	    	else if (handler != null)
			{
				// With no pending item there is nothing to fetch. The progress dialog is removed
				// on the next handler turn, after showDialog has finished with it.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				});
			}
    		break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
	    // Pinning the share action and setting its icon happen only when shareInMenu is true.
	    // Otherwise the item is removed from the menu.
	    if (shareInMenu)
	    {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null)
        	{
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	    if (shareItem != null)
        	    {
        		    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	    	shareItem.setIcon(R.drawable.ic_share_black_24dp);
        	    }
        	}
	    }
	    else
	    {
	    	menu.removeItem(R.id.share);
	    }
        // The refresh action exists only for expandable playlists. Otherwise it is removed and the
        // reference dropped.
        if (needRefresh)
        {
	        // The item reference is kept for showRefreshItem and hideRefreshItem, which expand and
	        // collapse its action view.
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        // Replays a progress request made before the menu existed.
	        if (progressWhenReady)
	        {
				showRefreshItem();
	        }
        }
        else
        {
        	// Clearing the field makes later showRefreshItem calls only set progressWhenReady.
        	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
        }
        
    	return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	Playlist.ShuffleMode shuffleMode;
    	int menuId;
    	Playlist.RepeatMode repeatMode;
    	
    	MenuItem shuffleTop = menu.findItem(R.id.shuffle_mode);
    	if (shuffleTop != null)
    	{
    		SubMenu shuffleMenu = shuffleTop.getSubMenu();
    		if (shuffleMenu != null)
    		{
    			// The submenu is checked from getShuffleMode, so it follows the saved preference
    			// rather than the playlist's own field.
    			shuffleMode = getShuffleMode();
    			// Any mode other than SEQUENTIAL checks the "on" entry.
    			menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
    			MenuItem item = shuffleMenu.findItem(menuId);
    			if (item != null)
    			{
    				item.setChecked(true);
    			}
    		}
    	}
    	MenuItem repeatTop = menu.findItem(R.id.repeat_mode);
    	if (repeatTop != null)
    	{
    		SubMenu repeatMenu = repeatTop.getSubMenu();
    		if (repeatMenu != null)
    		{
    			repeatMode = getRepeatMode();
    			switch (repeatMode)
    			{
    			// OFF and any unknown mode check the off entry.
    			case OFF:
    			default:
    				menuId = R.id.repeat_mode_off;
    				break;
    			case ONE_TRACK:
    				menuId = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				menuId = R.id.repeat_mode_all;
    				break;
    			}

    			MenuItem item = repeatMenu.findItem(menuId);
    			if (item != null)
    			{
    				item.setChecked(true);
    			}
    		}
    	}
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// handled starts true, and only the cases that set it false pass the item on to super.
    	boolean handled = true;
    	
    	switch (item.getItemId())
		{
    	case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// The mode changes but handled stays false, so super also sees the item.
			handled = false;
			break;
    	case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
    	case R.id.repeat_mode_off:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    		}
    		else
    		{
    			// Without a playlist the repeat choice is not applied and falls through to super.
    			handled = false;
    		}
    		break;
    	case R.id.repeat_mode_single:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    		}
    		else
    		{
    			handled = false;
    		}
    		break;
    	case R.id.repeat_mode_all:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    		}
    		else
    		{
    			handled = false;
    		}
    		break;
    	case R.id.stop:
	        // Stop needs a bound service. Without one, the item does nothing but still counts as
	        // handled.
	        if (audioService != null)
	        {
	            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        }
	        break;
		case R.id.share:
			String text = "";
			// The service's now-playing text is preferred, except for the no-track placeholder.
			// Remote tracks get their path appended. Otherwise the playlist's current item is
			// described, and the app label is the last fallback.
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, title);
				}
				// For example, a remote current item whose now-playing text is "Intro" gives the
				// listening_to text for "Intro", then a space, then the item's uri.
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem currentItem = playlist.getCurrentItem();
				text = describeItem(currentItem);
			}
			// The app label is the last fallback, so the shared text is never empty.
			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
			}
			
			// The intent is sent without a chooser, so the system picks the target app or asks the
			// user to choose.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;
		case R.id.refresh:
			// The list position is saved first so refreshPlaylistView can return to it after the
			// expand.
			saveScrollPosition();
			expandPlaylist();			
			getEventAction();
			getActivityTitleForAnalytics();
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
		}

		boolean returnValue;
		// Unhandled items, including the shuffle cases and repeat without a playlist, go on to
		// super.
		if (!handled)
		{
			returnValue = super.onOptionsItemSelected(item);
		}
		else
		{
			returnValue = true;
		}
    	return returnValue;
    }

    /**
     * Called when the user has selected an item in the adapter view of
     * PlaylistAdapter. Starts playing the selected track.
     */
    @Override
	public void onItemClick(int position)
	{
		// A negative position means no row, so the click is ignored.
		if (position < 0)
		{
			return;
		}
		
		// The row position is used as the playlist index, and playTrack sets it as the current
		// index before playing.
		playTrack(position);
		
		getEventAction();
		getActivityTitleForAnalytics();
    }

    private void stopBlink()
    {
    	if (blinkController != null && currentTimeView != null)
    	{
    		// Stopping mid-blink could leave the time hidden, so visibility is forced back on.
    		blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    private void startBlink()
    {
    	if (blinkController != null)
    	{
    		// Whether playback is really paused is left to the callers.
    		blinkController.start();
    	}
    }
    
    @Override
    protected boolean isDetailActivity() { return false; }
    
    @Override
	protected boolean isParentReachable() { return themeChecker.check(this, "material"); }
	
	private static String getEventAction()
	{
		// This yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
		// An invalid position gets no header and no entries at all.
		if (playlist != null && playlist.isValidIndex(position))
		{
        	AudioItem item = playlist.getItem(position);
        	if (item != null)
        	{
	            menu.setHeaderTitle(item.title);
	            // Every entry uses the row position as its item id, so onContextItemSelected can
	            // find the row again.
	            menu.add(MENU_GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        	}
        	else
        	{
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
    		// The ringtone entry is hidden on devices without telephony, matching the check in
    		// setSoundFor.
    		if (ringtoneAllowed && isPhoneAvailable())
    		{
	            menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    		}
    		if (notificationAllowed)
    		{
	            menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmAllowed)
    		{
	            menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareAllowed)
    		{
	            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    		}
    		// The cache entries follow the item's cache record: a kept file can be played or
    		// deleted, a running download cancelled, and anything else cached or downloaded.
    		if (item != null && item.isCacheable() && !item.type.isLiveStream())
    		{
    			// Without a bound cache service, CacheItem.empty() is used, so the entries offered
    			// follow whatever that empty record reports.
    			CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
    			if (cacheItem.cached)
    			{
    				menu.add(MENU_GROUP_PLAY_CACHED_FILE, position, 0, R.string.audio_context_menu_play_cached_file);
    				menu.add(MENU_GROUP_DELETE_CACHE_FILE, position, 0, R.string.audio_context_menu_delete_cached_file);
    			}
    			else if (cacheItem.state == CacheItem.CacheItemState.QUEUED || cacheItem.state == CacheItem.CacheItemState.DOWNLOADING)
    			{
    				menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
    			}
    			else
    			{
    				menu.add(MENU_GROUP_CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_cache_and_play);
    				menu.add(MENU_GROUP_DOWNLOAD_TRACK, position, 0, R.string.audio_context_menu_download);
    			}
    		}
		}
    }
	
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	// onCreateItemContextMenu stores the track position as the item id. The group id picks the
    	// action.
    	int selectedIndex = item.getItemId();
    	if (selectedIndex != -1)
    	{
	    	switch (item.getGroupId())
	    	{
	    	case MENU_GROUP_SET_RINGTONE:
	    		if (ringtoneAllowed)
	    		{
					// Write-settings access is checked first. requestSettingsPermission comes back
					// through onActivityResult and then calls requestStoragePermission with the
					// same code and index.
					if (canWriteSettings())
					{
		    			// Codes 1, 2 and 3 stand for ringtone, notification and alarm. They must
		    			// match the switches in requestStoragePermission and
		    			// onRequestPermissionsResult.
		    			requestStoragePermission(1, selectedIndex);
					}
					else
					{
						requestSettingsPermission(1, selectedIndex);						
					}
	    		}
	        	break;
	    	case MENU_GROUP_SET_NOTIFICATION:
	    		if (notificationAllowed)
	    		{
					if (canWriteSettings())
					{
		    			requestStoragePermission(2, selectedIndex);
					}
					else
					{
						requestSettingsPermission(2, selectedIndex);						
					}
	    		}
	    		break;
	    	case MENU_GROUP_SET_ALARM:
	    		if (alarmAllowed)
	    		{
					if (canWriteSettings())
					{
		    			requestStoragePermission(3, selectedIndex);
					}
					else
					{
						requestSettingsPermission(3, selectedIndex);						
					}
	    		}
	    		break;
	    	case MENU_GROUP_SHOW_TRACK_INFO:
		        if (playlist != null)
		        {
		        	AudioItem audioItem = playlist.getItem(selectedIndex);
			    	if (audioItem != null)
			    	{
			    		// pendingItem must be set before showDialog, because onPrepareDialog reads
			    		// it to start the lookup.
			    		pendingItem = audioItem;
			    		showDialog(DIALOG_GET_TRACK_INFO);
			    	}
		        }
		        break;
	    	case MENU_GROUP_SHARE:
	    		if (shareAllowed)
	    		{
	        		Intent intent = null;
			        if (playlist != null)
			        {
			        	AudioItem audioItem = playlist.getItem(selectedIndex);
				    	if (audioItem != null)
				    	{
				    		String text = describeItem(audioItem);
				    		if (text.length() == 0)
				    		{
				    			text = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
				    		}
				    		intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
				    	}
				    	else
				    	{
			    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
			        }
		        	else
		        	{
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
			        if (intent != null)
			        {
	        			startActivity(intent);
	        		}
        		}
	    		break;
	    	case MENU_GROUP_CACHE_AND_PLAY:
	    		if (playlist != null)
    			{
    				AudioItem audioItem = playlist.getItem(selectedIndex);
    				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
    				{
	    				int requestCode = IdGenerator.nextId();
	    				
						// Two PendingIntents go to the same service, and Intent equality ignores
						// extras. Request codes from IdGenerator.nextId() keep them apart as long
						// as the codes differ.
						Playlist servicePlaylist = playlist;
						// The title extra is added only when it is non-empty, so the service never
						// receives an empty TITLE.
						String itemTitle = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev677517.app697167.audio.action.PLAY", null, this, AudioService.class);
		                playIntent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", selectedIndex);
		                playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
		                if (servicePlaylist != null)
		                {
				    		// The playlist is identified by its id and the manager prefix rather
				    		// than being passed as an object.
				    		playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_ID", servicePlaylist.id);
		                }
						playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_MANAGER_PREFIX", Audio218834_PlaylistManager.getPrefix());
		    			if (itemTitle != null && !itemTitle.isEmpty())
		    			{
		    				playIntent.putExtra("com.mivorio.dev677517.app697167.extra.TITLE", itemTitle);
		    			}
		                // The play intent carries a way to reload this playlist from its file, so
		                // the player can rebuild it when the download finishes.
		                Intent loadIntent = Audio218834_PlaylistManager.createLoadIntent(this, "Audio218834_playlist.json");
		                // FLAG_IMMUTABLE stops whoever sends these PendingIntents from changing
		                // their extras.
		                playIntent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent startPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (startPendingIntent != null)
						{
							// A bound cache service is called directly. Otherwise the same request
							// goes out as a DOWNLOAD intent with the play intent to fire
							// afterwards.
							if (audioCacheService != null)
							{
								audioCacheService.downloadWithOptions(audioItem.uri, false, true, startPendingIntent);
							}
							else
							{
								// Set up a download request
								Intent downloadIntent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY_INTENT", startPendingIntent);
								startService(downloadIntent);
							}
							getEventAction();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();						
						}
    				}
    			}
	    		break;
	    	case MENU_GROUP_DOWNLOAD_TRACK:
	    		if (playlist != null)
    			{
    				AudioItem audioItem = playlist.getItem(selectedIndex);
    				// Same eligibility test as cache-and-play. A plain download carries no play
    				// intent, and AUTOPLAY is false in the intent path.
    				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
    				{
    					if (audioCacheService != null)
    					{
	    		    		audioCacheService.download(audioItem.uri);
    					}
						else
						{
							// Set up a download request
							Intent downloadIntent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
    				}
    			}
	    		break;
	    	case MENU_GROUP_CANCEL_DOWNLOAD:
	    		// Cancelling needs the bound service. There is no intent fallback, so the entry
	    		// does nothing while the service is unbound.
	    		if (playlist != null && audioCacheService != null)
    			{
    				AudioItem audioItem = playlist.getItem(selectedIndex);
    				if (audioItem != null)
    				{
    		    		audioCacheService.cancelDownload(audioItem.uri);
    				}
    			}
	    		break;
	    	case MENU_GROUP_DELETE_CACHE_FILE:
	    		if (playlist != null)
    			{
    				AudioItem audioItem = playlist.getItem(selectedIndex);
    				if (audioItem != null)
    				{
    					if (audioCacheService != null)
    					{
	    		    		audioCacheService.deleteCachedFile(audioItem.uri);
    					}
						else
						{
							// Set up a delete request
							Intent deleteIntent = new Intent("com.mivorio.dev677517.app697167.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
    				}
    			}
	    		break;
	    	case MENU_GROUP_PAUSE:
            	if (audioService != null && playlist != null)
            	{
    	        	// Pause and stop act only when the row is the current track of the playlist
    	        	// the service is playing. Other rows ignore the command.
    	        	if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
    	        	{
                	   	audioService.startPosition = 0;
            		   	audioService.setAutoPlay(false);
            			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    		    	startService(pauseIntent);
    	        	}
    			}
	        	break;
	    	case MENU_GROUP_PLAY:
	    	// Playing a cached file goes through the same playTrack call as a plain play.
	    	case MENU_GROUP_PLAY_CACHED_FILE:
		    	playTrack(selectedIndex);
            	getEventAction();
            	getActivityTitleForAnalytics();
            	break;
	    	case MENU_GROUP_STOP:
            	if (audioService != null && playlist != null)
            	{
    	        	if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
    	        	{
                	   	audioService.startPosition = 0;
            		   	audioService.setAutoPlay(false);
            			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    		    	startService(stopIntent);
    	        	}
    			}
	        	break;
	    	case MENU_GROUP_RESTART:
            	if (audioService != null && playlist != null)
            	{
            		boolean changed = false;
    	        	// For the playing track the player seeks to 0 and the cached resume point is
    	        	// reset. For any other track only the cached resume point is reset, and only
    	        	// when the cache service is bound.
    	        	if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
    	        	{
                	   	audioService.startPosition = 0;
            		   	audioService.setAutoPlay(false);
            		   	// seekTo(0) applies only to the playing track. The cache record below is
            		   	// reset as well when the cache service is bound.
            		   	audioService.seekTo(0);
            			if (audioCacheService != null)
            			{
            				audioCacheService.setProgress2(playlist.getUri(selectedIndex), 0);
            			}
            			changed = true;
			    	}
    	        	else if (audioCacheService != null)
    	        	{
    	        		audioCacheService.setProgress2(playlist.getUri(selectedIndex), 0);
    	        		changed = true;
    	        	}
					// The list is redrawn only when a position actually changed, so its resume
					// markers update.
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
    			}
	        	break;
	    	default:
	    		// Unknown groups go to super. Handled groups leave the switch and return true.
	    		return super.onContextItemSelected(item);
	    	}
    	}
    	else
    	{
    		return super.onContextItemSelected(item);
    	}
    	
    	return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	// Save the current dialog state
    	super.onSaveInstanceState(outState);
    	if (pendingItem != null)
    	{
    		// Saved only while a lookup is running. onCreate treats its presence as busy and loads
    		// the playlist with a maximum age of 0.
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	// These keys must match the ones read back in onCreate, spelling included.
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is stored only while the info dialog is up. Otherwise onCreate reads
    	// the default 0.
    	if (showingTrackInfo && trackInfoView != null)
    	{
   			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The field is updated too, so it matches the value just saved.
				trackInfoScrollY = scrollView.getScrollY();
		    	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);

    	// These three flags restore the refresh action and its progress after recreation without
    	// recomputing them.
    	outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefresh);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The index is set before the adapter lookup. A null playlist still lets the adapter
			// decide whether the row exists.
			playlist.setCurrentIndex(position);
		}
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, which may hold the service's playlist instance after
		// onServiceConnected or a merge.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
    	// Nothing is sent when the row has no item or the service is not connected yet.
    	if (item != null && audioService != null)
    	{
        	// The playlist is handed over first, so the TRACK_INDEX extra refers to this
        	// playlist's order, shuffled or not.
        	audioService.setPlaylist(playlist);
        	audioService.startPosition = 0;
        	audioService.setAutoPlay(false);
			// getPlayAction and the service class come from the bound instance, so the intent
			// targets the running service.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the view makes the next updateSeekBar treat the title as stale and reload it
			// from the service's now-playing text.
			trackTitleView = null;
			// The play intent doubles as the bind intent when no connection exists yet. Otherwise
			// the controls are refreshed straight away.
			if (!serviceBound)
	    	{
	    		// bindRequested is set so that onStart does not start a second bind while this one
	    		// is pending.
	    		bindRequested = true;
	        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    	}
			else
			{
				updateSeekBar();
			}
    	}
	}
	
    private Playlist.RepeatMode getRepeatMode()
    {
   		// The order is: saved preference, then playlist, then service, then OFF.
   		// getSavedRepeatMode returns null only when getPrefs() does.
   		Playlist.RepeatMode mode = getSavedRepeatMode();
   		if (mode == null)
   		{
	        if (playlist != null)
	        {
	        	mode = playlist.repeatMode;
	        }
	        else if (audioService != null)
	        {
		    	mode = audioService.getRepeatMode();
	        }
	        else
	        {
	        	mode = Playlist.RepeatMode.OFF;
	        }
   		}
   		return mode;
    }
    
    private Playlist.ShuffleMode getShuffleMode()
    {
   		// getSavedShuffleMode returns the stored or default name whenever prefs exist. The
   		// playlist and service fallbacks are reached only when getPrefs() returns null.
   		Playlist.ShuffleMode mode = getSavedShuffleMode();
   		if (mode == null)
   		{
	        if (playlist != null)
	        {
	        	mode = playlist.shuffleMode;
	        }
	        else if (audioService != null)
	        {
	        	mode = audioService.getShuffleMode();
	        }
	        else
	        {
	        	mode = Playlist.ShuffleMode.SEQUENTIAL;
	        }
   		}
   		return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
    	SharedPreferences prefs = getPrefs();
    	Playlist.RepeatMode mode;
    	if (prefs != null)
    	{
    		// A stored name this enum lacks makes valueOf throw IllegalArgumentException.
    		mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    	}
    	else
    	{
    		mode = null;
    	}
    	return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
    	SharedPreferences prefs = getPrefs();
    	Playlist.ShuffleMode mode;
    	if (prefs != null)
    	{
    		// SEQUENTIAL is the default when nothing is stored. A stored name the enum lacks makes
    		// valueOf throw IllegalArgumentException.
    		mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    	}
    	else
    	{
    		mode = null;
    	}
    	return mode;
    }

    private void saveScrollPosition()
    {
    	if (layoutManager != null)
    	{
    		// The first fully visible row is saved. NO_POSITION, for example with an empty list,
    		// stores 0.
    		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (index == RecyclerView.NO_POSITION)
    		{
    			index = 0;
    		}
    		
	    	// getPreferences(MODE_PRIVATE) is this activity's own file, separate from the mode
	    	// preferences in getPrefs().
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null)
	    	{
	    		SharedPreferences.Editor spe = prefs.edit();
	        	if (spe != null)
	        	{
	        		spe.putInt("listIndex", index);
	                if (playlist != null)
	                {
	            		// playerState and currentTrack are stored next to the list index, but
	            		// restoreScrollPosition reads only listIndex.
	            		spe.putString("playerState", playlist.playerState.name());
	                	spe.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	                // commit writes synchronously, so the values are on disk before onPause
	                // returns.
	                spe.commit();
	        	}
	    	}
    	}

    }
    
    private void restoreScrollPosition()
    {
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null)
    	{
    		// The default of 0 scrolls to the top when nothing has been saved yet.
    		int index = prefs.getInt("listIndex", 0);
    		if (layoutManager != null)
    		{
    			layoutManager.scrollToPosition(index);
    		}
    	}
    }
    
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
        	return;
        }
    	if (recyclerView.getAdapter() == null)
    	{
	    	// The adapter is created once. Later refreshes only swap its playlist, which keeps the
	    	// view and its listeners.
	    	PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218827);
	    	// this is passed for three parameters, because the activity implements both
	    	// PlaylistAdapter listener interfaces as well as being the context.
	    	recyclerView.setAdapter(adapter);
    	}
    	else
    	{
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null)
        	{
        		adapter.setPlaylist(playlist);
        	}
    	}
    	// Scrolling runs after the adapter has the playlist, so the saved row index exists.
    	restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
        	// AutoPlayTrack from the launching intent wins over refreshPending. Both are cleared
        	// even when the play condition fails, so a later refresh cannot start playback
        	// unexpectedly.
        	if (autoPlayTrack >= 0)
        	{
        		boolean isPlayingThis = playlist.matches(audioService.getPlaylist());
        		// && binds tighter than ||. The auto-play runs when the service is stopped, or
        		// when it is paused on a different playlist. A track paused in this playlist is
        		// never replaced.
        		if (audioService.isStopped() || audioService.isPaused() && !isPlayingThis)
        		{
            		playTrack(autoPlayTrack);
        		}
        		autoPlayTrack = -1;
        		refreshPending = false;
        	}
        	else if (refreshPending)
            {
        		// Same test as above. A stopped service plays index 0, a service paused on another
        		// playlist plays it, and a service paused on this playlist, or one that is
        		// playing, is left alone.
        		boolean isPlayingThis = playlist.matches(audioService.getPlaylist());
        		if (audioService.isStopped() || audioService.isPaused() && !isPlayingThis)
        		{
            		playTrack(0);
        		}
        		refreshPending = false;
            }
        }
    }
    
    private void resetProgress()
    {
        if (seekBar == null)
        {
        	// Unlike updateSeekBar, this keeps a cached seekBar and looks it up only when it is
        	// null.
        	seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
		if (seekBar != null)
		{
        	seekBar.setProgress(0);
		}
    	setCurrentTime("0:00");
    }
    
    private void updateSeekBar()
    {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
	        // Without a bound service, or while it plays another playlist, the whole control strip
	        // resets to an idle "0:00 / no track" state and the list is redrawn.
	        if (audioService == null || !isPlayingCurrentPlaylist())
	        {
	        	seekBar.setEnabled(false);
	        	seekBar.setProgress(0);
	        	updatePlayPause(false);
	        	setCurrentTime("0:00");
	        	setTotalTime("0:00");
	        	setTrackTitle(getString(R.string.no_track));
	        	stopBlink();
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	if (adapter != null)
	        	{
	        		adapter.notifyDataSetChanged();
	        	}
	        	return;
	        }
	        else
	        {
	        	seekBar.setEnabled(true);
	        }
	        if (audioService.hasTrack())
	        {
	        	// The maximum is set from getDuration before the progress, so the position is not
	        	// clamped against an older maximum.
	        	seekBar.setMax(audioService.getDuration());
	        	// The service text replaces the title only when the view was reset, nothing is
	        	// shown, or the no-track placeholder is showing. A shown error message is left in
	        	// place.
	        	if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
	    	    {
	        		setTrackTitle(audioService.getNowPlayingText());
	    	    }
	        	// getPosition returns -1 when the player has no position, and the bar and label
	        	// then show 0 and 0:00.
	        	int currentPos = audioService.getPosition();
	        	if (currentPos != -1)
	        	{
	                seekBar.setProgress(currentPos);
	    			setCurrentTime(TimeFormat.format(currentPos));
	        	}
	        	else
	        	{
	                seekBar.setProgress(0);
	    			setCurrentTime("0:00");
	        	}
	        	// A duration of -1 shows 0:00 as the total.
	        	int totalTime = audioService.getDuration();
	        	if (totalTime != -1)
	        	{
	    			setTotalTime(TimeFormat.format(totalTime));
	        	}
	        	else
	        	{
	    			setTotalTime("0:00");
	        	}

	            if (audioService.isPlaying())
	            {
	            	// This starts the once-a-second loop in progressUpdater. The loop re-posts
	            	// itself only while the service reports playing.
	            	seekBar.postDelayed(progressUpdater, 1000);
	            }
	        }
	        else
        	{
                seekBar.setProgress(0);
        	}

	        // A new listener replaces the previous one on every call.
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	        {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// setProgress calls from code also reach this listener. Only user drags seek,
					// which avoids feeding positions back into the player.
					if (fromUser)
					{
						if (audioService != null)
						{
							// The label follows the thumb even when another playlist is playing,
							// but only this playlist's playback is seeked.
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
					    	setCurrentTime(TimeFormat.format(progress));
						}
					}
				}
	        });
	        // updatePlayPause checks again that this playlist is the one playing, so another
	        // playlist's playback still shows the play button.
	        updatePlayPause(audioService.isPlaying());
		}
    }

    private boolean isPlayingCurrentPlaylist()
    {
    	boolean isCurrentPlaylist;
        // False without both a service and a playlist. Otherwise the result is playlist.matches on
        // the service's playlist, which may be null.
        if (audioService == null || playlist == null)
        {
        	isCurrentPlaylist = false;
        }
        else if (playlist.matches(audioService.getPlaylist()))
        {
        	isCurrentPlaylist = true;
        }
        else
        {
        	isCurrentPlaylist = false;
        }
        return isCurrentPlaylist;
    }

    private void savePlaylist()
    {
	    Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218834.PlaylistManager.action.SAVE", null, this, Audio218834_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", "Audio218834_playlist.json");
	    // The playlist is handed to the manager before the SAVE intent is sent, so the service
	    // saves this instance.
	    Audio218834_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
    private void setTotalTime(String totalTimeString)
    {
		if (totalTimeView  == null)
		{
			totalTimeView  = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView  != null)
		{
			totalTimeView.setText(totalTimeString);
		}
    }
    
    private void setCurrentTime(String currentTimeString)
    {
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTimeString);
		}
    }
    
    private void setTrackTitle(String trackTitleString)
    {
    	// statusText is updated even when the view cannot be found, so later comparisons see the
    	// intended text.
    	statusText = trackTitleString;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitleString);
		}
    }

    private void updatePlayPause(boolean isPlaying)
    {
    	// The pause button shows only when the service is playing this screen's playlist. Any
    	// other case shows play.
    	boolean useThis = isPlaying && isPlayingCurrentPlaylist();
    	if (playButton == null)
    	{
        	playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null)
    	{
    		if (useThis)
    		{
	        	playButton.setVisibility(View.GONE);
    		}
    		else
    		{
	        	playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (pauseButton == null)
    	{
        	pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null)
    	{
    		if (useThis)
    		{
	        	pauseButton.setVisibility(View.VISIBLE);
    		}
    		else
    		{
	        	pauseButton.setVisibility(View.GONE);
    		}
    	}
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
    	ImageButton shuffleImageView = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (shuffleImageView != null)
    	{
    		int newColor;
    		boolean colorful;
	        // A null shuffleMode makes the switch throw NullPointerException.
	        switch (shuffleMode)
	        {
	        // SEQUENTIAL resets the drawable and dims it. SHUFFLE keeps the drawable and uses the
	        // full color.
	        case SEQUENTIAL:
    			shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			newColor = inactiveColor;
    			colorful = true;
	            break;
	        case SHUFFLE:
	            newColor = normalColor;
	            colorful = true;
	            break;
	        // Unknown modes reset the drawable and dim it, and the filter after the switch is
	        // skipped.
	        default:
    			shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    			colorful = false;
    			newColor = -1;
	            break;
	        }
	        if (colorful)
	        {
    			shuffleImageView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
	        }
    	}
    }
   
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
    	ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
    	if (repeatImageView != null)
    	{
    		int newColor;
    		boolean colorful;
	        switch (repeatMode)
	        {
	        case OFF:
    			// OFF dims the plain drawable, ONE_TRACK switches to the repeat-one drawable at
    			// full color, and ALL_TRACKS uses the plain drawable at full color.
    			repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			newColor = inactiveColor;
    			colorful = true;
	            break;
	        case ONE_TRACK:
    			repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    			newColor = normalColor;
    			colorful = true;
	            break;
	        case ALL_TRACKS:
    			repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            repeatImageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
    			newColor = normalColor;
    			colorful = true;
	            break;
	        default:
    			repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	            newColor = -1;
	            colorful = false;
	            break;
	        }
	        if (colorful)
	        {
    			repeatImageView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
	        }
    	}
    }
    
    /**
     * Empty or null text is ignored. One Toast object is reused, so a quick series of mode changes
     * replaces the visible text instead of queueing a toast for each change.
     */
    private void showToast(String text)
    {
    	if (text == null || text.length() == 0)
    	{
    		return;
    	}
    	if (toast == null)
    	{
    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	}
    	if (toast != null)
    	{
    		toast.setText(text);
    		toast.show();
    	}
    }
    
    private SharedPreferences getPrefs()
    {
    	// A named preferences file, shared with any other component that opens the same name. It
    	// is separate from getPreferences in saveScrollPosition.
    	return getSharedPreferences("com.mivorio.dev677517.app697167.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The local playlist is shuffled first. The service's copy is shuffled only when it does not
     * already share order with it, which avoids a second, different shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
        	playlist.shuffleMode = shuffleMode;
        	// Only switching to SHUFFLE reorders the list. Switching back to SEQUENTIAL changes
        	// only the mode field.
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        	{
        		playlist.shuffle();
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) adapter.notifyDataSetChanged();
        	}
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
        	servicePlaylist.shuffleMode = shuffleMode;
        	// When the service holds this very instance, it already has the new order after the
        	// shuffle above, so hasSameOrder prevents a second, different shuffle.
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
        	{
        		servicePlaylist.shuffle();
        	}
        }
    	// The icon is updated before the preference is written. It uses the argument, not
    	// getShuffleMode.
    	updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
    		SharedPreferences.Editor spe = prefs.edit();
        	if (spe != null)
        	{
            	spe.putString(PREFS_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode reads the new value.
                spe.commit();
        	}
        }

        if (toastText != null && toastText.length() > 0)
        {
        	showToast(toastText);
        }
    }
    
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // The service gets the mode even when the screen has no playlist. The menu handler only
        // calls this when a playlist exists.
        if (audioService != null)
        {
        	audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
        	playlist.repeatMode = repeatMode;
        }
    	updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
    		SharedPreferences.Editor spe = prefs.edit();
        	if (spe != null)
        	{
            	// Committed before the toast, so a following getRepeatMode reads the new mode.
            	spe.putString(PREFS_REPEAT_MODE, repeatMode.name());
                spe.commit();
        	}
        }
        if (toastText != null && toastText.length() > 0)
        {
        	showToast(toastText);
        }
    }

	@Override
	public void onStart()
	{
		super.onStart();
		
        // Reloaded on every start, so a change made in the preferences screen applies when the
        // user returns.
        playbackMode = PodcastPreferences.getPlaybackMode(this);
    	// bindRequested stops a second bind while the first is still waiting for
    	// onServiceConnected. onStop clears both flags so the next start binds again.
    	if (!serviceBound && !bindRequested)
    	{
    		bindRequested = true;
	        // The START action with player type 0 serves as the bind intent here. playTrack binds
	        // with its PLAY intent instead.
	        Intent intent = new Intent("com.mivorio.dev677517.app697167.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	}

    	if (serviceReceiver == null)
    	{
			// These actions match the ones the receiver compares against, so an action added here
			// also needs a branch there.
			IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.broadcast.STATE_CHANGED");
    		filter.addAction("com.mivorio.dev677517.app697167.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.mivorio.dev677517.app697167.broadcast.POSITION_CHANGED");
    		filter.addAction("com.mivorio.dev677517.app697167.broadcast.TRACK_CHANGED");
    		filter.addAction("com.mivorio.dev677517.app697167.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		serviceReceiver = new AudioServiceReceiver();
		    if (serviceReceiver != null)
    		{
		    	localBroadcast.registerReceiver(serviceReceiver, filter);
    		}
    	}

    	if (ringtoneReceiver == null)
    	{
			IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.mivorio.dev677517.app697167.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null)
    		{
		    	localBroadcast.registerReceiver(ringtoneReceiver, filter);
    		}
    	}

    	if (playlistReceiver == null)
    	{
			IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.Audio218834.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.mivorio.dev677517.app697167.Audio218834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.mivorio.dev677517.app697167.Audio218834.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.mivorio.dev677517.app697167.Audio218834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.mivorio.dev677517.app697167.Audio218834.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null)
    		{
		    	localBroadcast.registerReceiver(playlistReceiver, filter);
    		}
    	}

    	if (cacheReceiver == null)
    	{
			IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.AudioCache.broadcast.STATUS_CHANGE");
    		filter.addAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.DELETED");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		cacheReceiver = new AudioCacheServiceReceiver();
	    	localBroadcast.registerReceiver(cacheReceiver, filter);
    	}
    	// Paired with the unbind in onStop. Until it connects, the cache entries send intents.
    	bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

	    // This runs before the bind completes. onServiceConnected calls updateSeekBar again once
	    // the service is available.
	    updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved on stop only if the manager reports it unsaved.
		if (playlistExpandable && !Audio218834_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
    	if (cacheTask != null)
    	{
    		// Cancelling makes onPostExecute skip the adapter, and the loop stops at its next item
    		// check.
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}

    	// Both flags reset together, so onStart binds again next time.
    	if (serviceBound || bindRequested)
    	{
        	// Unbinding while only bindRequested is set is valid, because bindService has already
        	// been called.
        	unbindService(playerConnection);
        	serviceBound = false;
        	bindRequested = false;
    	}
		// Receivers registered in onStart are unregistered and nulled here, keeping register and
		// unregister in pairs.
		if (serviceReceiver != null)
		{
			localBroadcast.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The cache connection is unbound every time, since onStart always binds it.
		unbindService(cacheConnection);
		cacheBound = false;
		// The views are looked up again after restart. Nulling trackTitleView also forces
		// updateSeekBar to refresh the title.
		trackTitleView = null;
		seekBar = null;
		
		// Any refresh progress is collapsed. onRestart or onCreate shows it again if an expand is
		// still running or starts a new one.
		hideRefreshItem();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
    public void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so refreshPlaylistView can restore it later.
		saveScrollPosition();
		// Cleared on every pause, including the pause before a configuration change, which comes
		// before onRetainCustomNonConfigurationInstance sets it again.
		retained = false;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Static playlists need no reload. For expandable ones, an EXPANDED status re-expands and
		// SAVED reloads with the 86,400,000 ms limit.
		if (playlistExpandable)
		{
			// AdHelper.reset runs only for expandable playlists.
			AdHelper.reset();
	        // Statuses other than EXPANDED and SAVED leave the playlist as it is.
	        PlaylistStatus status = Audio218834_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED)
	        {
	        	expandPlaylist();
			}
	        else if (status == PlaylistStatus.SAVED)
	        {
	    		loadPlaylist(24 * 3600 * 1000L);
	        }
		}
	}

    @Override
    public void onClick(View view)
    {
    	int position;
    	if (view == null)
    	{
    		return;
    	}
    	
       	switch (view.getId())
    	{
    	case R.id.play:
        	if (audioService != null)
        	{
        		// Play hands the playlist to the service and resumes its current index. Unlike
        		// playTrack, it does not bind or call setAutoPlay.
        		audioService.setPlaylist(playlist);
        		audioService.startPosition = 0;
        	    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        		// Play restarts the playlist's current index, or index 0 without a playlist.
        		if (playlist != null)
        		{
        			// The current index may be -1 when no track was ever chosen, and that value is
        			// sent as TRACK_INDEX.
        			position = playlist.getCurrentIndex();
        		}
        		else
        		{
        			position = 0;
        		}
	    	    intent.putExtra("com.mivorio.dev677517.app697167.extra.TRACK_INDEX", position);
        	    intent.putExtra("com.mivorio.dev677517.app697167.extra.PLAYER_TYPE", 0);
	    		startService(intent);
            	getEventAction();
            	getActivityTitleForAnalytics();
        	}
    		break;
    	case R.id.pause:
	        if (audioService != null)
	        {
	            // Pause and stop work whenever a service is bound, whichever playlist it is
	            // playing.
	            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        }
    		break;
    	case R.id.stop:
	        if (audioService != null)
	        {
	            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        }
    		break;
    	case R.id.prev:
    		// Prev and next drive the player only when it is playing this playlist.
    		if (isPlayingCurrentPlaylist())
    		{
		        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
    		}
    		else
    		{
        		// When another playlist is playing, prev and next only move this list's cursor and
        		// redraw the rows.
        		if (playlist != null)
        		{
        			playlist.previous();
        	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        	        if (adapter != null)
        	        {
        	        	adapter.notifyDataSetChanged();
        	        }
        		}
        		else
        		{
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
    		}
    		break;
    	case R.id.next:
    		if (isPlayingCurrentPlaylist())
    		{
	        	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
    		}
    		else
    		{
        		if (playlist != null)
        		{
        			playlist.next(Playlist.AddMode.MANUAL);
        	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        	        if (adapter != null)
        	        {
        	        	adapter.notifyDataSetChanged();
        	        }
        		}
        		else
        		{
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
    		}
    		break;
    	case R.id.indicator_shuffle:
    		Playlist.ShuffleMode newShuffleMode;
    		String shuffleMessage;
        	// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
        	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        	{
        		newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
        		shuffleMessage = getString(R.string.audio_shuffle_is_on);
        	}
        	else
        	{
        		newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        		shuffleMessage = getString(R.string.audio_shuffle_is_off);
        	}
   			setShuffleMode(newShuffleMode, shuffleMessage);
    		break;
    	case R.id.indicator_repeat:
    		// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
    		Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
    		switch (playlistRepeatMode)
    		{
    		case OFF:
     	    	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    			break;
    		case ONE_TRACK:
     	    	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    			break;
    		case ALL_TRACKS:
     	    	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
    			break;
    		// An unknown mode leaves repeat unchanged and shows no toast.
    		default:
    			break;
    		}
    		break;
    	}
    }

	private void showRefreshItem()
	{
		// Without a menu item yet, progressWhenReady remembers the request. onCreateOptionsMenu
		// replays it once the item exists.
		if (refreshMenuItem != null)
		{
			// Expanding the action view is what shows the progress, and hideRefreshItem collapses
			// it again.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}
	
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Hiding always clears the remembered request, so a later menu build does not show stale
		// progress.
		progressWhenReady = false;
	}
	
	/**
	 * Lines up loadedPlaylist with what the service is playing, then hands loadedPlaylist to the
	 * service with startPosition 0. It returns early without handing over only when the service
	 * holds a different playlist that matches() rejects. When the service has no playlist at all,
	 * loadedPlaylist is still handed over.
	 */
	private void mergePlaylist(Playlist loadedPlaylist)
	{
        // Nothing happens without a service or a loaded playlist. The caller's own fields are
        // already set by then.
        if (audioService == null || loadedPlaylist == null)
        {
        	return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
	        // Playlist.init() runs before every comparison on this path.
	        Playlist.init();
	        // Both receiver branches call mergePlaylist(playlist), so isSameAs here compares the
	        // service copy with the very object passed in. When they are the same object, the
	        // index search below is skipped and only playerState is copied.
	        if (!servicePlaylist.isSameAs(playlist))
	        {
		        if (!servicePlaylist.matches(loadedPlaylist))
		        {
		        	return;
		        }

		        int trackIndex = servicePlaylist.getCurrentIndex();
		        // The service's index is trusted only while it still points at the item the
		        // service reports as current. If it does not, the item is looked up by identity
		        // and then by path. For example, if the service says index 3 but the reloaded list
		        // has that track at 5, indexOf yields 5.
		        if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
		        {
			        // When the service reports no current item, trackIndex becomes -1 and the
			        // loaded playlist keeps its own index.
			        AudioItem audioItem = audioService.getCurrentItem();
			        if (audioItem != null)
			        {
			        	trackIndex = loadedPlaylist.indexOf(audioItem);
			        	if (trackIndex == -1)
			        	{
				        	trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
			        	}
			        }
			        else
			        {
			        	trackIndex = -1;
			        }
		        }
		        // A -1 or out-of-range result leaves loadedPlaylist's own current index untouched
		        // instead of clearing it.
		        if (loadedPlaylist.isValidIndex(trackIndex))
		        {
		        	loadedPlaylist.setCurrentIndex(trackIndex);
		        }
	        }
	        // This is copied whenever the service has a playlist, including the isSameAs case, so
	        // the row icons reflect the live player.
	        loadedPlaylist.playerState = audioService.getState();
        }
        // startPosition 0 follows every hand-over here, as it does in the receiver and in
        // onServiceConnected.
        audioService.setPlaylist(loadedPlaylist);
        audioService.startPosition = 0;
	}

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
    	// The task and pending item are cleared straight away, before the post, so a state save in
    	// between no longer records a running lookup.
    	trackInfoTask = null;
    	pendingItem = null;
    	
       	// Work is posted to the handler created with the activity, so the dialogs change on its
       	// thread. showingTrackInfo is set before showDialog so onPrepareDialog fills the views.
       	if (handler != null)
       	{
	    	handler.post(new Runnable()
	    	{
	    		@Override
	    		public void run()
	    		{
	    	    	// The progress dialog is removed before the fields are filled, so it is never
	    	    	// on screen together with dialog 2.
	    	    	removeDialog(DIALOG_GET_TRACK_INFO);
	    	    	populateTrackInfo(audioItem, metadata);
	    	    	// A fresh result always opens scrolled to the top.
	    	    	trackInfoScrollY = 0;
	    	    	showingTrackInfo = true;
	    	    	showDialog(DIALOG_SHOW_TRACK_INFO);
	    	    	isDifferentHtml(audioItem.uri);
	    		}
	    	});
       	}    	
    }
    
    private void populateTrackInfo(AudioItem audioItem, TrackMetadata metadata)
    {
    	// Identity check: only the shared empty instance counts as no metadata.
    	if (metadata == null || metadata == TrackMetadata.empty())
    	{
    		// Without metadata, only the title and the shoutcast field are set here. The shared
    		// lines after the branch fill in the rest.
    		trackInfoTitle = audioItem.title;
    		trackInfoShoutcast = "";
    	}
    	else
    	{
    		// For example, item title "Radio" with song title "Tune" gives "Radio", two line
    		// separators, then "Tune". An empty song title gives just "Radio".
    		String delimiter = System.getProperty("line.separator");
    		// With a stream song title, the result is the item title, two line separators, then
    		// the song. Artist, album and year are always cleared here.
    		trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + delimiter + delimiter + metadata.getSongTitle() : audioItem.title;

    		// A status of 0 reads as offline and any other value as online. The following lines
    		// give current and unique listeners, peak, maximum and bitrate, one per line.
    		StringBuilder builder = new StringBuilder()
    			.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
    			.append(delimiter).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
    			.append(delimiter).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
    			.append(delimiter).append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
    			.append(delimiter).append(getString(R.string.metadata_bitrate, metadata.bitrate));
    		trackInfoShoutcast = builder.toString();
    	}
		// Artist, album and year are cleared on both paths, so dialog 2 never shows tags from a
		// previous file.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
    }

    // The track-info helpers call these at the points where showTrackInfo clears the task, resets
    // the scroll offset and posts its work.
    void clearTrackInfoTask()
    {
    	trackInfoTask = null;
    	pendingItem = null;
    }

    void resetTrackInfoScroll()
    {
    	trackInfoScrollY = 0;
    }

    void postTrackInfo()
    {
    	// Nothing to post: the helpers already run on the handler's thread.
    }
    
    /**
     * True from just before dialog 2 is set up until it is closed with OK or cancelled. It is
     * saved and restored with the bundle.
     */
    boolean showingTrackInfo;
    /**
     * The text fields are read by onPrepareDialog, filled by populateTrackInfo or the helpers, and
     * saved and restored with the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item being looked up. It is set before dialog 3 is shown and cleared when the task
     * finishes, is cancelled, or fails to open its asset.
     */
    AudioItem pendingItem;
    /**
     * Holds the running lookup, either a MetadataLoader or a TrackInfoReader, so that it can be
     * cancelled.
     */
    AsyncTask<Object, Void, ?> trackInfoTask;
    private View trackInfoView;
	private Toast toast = null;
    
    /**
     * volatile so that a write from another thread is visible to isDifferentHtml.
     */
    volatile String lastBadHtml;
    
    private boolean isCachedFile(String filePath)
    {
    	// The cached file for a track is checked under the name the cache service derives from the
    	// path.
    	return audioCacheService != null && filePath != null && filePath.length() > 0
    			&& new File(audioCacheService.getFilePath(filePath)).exists();
    }
    
    private boolean isDifferentHtml(String htmlUrl)
    {
    	// A null url counts as not different, so no stream fetch starts for it. For example, a
    	// null lastBadHtml with a non-null url gives true.
    	return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    // Synchronizes the cache states of the playlist items with the files on disk and the player state
    final class CacheStateTask extends AsyncTask
    {
    	/**
    	 * Runs off the main thread. It brings each item's cache record in line with the file on
    	 * disk and with the player's state, and reports whether anything changed.
    	 */
    	@Override
    	protected final Object doInBackground(Object[] params)
    	{
    		boolean changed = false;
    		// A playlist and a cache service are both needed. Otherwise false is returned and the
    		// rows are not redrawn.
    		if (playlist != null && audioCacheService != null)
    		{
    			// Storage and network state are read once per run, not once per item.
    			boolean storageReady = NetworkCheck.isStorageReady();
    			boolean online = NetworkCheck.isOnline();
    			if (audioService != null)
    			{
    				// isCurrent decides whether the live player state may overwrite any item's
    				// record in this pass.
    				boolean isCurrent = playlist.matches(audioService.getPlaylist());
    				// When the service plays another playlist, AudioItem.empty() is compared
    				// instead, so no item here counts as current.
    				AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
    				int count = playlist.size();
    				// isCancelled is checked before each item, so onStop's cancel stops the loop
    				// between items.
    				for (int i = 0; i < count && !isCancelled(); i++)
    				{
    					AudioItem audioItem = playlist.getItem(i);
    					if (audioItem != null)
    					{
    						String path = audioItem.uri;
    						// isSameItem against AudioItem.empty() picks out the player's current
    						// track in this list.
    						boolean isCurrentItem = audioItem.isSameItem(currentItem);
    						if (audioCacheService.containsItem(path))
    						{
    							CacheItem cacheItem = audioCacheService.getCacheItem(path);
    							if (cacheItem.cached)
    							{
    								// A record marked downloaded whose file is gone, or whose
    								// storage is not ready, loses the flag.
    								if (!(storageReady && isCachedFile(cacheItem.fileName)))
    								{
    									audioCacheService.setItemFlag(path, false);
    									changed = true;
    								}
    							}
    							else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
    							{
    								// A DOWNLOADED state without the flag gets the flag back if
    								// the file exists. Otherwise it falls back to NONE.
    								if (storageReady && isCachedFile(cacheItem.fileName))
    								{
    									audioCacheService.setItemFlag(path, true);
    								}
    								else
    								{
    									audioCacheService.setItemStatus(path, CacheItem.CacheItemState.NONE);
    								}
    								changed = true;
    							}
    							// The state is read from the record fetched before the flag
    							// changes above. The queued and stale-playing checks use that
    							// earlier state.
    							CacheItem.CacheItemState state = cacheItem.state;
    							// Queued items start downloading only while online, and only if
    							// they are cacheable and not live.
    							if (online && state == CacheItem.CacheItemState.QUEUED)
    							{
    								if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
    								{
    									audioCacheService.download(audioItem.uri);
    								}
    							}
    							else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!isCurrent || !isCurrentItem))
    							{
    								// A record still showing PLAYING or STREAMING for a track that
    								// is no longer current becomes STOPPED.
    								audioCacheService.setItemStatus(path, CacheItem.CacheItemState.STOPPED);
    								changed = true;
    							}
    						}
    						// The current item is then set from the live player: STREAMING or
    						// PLAYING while playing, PAUSED while paused.
    						if (isCurrent && isCurrentItem)
    						{
    							CacheItem.CacheItemState newState;
    							if (audioService.isPlaying())
    							{
    								if (audioService.isStreaming())
    								{
    									newState = CacheItem.CacheItemState.STREAMING;
    								}
    								else
    								{
    									newState = CacheItem.CacheItemState.PLAYING;
    								}
    							}
    							else
    							{
    								// The current item that is neither playing nor paused keeps
    								// whatever state the checks above left.
    								if (!audioService.isPaused())
    								{
    									continue;
    								}
    								newState = CacheItem.CacheItemState.PAUSED;
    							}
    							audioCacheService.setItemStatus(path, newState);
    							changed = true;
    						}
    					}
    				}
    			}
    			else
    			{
    				// Without a player, only the downloaded flag and file presence are reconciled;
    				// play states are left alone.
    				int count = playlist.size();
    				// Same per-item cancel check as the loop above.
    				for (int i = 0; i < count && !isCancelled(); i++)
    				{
    					AudioItem audioItem = playlist.getItem(i);
    					if (audioItem != null)
    					{
    						String path = audioItem.uri;
    						if (audioCacheService.containsItem(path))
    						{
    							CacheItem cacheItem = audioCacheService.getCacheItem(path);
    							if (cacheItem.cached)
    							{
    								if (storageReady && isCachedFile(cacheItem.fileName))
    								{
    									// A cached item whose file still exists is left alone and
    									// does not count as a change.
    									continue;
    								}
    								audioCacheService.setItemFlag(path, false);
    							}
    							else
    							{
    								if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED)
    								{
    									continue;
    								}
    								if (storageReady && isCachedFile(cacheItem.fileName))
    								{
    									audioCacheService.setItemFlag(path, true);
    								}
    								else
    								{
    									audioCacheService.setItemStatus(path, CacheItem.CacheItemState.NONE);
    								}
    							}
    							changed = true;
    						}
    					}
    				}
    			}
    		}
    		else if (playlist != null)
    		{
    			AudioCacheService service = audioCacheService;
    		}
    		// The boolean is autoboxed into the Object result that onPostExecute casts back.
    		return changed;
    	}

    	@Override
    	protected final void onCancelled()
    	{
    	}

    	@Override
    	protected final void onPostExecute(Object result)
    	{
    		// doInBackground always returns a Boolean, so the cast holds.
    		Boolean changed = (Boolean)result;
    		// A cancelled task never touches the adapter, even when it finished its loop.
    		if (!isCancelled() && changed && recyclerView != null)
    		{
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null)
    			{
    				adapter.notifyDataSetChanged();
    			}
    		}
    	}
    }
}
