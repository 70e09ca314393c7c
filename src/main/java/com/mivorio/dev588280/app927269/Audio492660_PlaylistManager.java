/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each job records its progress as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so the static getStatus
 * helpers can read it from any context. The static lastPlaylist links the jobs: a successful load
 * or expand stores a playlist there, and later EXPAND and SAVE intents work on it. ACTION_CANCEL
 * is caught in onStartCommand on the main thread, where it sets a volatile flag and cancels the
 * current loader or expander; the worker checks for that cancellation once the job returns.
 */
package com.mivorio.dev588280.app927269;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492660_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is built from this prefix, and getActionPrefix returns it so
	 * receivers can match them.
	 */
	public static final String ACTION_BASE =
		"com.mivorio.dev588280.app927269.Audio492660.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			ACTION_BASE + "broadcast.ERROR";
	
	/**
	 * Extra keys are written out as their own literals, not built from ACTION_BASE, so changing
	 * ACTION_BASE leaves them unchanged.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID";
		
	private static final String PREFERENCES_FILE =
			"com.mivorio.dev588280.app927269.Audio492660.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance. broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setLastPlaylist write it, and EXPAND and SAVE read it.
	 */
	private static Playlist lastPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy use these fields on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status. The broadcasts read it for EXTRA_STATUS, so
	 * setStatus must run before each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	
	// static methods

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audio492660_PlaylistManager.class);
		
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return serviceIntent;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Reads the value written by setStatus and returns UNKNOWN when none has been stored. The
	 * stored names only ever come from PlaylistStatus.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFERENCES_FILE,
				ContextWrapper.MODE_PRIVATE);
		
		if ( preferences != null ) {
			if ( preferences.contains(PREFS_STATUS) ) {
				status = PlaylistStatus.valueOf(preferences.getString(
						PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}


	// Constructor

	public Audio492660_PlaylistManager() {
		super("Audio492660_PlaylistManager");
	}


	// [IS] Inherited methods

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(Audio492660_PlaylistManager.this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the loader created by savePlaylist, so it is left
		// running.
		if ( status != PlaylistStatus.SAVING && loader != null ) {
			if ( loader.isRunning() || loader.isPending() ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ( expander != null ) {
			if ( expander.isRunning() || expander.isPending() ) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent runs queued intents one at a time, so a
		// queued CANCEL would reach the worker only after the current job had finished. The intent
		// is still passed on, and onHandleIntent ignores it.
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if ( loader != null ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default max age is 86400000 ms, which is 24 hours.
				long maxAgeMilliseconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				// A null or empty filename fails before any loader is created. broadcastError
				// leaves out the filename only when it is null.
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);						
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation from any source overrides the load result, so CANCELLED_LOADING
					// is reported even if a playlist was loaded.
					if ( cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
						return;
					}
					// The not-loaded broadcast carries the status that loadPlaylist set, such as
					// STALE, NOT_FOUND or ERROR_LOADING.
					if ( playlist != null ) {
						// We have a playlist loaded, so broadcast that fact
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// Load failed, so broadcast that fact
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist to expand is taken from lastPlaylist, not from the intent.
				Playlist playlist = lastPlaylist;
				if ( playlist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId =
						playlist.id;
				// All four string-array resource IDs must be supplied; the default of 0 refers to
				// no resource.
				int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// With an empty filename the save is skipped. With a null filename the flag alone
				// decides, and savePlaylist then rejects the null name and reports ERROR_SAVING.
				boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if ( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if ( resources != null ) {
						// Stored in the field so that onStartCommand and onDestroy can cancel it
						// while the expansion runs.
						expander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.title);
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypeInts = null;
						if ( expander != null ) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypeInts = resources.getStringArray(trackTypesResId);
							// Copies the metadata that the constructor does not take, so the built
							// playlist keeps it.
							expander.description = playlist.description;
							expander.icon = playlist.icon;
							expander.author = playlist.author;
							expander.website = playlist.website;
							expandedPlaylist = expander.expand(
								files,
								titles,
								descriptions,
								trackTypeInts).build();
						}
					}
				}
				// Cancellation comes from the main thread during expand(), so it can only be seen
				// after expand returns.
				if (expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);						
					return;
				}
				// Order: set the status, notify AudioService, broadcast (which also stores
				// lastPlaylist), then save if asked. The save sets its own status and sends its
				// own broadcast.
				if ( expandedPlaylist != null ) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if ( saveAfterExpanding ) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}	
			} else if ( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// The intent carries only the filename; the content saved is whatever lastPlaylist
				// holds at that moment.
				Playlist playlist = lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(playlist, filename);
			} else if ( ACTION_CANCEL.equals(action) ) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	
	// [IS] Private methods

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Replacing the field lets a cancel request reach this load.
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// Age is measured from just before the load. Example: with a max age of 86400000
				// and a timestamp two days old, age = 172800000, which is greater than the max, so
				// the status becomes STALE. A negative age, meaning a timestamp in the future, is
				// also treated as stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ( loader.isCancelled() || loader.hasFailed() ) {
					// A cancelled load keeps the LOADING status here, and onHandleIntent then sets
					// CANCELLED_LOADING.
					if ( !loader.isCancelled() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = now - loader.timestamp;
				if ( maxAgeMilliseconds > 0L &&
						(age < 0 || age > maxAgeMilliseconds) ) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Only this path sets FRESH and notifies AudioService.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if ( playlist != null ) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// lastPlaylist is set before sending, so receivers that call getLastPlaylist see the
			// new playlist.
			lastPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}		
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if ( playlist != null ) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			lastPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The filename and ID extras are added only when they are non-null, so receivers must allow
	 * for either one to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so the status is stored before the
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
			PREFERENCES_FILE,
			MODE_PRIVATE);
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist != null && filename != null &&
				!"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// This loader wraps the playlist to be written. onDestroy leaves it alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader == null ) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}				
		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
}
