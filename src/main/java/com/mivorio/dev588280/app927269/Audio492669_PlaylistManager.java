/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A cancel request is handled on the main thread in
 * onStartCommand instead, where it raises a flag and cancels the active loader or expander. Every
 * status change goes through setStatus, which keeps the volatile field and a shared-preferences
 * copy in step, so the static is* helpers can read the state with no service instance. A loaded or
 * expanded playlist is published through the static currentPlaylist and passed to AudioService,
 * and expand and save both work on that field, so a playlist must be loaded or set before either
 * runs.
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

public class Audio492669_PlaylistManager extends IntentService {

	// Private constants.
	// Actions used to construct the local and global action strings used in Intent filters.
	private final static String ACTION_PREFIX = "com.mivorio.dev588280.app927269.Audio492669.PlaylistManager.";
	private final static String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private final static String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";	
	private final static String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private final static String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	private final static String PLAYLIST_LOADED_ACTION_STRING = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String PLAYLIST_NOT_LOADED_ACTION_STRING = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String PLAYLIST_SAVED_ACTION_STRING = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String PLAYLIST_EXPANDED_ACTION_STRING = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String ERROR_ACTION_STRING = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * The preferences file keeps the last status name under STATUS, so readStatus still works
	 * after the service has been destroyed.
	 */
	private final static String SHARED_PREFERENCES_NAME = "com.mivorio.dev588280.app927269.Audio492669.PlaylistManager";
	private final static String PREFERENCES_KEY_STATUS = "STATUS";
	
	// Action parameter names. Used as keys for Intent extras with each request, and as the keys for
	// extras with the playlist loaded, expanded, saved and error broadcasts.
	private final static String EXTRA_PREFIX = "com.mivorio.dev588280.app927269.PlaylistManager.";
	private final static String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	private final static String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
	 * absent, onHandleIntent uses one day.
	 */
	private final static String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	private final static String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Builds an intent that loads the given playlist file.
	static Intent buildLoadIntent(Context context, String filename) {
		// Naming the class makes this an explicit intent for this service, so the LOAD action does
		// not depend on an intent filter.
		Intent intent = new Intent(LOAD_ACTION,null,context,Audio492669_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);  // No maximum age.
		return intent;
	}

	// Private members.
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The field is volatile because onHandleIntent writes it on the worker thread while onDestroy
	 * reads it on the main thread; setStatus is its only writer.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * This one field holds both loading and saving loaders, since savePlaylist replaces it;
	 * onDestroy checks for SAVING so that it does not cancel a save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The field is static, so the playlist outlives any one service instance, and expand and save
	 * use whatever it holds when their request runs.
	 */
	private static Playlist currentPlaylist;
	
    public Audio492669_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio492669_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException. Mode 0 is MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
    	if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		// This reads the persisted status rather than the field, so it reflects the last setStatus
		// call from any instance.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast below uses this manager, and onHandleIntent only runs after onCreate, so
		// it is set by then.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any loading/expanding that is still running when we stop.
		// A save that has already started is left to complete.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// A cancel request must act here because onHandleIntent takes requests only after the
			// current one finishes. The cancel intent still reaches super.onStartCommand, and
			// onHandleIntent ignores it because no branch matches it.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				// Immediately stop any loading or expanding processes.
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Calling stopSelf with no start id stops the service even when other requests are
				// still queued.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);  // One day by default.
				// A null name sends an error broadcast with no filename extra, while an empty name
				// sends one with "" as the filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// If loading or expanding was cancelled meanwhile, discard whatever we loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							// Broadcast the newly loaded playlist.
							if (playlist != null) {
								final Intent notificationIntent = new Intent();
								notificationIntent.setAction(PLAYLIST_LOADED_ACTION_STRING);
								notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so a receiver
								// that calls getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								notificationIntent.putExtra(FILENAME_EXTRA, filename);
								notificationIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								broadcastManager.sendBroadcast(notificationIntent);
							}
						} else {
							final Intent notificationIntent = new Intent();
							notificationIntent.setAction(PLAYLIST_NOT_LOADED_ACTION_STRING);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The reason is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
							// A loader that failed without throwing also gives ERROR_LOADING.
							notificationIntent.putExtra(STATUS_EXTRA, status.name());
							notificationIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(notificationIntent);    					
						}
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a copy of the static field keeps the playlist being expanded fixed even
				// if setCurrentPlaylist runs meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				Playlist newPlaylist = null;
				String existingPlaylistId = null;
				if (playlistToExpand != null) {
					existingPlaylistId = playlistToExpand.id;
					// Each of the four ids must name a string-array resource; a missing extra
					// gives 0, and getStringArray then throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test: with the flag true, savePlaylist receives
					// null, rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)); 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							final Resources appResources = getResources();
							if (appResources != null) {
								// The expander keeps the current playlist's id and title, and
								// author, link, description and icon are copied onto it before
								// expand and build run.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (expander != null) {
									final String[] fileNames = appResources.getStringArray(filesResId);
									final String[] titles = appResources.getStringArray(titlesResId);
									final String[] descriptions = appResources.getStringArray(descriptionsResId);
									final String[] trackTypes = appResources.getStringArray(trackTypesResId);
									expander.author = playlistToExpand.author;
									expander.link = playlistToExpand.link;
									expander.description = playlistToExpand.description;
									expander.icon = playlistToExpand.icon;
									newPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The expander is checked first, so a cancel during expand is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, existingPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which is also published
						// through currentPlaylist below.
						com.mivorio.dev588280.app927269.AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent notificationIntent = new Intent();
							notificationIntent.setAction(PLAYLIST_EXPANDED_ACTION_STRING);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist becomes current after AudioService is told and
							// before listeners get the expanded broadcast.
							currentPlaylist = newPlaylist;
							notificationIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
							broadcastManager.sendBroadcast(notificationIntent);    					
						}
						// savePlaylist moves the status on to SAVING and then to SAVED or
						// ERROR_SAVING, so EXPANDED does not stay the final status.
						if (saveAfterExpanding) {
							// Will send notifications if there are any errors or when it is saved.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, existingPlaylistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null); 
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is current, savePlaylist receives null and reports ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlistToSave, filename);
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled. A cancel without failure
	 * sets no status here, and onHandleIntent then records CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// currentTimeMillis returns UTC milliseconds since 1970
				long currentTime = System.currentTimeMillis();
				// currentTime was taken before the load, so the file's age is measured from when
				// the request started.
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long fileAge = currentTime - loader.timestamp;
					// For example, with maxAge 86400000 and a timestamp 25 hours old, fileAge is
					// 90000000, which exceeds maxAge, so the file is STALE. A timestamp in the
					// future gives a negative age and is also stale.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						com.mivorio.dev588280.app927269.AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every failure, whether a null playlist, a null or empty filename, or an IOException, leaves
	 * savedOK false and ends in the single ERROR_SAVING report at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOK = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader held in the field, so a later cancel request or onDestroy
			// acts on this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					savedOK = true;
					// Tell listeners that the playlist has been saved.
					final Intent notificationIntent = new Intent();
					notificationIntent.setAction(PLAYLIST_SAVED_ACTION_STRING);
					notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notificationIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(notificationIntent);    					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!savedOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is written first and commit writes synchronously, so readStatus sees the new
		// value as soon as this returns.
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFERENCES_KEY_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent notificationIntent = new Intent();
		notificationIntent.setAction(ERROR_ACTION_STRING);
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before sending this
		// broadcast.
		notificationIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			notificationIntent.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			notificationIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(notificationIntent);    					
	}
}
