/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. Progress is kept as a PlaylistStatus in a volatile field and mirrored into
 * private SharedPreferences by setStatus, so getStatus and the isLoading/isExpanding/isSaving
 * helpers can read it without a running instance. The current playlist sits in a static field that
 * load and expand replace and save reads. Outcomes go out as local broadcasts carrying the
 * filename, playlist id or status name. A cancel intent is caught in onStartCommand on the main
 * thread, so it can flag a loader or expander that is still working.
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

public class Audio492664_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy write its state from the main thread while the
	 * worker thread uses it; savePlaylist also reuses this field for the saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with the static
	 * accessors below.
	 */
	private static Playlist currentPlaylist;

	public Audio492664_PlaylistManager() {
		super("Audio492664_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every broadcast sent from the worker
		// thread goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread while onHandleIntent may still be busy, which is what lets
		// a cancel interrupt a running load or expand.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent still goes to the queue through super, where onHandleIntent ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so tearing down the service does not cancel a
		// save that is under way.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	// Returns null if the playlist could not be loaded or is older than maxAge.
	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is read before loading, so time spent in load is not counted as age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// On cancellation the status stays LOADING; onHandleIntent then reports
					// CANCELLED_LOADING.
					return playlist;
				}
				long age = now - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.getPlaylist(this);
				
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is notified here, before onHandleIntent runs its cancel checks
					// and sends the broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static final String ACTION_PREFIX = "com.mivorio.dev588280.app927269.Audio492664.PlaylistManager.";
	public static final String EXTRA_PREFIX = "com.mivorio.dev588280.app927269.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * One day in milliseconds. It is used only when a LOAD intent has no max-age extra.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	public static String getActionPrefix() {
		return ACTION_PREFIX; 
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * The preferences file name is ACTION_PREFIX without its trailing dot, the same name setStatus
	 * writes to. UNKNOWN is returned when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading, and isSaving below counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Max age is set to 0, which turns off the staleness check. An intent built without this extra
	 * gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio492664_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first, so isLoading reports true for the whole load, including the early
				// filename rejection.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
				
				// A null filename sends an error broadcast with no filename extra, because
				// broadcastError skips null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// The cancel checks run after loading, so a cancel that arrives mid-load still
				// suppresses the success broadcast even when a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// The expander can only be non-null here if an earlier EXPAND intent ran in this
				// same instance.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent successIntent = new Intent();
						successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is stored before sending, so receivers that call
						// getPlaylist see the new one.
						Audio492664_PlaylistManager.setPlaylist(playlist);
						successIntent.putExtra(EXTRA_FILENAME, filename);
						successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(successIntent);
					}
					return;
				}
				else {
					// The status carried here is whatever loadPlaylist set, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent failIntent = new Intent();
					failIntent.setAction(Audio492664_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					failIntent.addCategory(Intent.CATEGORY_DEFAULT);
					failIntent.putExtra(EXTRA_STATUS, status.name());
					failIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(failIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so a successful LOAD must come
				// first, or this ends with ERROR_EXPANDING.
				Playlist source = Audio492664_PlaylistManager.getPlaylist();
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = source.id;
				// Each id names a string-array resource, and all four arrays go to the expander. A
				// missing extra defaults to 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this check. If saving is requested with it, savePlaylist
				// then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(source.id, source.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The URLs and icon are copied from the source, so the expanded
							// playlist keeps them.
							expander.mainUrl = source.mainUrl;
							expander.folderUrl = source.folderUrl;
							expander.icon = source.icon;
							expander.coverUrl = source.coverUrl;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation is checked only after expand returns, so a cancel during expansion
				// discards the result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null) {
						Intent successIntent = new Intent();
						successIntent.setAction(Audio492664_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio492664_PlaylistManager.setPlaylist(newPlaylist);
						successIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(successIntent);
					}
					
					// Saving follows the expanded broadcast, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set again inside savePlaylist. Setting it here covers the case where
				// the playlist or filename is rejected before that point.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio492664_PlaylistManager.getPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand
			}
		}
	}
	
	/**
	 * The current status name is attached, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio492664_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. An IOException
	 * from save also ends in ERROR_SAVING and an error broadcast, while success returns early
	 * after SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds this saving loader, which onDestroy leaves uncancelled
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
	
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent successIntent = new Intent();
				successIntent.setAction(Audio492664_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				successIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(successIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so getStatus in another component reads the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
}
