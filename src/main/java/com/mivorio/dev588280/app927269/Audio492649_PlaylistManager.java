/*
 * An IntentService that loads a playlist from a file, expands the shared current playlist using
 * string-array resources, and saves it, running each queued request one at a time in
 * onHandleIntent. Progress is kept in a volatile field and also written to private
 * SharedPreferences under one key, so the static readStatus, isLoading, isSaving and isExpanding
 * helpers can query it from any context. Results go out as local broadcasts (loaded, not loaded,
 * expanded, saved, error) carrying the filename, playlist id or status name. The static
 * currentPlaylist links the steps: a load sets it, an expand reads it as the skeleton and replaces
 * it, and a save writes it out, so expand and save need a prior load or setCurrentPlaylist.
 * Cancellation is handled in onStartCommand on the main thread, because queued intents would reach
 * onHandleIntent only after the running job.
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

public class Audio492649_PlaylistManager extends IntentService {

	/**
	 * Status is persisted in this private preferences file, so readStatus can report it even where
	 * no instance of this service is at hand.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	static final String ACTION_LOAD = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.action.CANCEL";

	static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.broadcast.ERROR";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String EXTRA_FILENAME = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance; a successful load or expand writes it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by ACTION_CANCEL and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel the job
	 * the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check; an intent without this extra
	 * gets 86400000 ms instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio492649_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	
	public Audio492649_PlaylistManager() {
		super("Audio492649_PlaylistManager");
	}

	/**
	 * This is the common start of every action and broadcast string above, but not of the EXTRA_
	 * keys.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.";
	}

	/**
	 * Sends the current status name, so callers must call setStatus before this; filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null )
			intent.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null )
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Returns null when the file is finished or broken on open, stale, missing, or fails to read.
	 * Each of these sets its own status except the finished case, which leaves the
	 * status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before load() so that a cancel arriving meanwhile can reach it.
		loader = new Playlist.PlaylistLoader();

		if ( loader == null )
			return null;

		PlaylistStatus errorStatus = null;

		try {
			// The time is taken before reading, so the age is measured against the moment the
			// request started.
			final long now = System.currentTimeMillis();

			loader.load(this, filename);
			// A cancelled load returns null without changing the status; onHandleIntent then sees
			// loader.isCancelled() and sets CANCELLED_LOADING.
			if ( loader.isCancelled() || loader.hasFailed() ) {
				if ( !loader.isCancelled() )
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// Example: with a saved timestamp of 1000, now at 5000 and maxAge 3000, the age is
			// 4000, which exceeds 3000, so the status becomes STALE and null is returned.
			long age = now - loader.timestamp;
			if ( maxAge > 0 ) {
				/*
				 * If the file is too old then return null so that we force it to be regenerated.
				 *
				 * If the file pere geenrated in the future there must be a bug in the code ...
				 * Treat as being too old even though we probably shouldn't be able to get here
				 */
				if ( age < 0 || age > maxAge ) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			// This is the only path that yields a playlist; it is marked FRESH, and AudioService
			// is told about it before onHandleIntent broadcasts it.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			
		} catch ( FileNotFoundException ffe ) {

			// A missing file makes onHandleIntent send PLAYLIST_NOT_LOADED with status NOT_FOUND,
			// not an error broadcast.
			errorStatus = PlaylistStatus.NOT_FOUND;

		} catch ( IOException ioe ) {

			ioe.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;

		}

		if ( errorStatus != null ) {
			setStatus(errorStatus);
		}

		return playlist;
	}

	
	/**
	 * Updates the field and persists the name with commit(), which writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ( sp != null ) {
			SharedPreferences.Editor editor = sp.edit();
			if ( editor != null ) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * A null playlist, or a null or empty filename, falls through to ERROR_SAVING plus an error
	 * broadcast, as does an IOException. On success it sets SAVED, broadcasts PLAYLIST_SAVED and
	 * returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ( playlist != null && filename != null && !"".equals(filename) ) {

			setStatus(PlaylistStatus.SAVING);

			// Saving reuses the loader field; because the status is SAVING, onDestroy will not
			// cancel this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader == null )
				return;

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);

				return;
			} catch (IOException io ) {
				io.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name is mapped back to the enum
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}


	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so during an expand both
		// return true.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent runs; every result broadcast goes through this local
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		/*
		 * If we're currnetly loading or expanding the playlist then
		 * interrupt the process to allow the service to exit immediately
		 */
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && ( loader.isRunning() || loader.isPending() ))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ( expander != null && ( expander.isRunning() || expander.isPending() ))
			expander.cancel();


		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread as soon as the intent arrives, so a cancel takes effect
		// while onHandleIntent is still busy with an earlier job; the cancel intent still goes on
		// to super.
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if ( loader != null )
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if ( this.expander != null )
					this.expander.cancel();
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}




	@Override
	protected void onHandleIntent(Intent intent) {

		if ( intent == null )
			return;

		final String action = intent.getAction();

		if ( ACTION_LOAD.equals(action) ) {

			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the default max age is 86400000 ms; createLoadIntent
			// supplies 0, which turns the check off.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);

			final boolean validFilename = filename != null && !"".equals(filename);
			
			// A missing or empty filename is reported as ERROR_LOADING without any attempt to
			// read.
			if ( !validFilename ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is tested before the result, so a cancelled request reports
				// CANCELLED_LOADING even if loadPlaylist returned a playlist.
				if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if ( playlist != null ) {
					if ( playlist != null ) {
						Intent result = new Intent();
						result.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Setting it here is what lets later EXPAND and SAVE intents work on the
						// loaded playlist.
						currentPlaylist = playlist;
						result.putExtra(EXTRA_FILENAME, filename);
						result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(result);
					}
				} else {
					Intent intent2 = new Intent();
					intent2.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// The status comes from loadPlaylist, for example STALE or NOT_FOUND, so
					// receivers can tell a stale file from a missing or unreadable one.
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent2);
				}
			}
 
		} else if ( ACTION_EXPAND.equals(action) ) {

			setStatus(PlaylistStatus.EXPANDING);
			// With no current playlist this falls to the last branch, which sets ERROR_EXPANDING.
			final Playlist skeletonPlaylist = currentPlaylist;	//Playlist containing metadata and optionally file names but no descriptions or track titles

			String playlistId = null;
			boolean expand = skeletonPlaylist != null;

			Playlist playlist = null;

			if ( skeletonPlaylist != null ) {
				playlistId = skeletonPlaylist.id;
			}

			// A missing extra yields resource id 0, which is then passed to getStringArray as it
			// stands.
			int arrayResIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int arrayResIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int arrayResIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int arrayResIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// True only when the flag is set and the filename is not ""; a null filename passes
			// this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if ( skeletonPlaylist != null ) {

				// A cancel that arrives before the expand starts ends the request here, with
				// CANCELLED_EXPANDING and the skeleton's id.
				if ( cancelled ) {
					expand = false;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// The loop body runs at most once: each path either clears expand and continues,
				// or breaks after building.
				while ( expand ) {

					if ( skeletonPlaylist == null ) {
						expand = false;
						continue;
					}

					Resources res = getResources();
					if ( res == null ) {
						expand = false;
						continue;
					}

					// The expander is stored before expand() so that ACTION_CANCEL can reach it
					// through expander.cancel().
					expander = new Playlist.PlaylistExpander(skeletonPlaylist.id, skeletonPlaylist.title);
					if ( expander == null ) {
						expand = false;
						continue;
					}

					String[] pFiles = res.getStringArray(arrayResIdFiles);
					String[] pTitles = res.getStringArray(arrayResIdTitles);
					String[] pDescriptions = res.getStringArray(arrayResIdDescriptions);
					String[] pTrackTypes = res.getStringArray(arrayResIdTrackTypes);

					// The expanded playlist takes folder, type, base URL and sort order from the
					// skeleton, and its track data from the four arrays.
					expander.path = skeletonPlaylist.folder;
					expander.type = skeletonPlaylist.type;
					expander.baseUrl = skeletonPlaylist.baseUrl;
					expander.sortOrder = skeletonPlaylist.sortOrder;

					playlist = expander.expand(pFiles, pTitles, pDescriptions, pTrackTypes).build();
					break;
				}

				// A cancel during the expand shows up here through the expander rather than
				// through the cancelled flag.
				if ( expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, while currentPlaylist is
						// replaced by it just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						// Saving comes after the broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else {
				// Here playlistId is still null, so the error broadcast carries no id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if ( ACTION_SAVE.equals(action) ) {

			setStatus(PlaylistStatus.SAVING);
			// If no playlist has been loaded or set, this is null and savePlaylist ends with
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);

		} else if ( ACTION_CANCEL.equals(action) ) {

			//Cancellation is handled in onStartCommand

		}
	}
}
