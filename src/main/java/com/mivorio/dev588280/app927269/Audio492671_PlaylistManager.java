/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers can query it from other
 * components without binding. The static lastPlaylist links the steps: a successful load or expand
 * stores its result there, and expand and save read it, so they need a prior load or
 * setCurrentPlaylist. Cancel intents are acted on in onStartCommand on the main thread, which
 * flags the running loader or expander while the worker keeps going.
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

public class Audio492671_PlaylistManager extends IntentService {
	public Audio492671_PlaylistManager() {
		super("Audio492671_PlaylistManager");
	}

	/**
	 * Mirrors the last value written by setStatus; every broadcast that carries a status extra
	 * reads it from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, as expander is by each expand; volatile because
	 * onStartCommand and onDestroy read them on the main thread while onHandleIntent writes them
	 * on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and not cleared anywhere in this class; checked after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance that IntentService stops when its queue empties;
	 * it is the input for expand and save.
	 */
	private static Playlist lastPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string must be the name of a
	 * PlaylistStatus constant, because valueOf throws IllegalArgumentException for any other.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoading(ContextWrapper ctx) {
		// EXPANDING also counts as loading, so callers see true through both phases.
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load from this intent
	 * accepts a playlist of any age; an intent without the extra gets DEFAULT_MAX_AGE instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio492671_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it reaches only receivers
		// registered in this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect while onHandleIntent is
		// still busy with an earlier intent; the cancel intent is still passed to super and
		// queued, and onHandleIntent ignores it.
		if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

  @Override
  public void onDestroy() {
    // A loader in the middle of a save is left alone so the file write is not cut off; any pending
    // or running load or expansion is cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing, or an
	 * IOException occurs. No status is set for cancel during open.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so loadTime measures the playlist's age at the moment
				// reading starts.
				long lastModified = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled loader that has not failed returns with the status still LOADING;
				// onHandleIntent then sees loader.isCancelled() and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
				// loadTime is 90,000,000, which is over the limit, so STALE is set and null
				// returned; a timestamp after now gives a negative loadTime and is rejected too.
				long loadTime = lastModified - loader.timestamp;

				// A positive max age rejects playlists that are too old (or dated in the future)
				if ((maxAgeMillis > 0) && ((loadTime < 0) || (loadTime > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the loaded broadcast.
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

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, a null or empty file name, or an IOException from save all fall through
		// to ERROR_SAVING plus an error broadcast; only a completed save returns early.
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Overwrites the loader field, so onDestroy sees this save loader and skips cancelling
			// it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously before returning, so a readStatus call made after
				// setStatus returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the field, so callers set the status first for the broadcast
	 * to carry the matching outcome.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (LOAD_ACTION.equals(action)) {
			// Set before validating so isLoading reports true as soon as the request starts.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE);

			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked before the result, so a cancel wins even when loadPlaylist
			// returned a playlist.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so a receiver that calls getCurrentPlaylist gets
					// this playlist.
					lastPlaylist = playlist;
					broadcastIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			} else {
				// Reached when loadPlaylist returned null without a cancel; the status extra then
				// tells NOT_FOUND, STALE and ERROR_LOADING apart.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(STATUS_EXTRA, status.name());
				broadcastIntent.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
		} else if (EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Read once into a local so the same playlist supplies the id, title and metadata even
			// if setCurrentPlaylist runs meanwhile.
			Playlist startPlaylist = lastPlaylist;
			if (startPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = startPlaylist.id;
			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			String fileName = intent.getStringExtra(FILENAME_EXTRA);
			// An empty file name turns saving off; a null one keeps the extra's value and later
			// makes savePlaylist report ERROR_SAVING.
			boolean save = (("".equals(fileName)) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
			// A cancel that arrived before this point skips expansion entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, startPlaylist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(startPlaylist.id, startPlaylist.title);
					if (expander != null) {
						// Each resource id must name a string array resource; the ids default to 0
						// when an extra is missing, and getStringArray throws
						// Resources.NotFoundException for an id with no resource.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expanded playlist keeps the starting playlist's id, title,
						// description, icon, author and type.
						expander.description = startPlaylist.description;
						expander.icon = startPlaylist.icon;
						expander.author = startPlaylist.author;
						expander.type = startPlaylist.type;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after expand returns, because a cancel from onStartCommand can stop the
			// expander while it runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded result, not the starting playlist.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the starting playlist so a following save or expand works on the
					// expanded one.
					lastPlaylist = playlist;
					broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
				// ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (SAVE_ACTION.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever lastPlaylist holds, which is null if nothing was loaded or set, and
			// that ends in ERROR_SAVING.
			savePlaylist(lastPlaylist, intent.getStringExtra(FILENAME_EXTRA));
		} else if (CANCEL_ACTION.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Lets other code seed the playlist that expand and save work on without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Every action string sent or handled here starts with this prefix, so receivers can build
	 * matching filters from it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Actions and extra keys use different prefixes, so extra keys can't be built from
	 * getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev588280.app927269.Audio492671.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev588280.app927269.PlaylistManager.";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_PREFS_KEY = "com.mivorio.dev588280.app927269.Audio492671.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; used only when a load intent lacks the max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE = 24L*60L*60L*1000L;

}
