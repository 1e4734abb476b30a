/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. onHandleIntent picks a path by action: LOAD reads
 * a file through a PlaylistLoader, EXPAND builds a new playlist from four string-array resources
 * plus the current playlist's settings, and SAVE writes the current playlist. Every state change
 * goes through setStatus, which keeps it in a volatile field and also commits it to private
 * SharedPreferences so that the static helpers can query it without a service instance. A
 * successful load or expand replaces a static playlist shared by all instances, and a CANCEL
 * intent is handled early in onStartCommand, which flags the running loader or expander.
 */
package com.mivorio.dev677517.app697167;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio598353_PlaylistManager extends IntentService
{
	/**
	 * Set after a successful load or expand and read by EXPAND and SAVE, so EXPAND and SAVE depend
	 * on an earlier LOAD in the same process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the value last passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send it so receivers learn which step ended the work.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, to true, and nothing resets it, so it stays set for later
	 * intents on this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread but read and changed from onStartCommand and onDestroy, hence
	 * volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate; every broadcast in this class goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	
	
	public Audio598353_PlaylistManager()
	{
		super("Audio598353_PlaylistManager");
	}
	
	
	
	
	/**
	 * Returns the built playlist, or null when the loader is cancelled or failed, the file is too
	 * old, missing or unreadable. A maxAgeMillisecs of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return null;
		}
		
		try
		{
			// Taken before load() so the time spent loading is not counted toward the file's age.
			long now = System.currentTimeMillis();
			loader.load(this, playlistFilename);
			// Have we been told to stop?
			if (loader.isCancelled() || loader.hasFailed())
			{
				return null;
			}
			
			// If there is a maxAgeMillisecs then check the age and return null if the file is older than this.
			long playlistAge = now - loader.timestamp;
			// Example with the one-day default: a timestamp 90000000 ms before now gives an age of
			// 90000000, above 86400000, so STALE. A negative age, meaning a timestamp later than
			// now, is also treated as stale.
			if (maxAgeMillisecs > 0 && (playlistAge < 0L || playlistAge > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// All good! Convert the loaded data to a Playlist object.
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist here, before onHandleIntent stores it and
			// sends PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// This catch comes before the IOException one, so a missing file reports NOT_FOUND
			// instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING with an error broadcast; only a successful save returns early after the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field; onDestroy does not cancel the loader while status is
			// SAVING, so a save in progress is left to finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	
	
	
	/**
	 * The field is set before the preference is written, so the error broadcasts that follow a
	 * call see the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", status);
	}


	
	
	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs == null)
		{
			return;
		}
		
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if (editor == null)
		{
			return;
		}
		
		editor.putString(key, status.name());
		
		// commit() writes synchronously, so readStatus sees the new status as soon as setStatus
		// returns.
		editor.commit();
	}
	
	
	
	
	private void broadcastPlaylistSaved(String playlistFilename)
	{
		Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", playlistFilename);
    	broadcastManager.sendBroadcast(intent);
	}


	
	
	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS", status.name());

    	if (playlistFilename != null)
    	{
    		intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", playlistFilename);
    	}
    	
    	if (playlistId != null)
    	{
    		intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(intent);
	}



	
	
	
	/**
	 * Action and broadcast strings share this prefix; the extra keys use a different one.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.";
	}
	
	
	/**
	 * The max age of zero turns off the age check in loadPlaylist; a LOAD intent without this
	 * extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.action.LOAD", null, context, Audio598353_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	
	
	/**
	 * Reads the committed preference rather than the instance field, so it reports the last status
	 * even after the service has stopped; Enum.valueOf throws if the stored name matches no
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Fall back to UNKNOWN when no status has been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}



	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is not cancelled so the write can complete; an expander that is
		// pending or running is cancelled in every status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null)
		{
			return;
		}

		String action = intent.getAction();
		
		if ("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			String playlistFilename = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME");
			// A missing extra gives one day, 86400000 ms.
			long playlistMaxAgeMs = intent.getLongExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if (playlistFilename == null || "".equals(playlistFilename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			
			// On a null result the status set inside loadPlaylist (STALE, NOT_FOUND,
			// ERROR_LOADING, or still LOADING after a loader failure) is what PLAYLIST_NOT_LOADED
			// reports.
			Playlist playlist = loadPlaylist(playlistFilename, playlistMaxAgeMs);
			
			// Don't broadcast a result if the service, the loader or the expander has been cancelled.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}

			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before sending, so receivers that call
					// getCurrentPlaylist get the new one.
					Audio598353_PlaylistManager.setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", playlistFilename);
					broadcastIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", playlistFilename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if ("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Works on the static current playlist; with none, the branch ends in ERROR_EXPANDING
			// with no playlist id.
			Playlist playlist = currentPlaylist;
			if (playlist != null)
			{
				String currentPlaylistId = playlist.id;
				// An absent extra gives 0, which is not a valid resource id, so getStringArray
				// below would throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String playlistFilename = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME");
				// A null filename passes this test when the flag is set; savePlaylist then reports
				// ERROR_SAVING.
				boolean savePlaylist = (!"".equals(playlistFilename) && intent.getBooleanExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				Playlist expandedPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Copies the playback modes and owner so the expanded playlist keeps
							// the settings of the one it came from.
							expander.loadMode  = playlist.loadMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.ownerClassName = playlist.ownerClassName;
							
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel from onStartCommand or onDestroy during expand() makes the result
				// discarded as CANCELLED_EXPANDING.
				if (expander == null || !expander.isCancelled())
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio598353_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (savePlaylist)
						{
							// Runs on the same worker thread after PLAYLIST_EXPANDED is sent,
							// moving the status to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}			
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.action.SAVE".equals(action))
		{
			// Saves the static current playlist; if there is none, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancelling is handled in onStartCommand().
			return;
		}
	}



	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach a loader or
	 * expander while the worker is busy with an earlier intent. The intent is still passed to
	 * super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.mivorio.dev677517.app697167.Audio598353.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// The flag is set first so a LOAD or EXPAND that checks it after this point reports a
			// cancellation.
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancel checks for any
			// loader or expander still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
