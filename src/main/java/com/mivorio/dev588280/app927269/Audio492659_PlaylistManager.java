/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static getStatus and is... helpers can report
 * progress to other components. A successful load or expand stores its playlist in the static
 * sharedPlaylist, which later expand and save requests read, so those requests need a playlist
 * loaded or set beforehand. Cancel requests are acted on in onStartCommand on the main thread,
 * which flags the service, cancels the running loader or expander and stops the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio492659_PlaylistManager extends
		IntentService {

	/**
	 * The playlist retrieved last.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Created in onCreate; every broadcast goes through it, so results reach only receivers
	 * registered in this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread. Error and not-loaded broadcasts
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loads a playlist.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Expands a playlist.
	 */
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Saves a playlist.
	 */
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Cancels the load, expand or save.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Broadcast action for when the playlist has been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action for when the playlist either wasn't found or couldn't be
	 * loaded
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action for when the playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action for when the playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action when there is an error loading/saving/expanding.
	 */
	public static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	/**
	 * Intent extra keys shared by the requests and the broadcasts; the resource-id extras name
	 * string arrays that only ACTION_EXPAND reads.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Private preferences file holding the single "STATUS" key written by setStatus and read by
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev588280.app927269.Audio492659.PlaylistManager";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used only when a load intent carries no
	 * max-age extra.
	 */
	private static final int DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
	
	/**
	 * Current worker objects, volatile so that cancellation from onStartCommand or onDestroy on
	 * the main thread sees the ones the worker thread assigned.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by an ACTION_CANCEL in onStartCommand; onHandleIntent checks it after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;
	
	public Audio492659_PlaylistManager() {
		super("Audio492659_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = null;
		
		result = new Intent(ACTION_LOAD, null, context, Audio492659_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
				
		return result;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		
		// Initialise the loader:
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// Do the load:
			try {
				// Taken before the load, so the age is measured from when the load started, not
				// when it finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: now 10,000 and timestamp 4,000 give age 6,000; with a max of 5,000
					// the playlist is STALE, with 0 it is accepted. A timestamp later than now
					// gives a negative age, rejected unless the max is 0 or less.
					long age = now - loader.timestamp;
					
					if (maxAgeMilliSecs <= 0 ||
							(age >= 0 && age <= maxAgeMilliSecs)) {
						// Only this branch creates a playlist. A stale, cancelled or failed load
						// returns null, and the status is STALE, LOADING or ERROR_LOADING.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!loader.isCancelled()) {
					// A cancelled load sets no status here; onHandleIntent sees the cancelled
					// loader and records CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// Caught ahead of the general IOException so a missing file is reported as
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the status last persisted by the service; returns UNKNOWN when nothing has been
	 * stored, and valueOf throws IllegalArgumentException if the stored name matches no
	 * PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	/**
	 * Called from the static initialisers of the ACTION_ and BROADCAST_ constants, so every action
	 * and broadcast name starts with this prefix plus a dot.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev588280.app927269.Audio492659.PlaylistManager" + ".";
	}

	/**
	 * Lets other code supply the playlist that later ACTION_EXPAND and ACTION_SAVE requests act on
	 * without loading one first.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; if either is missing or the save throws
	 * IOException, status becomes ERROR_SAVING and an error broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field, but onDestroy does not cancel it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Set up the broadcast intent
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returns here so the error status and broadcast below run only for rejected
					// input or a failed save.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Uses commit, which writes synchronously, so getStatus can read the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name so receivers can tell which operation failed and how; a null
	 * filename or playlist id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return the sharedPlaylist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;	
		PlaylistStatus status = getStatus(contextWrapper);
		result = (status == PlaylistStatus.EXPANDING);
		return result;
	}

	/**
	 * Also true during EXPANDING, so an expansion counts as loading to callers.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any request is handled, because every handler broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is cancelled only when no save is in progress, while a
		// running or pending expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets it to 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Any cancellation discards the result even when the load succeeded, and takes
					// precedence over the not-loaded broadcast.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The status is sent so receivers can tell why no playlist came back, for
					// example STALE or NOT_FOUND.
					if (playlist == null) {			
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it with
							// getSharedPlaylist.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// A null or empty filename is reported as a load error without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on whatever the last load, expand or setSharedPlaylist left; with none,
				// the request fails with ERROR_EXPANDING below.
				Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty check, so with the flag set
					// savePlaylist runs and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Checked before building, so a cancel received earlier skips the resource
					// reads entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Initialise the expander:
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								// The four resource arrays supply the tracks, while artist, album,
								// icon and genre are copied from the shared playlist so the
								// expanded one keeps them.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								// Set expander stuff from loaded shared
								// playlist:
								expander.artist = playlist.artist;
								expander.album = playlist.album;
								expander.icon = playlist.icon;
								expander.genre = playlist.genre;

								// Kick off the expansion:
								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion overrides any result built, so no expanded
					// playlist is stored or broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the shared playlist is replaced before
						// the broadcast, so receivers read the expanded version.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
						// before PLAYLIST_SAVED or the error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no shared playlist the error broadcast carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its input passes its checks.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// No action - this is here to react to onStartCommand()
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Need this to act on cancellations:
		if (intent != null) {
			// Runs on the main thread as each start request arrives, before the intent is queued,
			// so a cancel reaches the running loader or expander while the worker thread is busy.
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service straight away:
				stopSelf();
			}
		}
		// The superclass queues every intent, cancels included, for onHandleIntent, where
		// ACTION_CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
