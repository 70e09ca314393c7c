/*
 * Runs playlist load, expand and save requests one at a time on a background worker, choosing the
 * work by intent action and reporting each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static readStatus
 * helpers can check progress without a service instance. A loaded or expanded playlist becomes the
 * static sharedPlaylist, which a later save writes out and a later expand starts from, so expand
 * needs a prior load or setSharedPlaylist call. Cancel requests are acted on in onStartCommand on
 * the main thread, flagging the running loader or expander while the worker is still busy.
 */
package com.mivorio.dev588280.app927269;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492661_PlaylistManager extends IntentService 
{
	/**
	 * Set only by a cancel request and never cleared, so any load or expand this instance handles
	 * afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Also names the SharedPreferences file that holds the persisted status.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev588280.app927269.Audio492661.PlaylistManager";

	private static final String ACTION_LOAD = "com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SP_STATUS = "STATUS";

	// Maximum playlist age used when a load intent carries no age extra (one day)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives the service instance and is shared with callers of getSharedPlaylist;
	 * it is replaced after each successful load or expand.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError copies its current name into error intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Written by load and save on the worker thread and cancelled from onStartCommand or onDestroy
	 * on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	public Audio492661_PlaylistManager()
	{
		// IntentService gives this name to its worker thread.
		super("Audio492661_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio492661_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 fails the maxAgeMilli > 0 test in load, so the file is accepted whatever
		// its age; only intents without this extra get the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when loading is cancelled, fails or finds a stale file; each case sets a status
	 * except cancellation, which leaves LOADING for onHandleIntent to turn into CANCELLED_LOADING.
	 */
	private Playlist load(String filename, long maxAgeMilli)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try 
			{
				// Taken before loading, so the age below is measured from the start of the
				// request.
				long timeRef = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// Do not attempt any further processing of the loaded playlist if loading was cancelled or failed
				//
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// With a one-day limit (86400000), a file stamped 90000000 ms before timeRef is
				// over the limit and gives STALE; a stamp later than timeRef gives a negative age,
				// also STALE.
				long ageMilli = timeRef - loader.timestamp;
				
				if (maxAgeMilli > 0)
				{
					if (ageMilli < 0 || ageMilli > maxAgeMilli)
					{
						setStatus(PlaylistStatus.STALE);
						
						// Return null playlist if file is older than max age setting
						return null;
					}
				}
				
				playlist = loader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// Only a fresh playlist reaches the audio service; stale, failed and cancelled
				// loads have already returned.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing is stored; a stored value must be an exact PlaylistStatus
	 * name, since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains(SP_STATUS))
		{
			ps = PlaylistStatus.valueOf(sharedPreferences.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return ps;
	}
	
	public static String getPackagePrefix()
	{
		return PACKAGE_NAME + ".";
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus ps = readStatus(contextWrapper);
		
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus ps = readStatus(contextWrapper);
		
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Null or empty input is reported as ERROR_SAVING with an error broadcast; otherwise the
	 * playlist is written through a PlaylistLoader wrapping it, and success sends PLAYLIST_SAVED
	 * with the filename.
	 */
	private void save(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the shared loader field, where onDestroy finds it; while status is SAVING,
			// onDestroy does not mark it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader == null)
			{
				return;
			}
			
			try 
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Every status change goes through here so the field and the persisted copy stay in step.
	 */
	private void setStatus(PlaylistStatus ps)
	{
		status = ps;
		
		change_saved_status(ps);
	}

	private void change_saved_status(PlaylistStatus ps)
	{
		final SharedPreferences sharedPreferences = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit(); 
			if (editor != null)
			{
				editor.putString(SP_STATUS, ps.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so setStatus must be called first; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while status is SAVING, so only loads are cut short here; the
		// expander is cancelled whenever it is running or pending.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Called on the worker thread for one queued intent at a time; cancel intents arrive here too,
	 * but their work is already done in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = load(filename, maxAgeMilli);
					
					// Checked after load returns: a cancel from onStartCommand sets the flag or
					// marks the loader, and either outranks the playlist result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else
					{
						// Reached for stale, missing or unreadable files; receivers tell these
						// apart by the STATUS extra.
						if (playlist == null)
						{
							Intent loadFailedLocalIntent = new Intent();
							loadFailedLocalIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadFailedLocalIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadFailedLocalIntent.putExtra(EXTRA_STATUS, status.name());
							loadFailedLocalIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(loadFailedLocalIntent);
						}
						else
						{
							if (playlist != null)
							{
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast is sent, so a receiver calling
								// getSharedPlaylist sees the new playlist.
								sharedPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}					
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the last loaded playlist; without one it fails at once
				// with ERROR_EXPANDING.
				final Playlist playlist = sharedPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
				else
				{
					final String playlistID = playlist.id;
					
					// Each id must name a string-array resource; a missing extra gives 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the save flag set it
					// reaches save, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						final Resources res = (playlist != null) ? getResources() : null;
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Carries the current track, position, shuffle and repeat settings
								// into the expanded playlist.
								expander.trackIndex = playlist.trackIndex;
								expander.trackPosition = playlist.trackPosition;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistID);
					}
					else
					{
						if (expandedPlaylist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistID);
						}
						else
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null)
							{
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// As with loading, set before broadcasting so receivers find the
								// expanded playlist through getSharedPlaylist.
								sharedPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcastManager.sendBroadcast(expandedIntent);
							}
						
							if (saveAfterExpanding)
							{
								save(expandedPlaylist, filename);
							}
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Writes whatever sharedPlaylist holds; if nothing was loaded, save reports
				// ERROR_SAVING.
				save(sharedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Ignore. Cancellation already scheduled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still inside a load or expand, not after it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued by super and reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
