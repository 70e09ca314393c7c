package com.mivorio.dev588280.app927269;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a worker thread. Status is also persisted
 * in SharedPreferences so the static helpers can read it without a service instance.
 */
public class Audio492673_PlaylistManager extends IntentService {

	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these fields and onDestroy and onStartCommand read
	 * them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread by a CANCEL intent, and polled by the worker thread between steps.
	 */
	private volatile boolean cancelled;

	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev588280.app927269.Audio492673.PlaylistManager.";
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev588280.app927269.Audio492673.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS = "STATUS";

	/*
	 * actions for intents to this service
	 */
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

	/*
	 * extras names for intents to this service
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_FILENAME = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/*
	 * actions for broadcasting from this service 
	 */
	private static final String BROADCAST_ACTION_PREFIX = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_EVENT_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_EVENT_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_EVENT_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_EVENT_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Builds an intent to load a playlist from a user config file in internal storage. 
	 * @param context The context from which the intent will be sent.
	 * @param filename The name of the user config file in internal storage.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio492673_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved user config is
		// always accepted whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gets the action prefix.
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Works from any context, even when the
	 * service is not running.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS)) {
				// Only setStatus writes this key, using enum names, so valueOf sees names it
				// knows. Renaming a constant would make valueOf throw on a value stored earlier.
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
			
		}
		
		return status;
	}

	/**
	 * Sets the current playlist.
	 * It may be null if there is no current one.
	 * @param currentPlaylist The new playlist to set as the current one.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio492673_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Determine if the service is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if the service is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if the service is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Constructs the service and calls the superclass constructor with a name for the worker thread.
	 */
	public Audio492673_PlaylistManager() {
		super("Audio492673_PlaylistManager");
	}

	/**
	 * The service is being created.
	 * Gets the broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The service is being destroyed so cancel any running tasks.
	 */
	@Override
	public void onDestroy() {

		// A storage object that is saving is left alone, so destroying the service does not mark
		// an in-progress save as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * A request has been sent to start this service.
	 * The semantics of each intent are defined by the ACTION_* constants.
	 * @param intent The intent that describes the task to be performed.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		boolean saveAfterExpanding;
		Playlist inPlaylist;
		Playlist outPlaylist = null;
		String playlistId;
		String userConfigFilename;
		Resources resources = null;

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the max age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// A cancel can arrive from the main thread at any point during the load. Checking
				// it here makes a cancelled load report CANCELLED_LOADING rather than a result.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent eventIntent = new Intent();
						eventIntent.setAction(BROADCAST_EVENT_PLAYLIST_LOADED);
						eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only when a load succeeds and was not
						// cancelled.
						currentPlaylist = playlist;
						String id = playlist.id;
						eventIntent.putExtra(EXTRA_FILENAME, filename);
						eventIntent.putExtra(EXTRA_PLAYLIST_ID, id);
						broadcaster.sendBroadcast(eventIntent);
					}
				} else {
					Intent eventIntent = new Intent();
					eventIntent.setAction(BROADCAST_EVENT_PLAYLIST_NOT_LOADED);
					eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
					// ERROR_LOADING.
					eventIntent.putExtra(EXTRA_STATUS, status.name());
					eventIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(eventIntent);
				}

				return;
			}

			if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				inPlaylist = currentPlaylist;

				if (inPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				playlistId = inPlaylist.id;

				// All four array IDs are required. A missing extra stays 0, and
				// Resources.getStringArray throws Resources.NotFoundException for ID 0.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				userConfigFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it and broadcasts
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(userConfigFilename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true);

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename is reported by savePlaylist as
				// ERROR_SAVING.
				savePlaylist(playlist, filename);

				return;

			} else if (ACTION_CANCEL.equals(action)) {
				// return to the caller since we will be shutting down anyway
				return;

			} else {
				// Unknown actions are ignored and leave the stored status unchanged.
				return;
			}

			if (cancelled) {
				// nothing is expanded once cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (inPlaylist != null) {
				resources = getResources();
				if (resources != null) {

					builder = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
					if (builder != null) {

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Copies the source playlist's metadata so the expanded playlist keeps it.
						builder.title = inPlaylist.title;
						builder.icon = inPlaylist.icon;
						builder.description = inPlaylist.description;
						builder.type = inPlaylist.type;

						outPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();

					}
				}
			}

			// Checked after build because a cancel from the main thread can land during addTracks.
			// It takes precedence over a built result.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (outPlaylist != null) {

				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist. currentPlaylist switches to outPlaylist
				// only below.
				AudioService.onPlaylistExpanded(outPlaylist);

				if (outPlaylist != null) {
					Intent eventIntent = new Intent();
					eventIntent.setAction(BROADCAST_EVENT_PLAYLIST_EXPANDED);
					eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = outPlaylist;
					eventIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
					broadcaster.sendBroadcast(eventIntent);
				}

				// The save runs after the EXPANDED broadcast, so listeners learn of the expansion
				// even if the save then fails with ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(outPlaylist, userConfigFilename);
				}

				return;
			}

			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}

		return;
	}

	/**
	 * The intent, which may be null, specifies the action to take.
	 * If the action is CANCEL, the current activity is cancelled and the service stops.
	 * All intents are then passed on to the default handling, which queues them for onHandleIntent.
	 * 
	 * @param intent The intent that describes the task to be performed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before queueing, so a CANCEL takes effect while the worker is
		// still busy. The intent is still passed on, and onHandleIntent then returns for it.
		if (intent != null) {

			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (builder != null) {
					builder.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can cancel the load in progress.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			// shouldn't happen (no exception is thrown on failure) so no need to set status here
			return playlist;
		}

		try {

			// Taken before the load, so the time spent loading does not count toward the age.
			final long now = System.currentTimeMillis();

			loader.load(this, filename);

			// Status stays LOADING on cancel and becomes ERROR_LOADING on failure.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// loader got cancelled or something else went wrong, so we just exit
				return playlist;
			}
			
			long age = now - loader.timestamp;
			
			// A negative age means lastModified is in the future, and that is treated as stale.
			// Example: max age 86,400,000 ms and a file modified 25 h ago gives age 90,000,000, so
			// the result is STALE and null.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
				
			} else {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			}

		} catch (FileNotFoundException e) {
			// Must come before the IOException catch because FileNotFoundException is a subclass
			// of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
		}		
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field. While status is SAVING, onDestroy will not cancel this
			// storage object.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				// shouldn't happen (no exception is thrown on failure) so no need to set status here
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent eventIntent = new Intent();
				eventIntent.setAction(BROADCAST_EVENT_PLAYLIST_SAVED);
				eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
				eventIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(eventIntent);				
				return;

			} catch (IOException e) {
				// fall through
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or a failed save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns. That
	 * is acceptable here because callers run on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}		
	}

	private void broadcastError(String filename, String playlistId) {

		Intent eventIntent = new Intent();
		eventIntent.setAction(BROADCAST_ERROR);
		eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at call time. Filename and playlist ID are added only when they
		// are non-null.
		eventIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			eventIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			eventIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(eventIntent);
	}
}
