/*
 * IntentService that loads, expands and saves audio playlists one intent at a time on its worker
 * thread, then reports each result as a local broadcast. Each stage is written as a PlaylistStatus
 * both to the status field and to private SharedPreferences, so the static helpers such as
 * getStatus and isExpanding can read it from any context without a service instance. A
 * successfully loaded or expanded playlist is kept in the static currentPlaylist, and both EXPAND
 * and SAVE work on that value, so a load or setCurrentPlaylist must come before them. Cancellation
 * enters through onStartCommand on the main thread, which sets flags on the loader and expander
 * that onHandleIntent checks once the work returns.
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

/*
 * Services to manage caching of audio playlists
 * 
 */
public class Audio492670_PlaylistManager extends IntentService {
	/**
	 * Common prefix for the private action names and the public broadcast actions; getActionPrefix
	 * exposes it so receivers can match on it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev588280.app927269.Audio492670.PlaylistManager."; //$NON-NLS-1$
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$

	/**
	 * Preferences file holding only the STATUS key, written by setStatus and read by getStatus.
	 */
	private static final String PREFS_SHARED_NAME = "com.mivorio.dev588280.app927269.Audio492670.PlaylistManager"; //$NON-NLS-1$
	private static final String STATUS_PREF = "STATUS"; //$NON-NLS-1$
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	private static final String EXTRA_STATUS = "com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000); used only when a LOAD intent
	 * carries no max-age extra, so loads built by createLoadIntent, which puts 0, never use it.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives a single service instance between intents; written on a
	 * successful load or expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Held in fields rather than locals so that onStartCommand and onDestroy can cancel work that
	 * is still running.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	public Audio492670_PlaylistManager() {
		super("Audio492670_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * Creates an intent that starts this service to load the given playlist file,
	 * without a maximum age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio492670_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero turns off the staleness check, because loadPlaylist tests age only when the max age
		// is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader finishes without being cancelled or failing and the
	 * result is not stale; a cancelled load returns null without changing the status, leaving
	 * onHandleIntent to set CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMsecs) {
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		
		try {
			// Taken before the load starts, so time spent reading the file does not count towards
			// the playlist's age.
			long loadStart = System.currentTimeMillis();
			loader.load(this, fileName);

			if (loader.isCancelled()) return null;	// cancelled
			if (loader.hasFailed()) {	// error
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// check loaded playlist isn't stale, unless max age is set to value <= 0 (no limit)
			long ageInMsecs = loadStart - loader.timestamp;
			// A negative age means the saved time is later than loadStart, and it is treated as
			// stale too. For example, loadStart 1000 with timestamp 1500 gives -500, which is
			// stale.
			if (maxAgeInMsecs > 0 && (ageInMsecs < 0 || ageInMsecs > maxAgeInMsecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told here, but currentPlaylist is only replaced later by
			// onHandleIntent after the cancel checks.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored string always comes from
	 * setStatus via name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_SHARED_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			statusValue = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return statusValue;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Ends in SAVED with a PLAYLIST_SAVED broadcast carrying the file name, or in ERROR_SAVING
	 * with an ERROR broadcast; a null playlist, a null name or an empty name fails before any file
	 * access.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		
		if (playlistToSave == null || fileName == null || "".equals(fileName)) { //$NON-NLS-1$
			// Need to notify unable to save
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field for saving, which is why onDestroy looks at the SAVING status
		// before it cancels the loader.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) return;
		
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Need to notify unable to save
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Updates the field and then commits synchronously, so a getStatus call in another context
	 * sees the new value once commit has returned.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_SHARED_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(STATUS_PREF, this.status.name());
		editor.commit();
	}

	/**
	 * Callers set the failing status first, since EXTRA_STATUS is read from the field; the file
	 * name and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * ContextWrapper even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save is left to finish so the file write is not interrupted, while a pending or
		// running load or expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			// Only cancel the loader when it isn't saving
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;

		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to the one-day default when the extra is missing.
			final long playlistMaxAgeInMsecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (fileName == null || "".equals(fileName)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			Playlist playlistLoaded = loadPlaylist(fileName, playlistMaxAgeInMsecs);

			// Cancellation is checked first, so a playlist that finished loading before a cancel
			// arrived is still thrown away and reported as CANCELLED_LOADING.
			if (cancelled ||
					loader != null && loader.isCancelled() ||
					expander != null && expander.isCancelled()) {
				// Need to notify that cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else if (playlistLoaded != null) {
				// Need to notify that loaded
				if (playlistLoaded != null) {
					Intent intentPlaylistLoaded = new Intent();
					intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
					intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success; a failed or stale load keeps
					// whatever playlist was there before.
					currentPlaylist = playlistLoaded;
					intentPlaylistLoaded.putExtra(EXTRA_FILENAME, fileName);
					intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
					broadcastManager.sendBroadcast(intentPlaylistLoaded);
				}
			} else {
				// Need to notify that load not completed
				Intent intentPlaylistNotLoaded = new Intent();
				intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra tells receivers the reason, which is NOT_FOUND, STALE or
				// ERROR_LOADING depending on where loadPlaylist stopped.
				intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
				intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion always starts from the static current playlist, not from anything in the
			// intent.
			Playlist playlistToExpand = currentPlaylist;
			Playlist playlistExpanded = null;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
			} else {
				String playlistIdToExpand = playlistToExpand.id;
				// Each id must name a string-array resource; getStringArray throws
				// Resources.NotFoundException for any id that does not, including the default 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileNameToSave = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the flag is true and the name is not empty; a null name
				// passes this test and is then turned down by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileNameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the source playlist's id and title, and below its
						// options, tags, flags and extras, so the expanded playlist keeps all of
						// them.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.options = playlistToExpand.options;
							expander.tags = playlistToExpand.tags;
							expander.flags = playlistToExpand.flags;
							expander.extras = playlistToExpand.extras;
							playlistExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand returns, because a cancel may arrive from onStartCommand
				// while the expansion is running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistIdToExpand);
					return;
				}
				if (playlistExpanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Need to notify that expanded
					AudioService.onPlaylistExpanded(playlistExpanded);
					if (playlistExpanded != null) {
						Intent intentPlaylistExpanded = new Intent();
						intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlistExpanded;
						intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
						broadcastManager.sendBroadcast(intentPlaylistExpanded);
					}
					if (saveAfterExpanding) savePlaylist(playlistExpanded,fileNameToSave);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Need to notify that expansion failed
					broadcastError(null,playlistIdToExpand);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist still reaches savePlaylist, which records ERROR_SAVING and
			// broadcasts an error.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// The loader is cancelled by setting its state directly, while the expander is
				// cancelled through its cancel method.
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
