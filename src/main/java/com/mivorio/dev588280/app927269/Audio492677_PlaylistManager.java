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
public class Audio492677_PlaylistManager extends IntentService {

	/**
	 * All action and broadcast names share this prefix, and the status preferences file is named
	 * from it.
	 */
	private static final String ACTION_PREFIX =
			"com.mivorio.dev588280.app927269.Audio492677.PlaylistManager.";

	/**
	 * Prefix of the intent extra names
	 */
	private static final String EXTRA_PREFIX =
			"com.mivorio.dev588280.app927269.PlaylistManager.";

	/**
	 * Action for loading a playlist from a file
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action for expanding the currently loaded playlist using the app's
	 * resources
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action for saving the currently loaded playlist to a file
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action for cancelling any load, expand or save operation
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast sent when a playlist is successfully loaded
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast sent when a playlist cannot be loaded
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent when a playlist is successfully expanded
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast sent when a playlist is successfully saved to a file
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast sent when an operation fails or is cancelled
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	/**
	 * Intent extra containing the name of the file to be loaded, or the name
	 * of the file that the playlist is to be saved to
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";

	/**
	 * Intent extra containing the ID of the playlist that a broadcast refers
	 * to
	 */
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Intent extra containing the ID of the string-array resource containing
	 * the list of track names (files) in the playlist
	 */
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";

	/**
	 * Intent extra containing the ID of the string-array resource containing
	 * the list of titles of each track in the playlist
	 */
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/**
	 * Intent extra containing the ID of the string-array resource containing
	 * the list of descriptions of each track in the playlist
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent extra containing the ID of the string-array resource containing
	 * the list of types of the tracks in the playlist
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent extra containing the status of the service at the point that an
	 * attempt to load, expand or save a playlist fails
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Intent extra containing the maximum age in milliseconds that a playlist
	 * can be before it is deemed too old to use
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Intent extra containing a boolean indicating whether the playlist is to
	 * be saved to a file after expanding
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * The default maximum age of a playlist before it is deemed too old to use
	 * in milliseconds
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours

	/**
	 * Current service status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Current playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * Current playlist loader object. Used for operations that read from or
	 * write to a playlist file
	 */
	private volatile Playlist.PlaylistLoader store;

	/**
	 * Current playlist expander object. Used for operations that expand a
	 * playlist using Android resources
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Flag indicating whether all operations are currently cancelled or not
	 */
	private volatile boolean cancelled;

	/**
	 * Local broadcast manager used to send broadcasts to other components of
	 * the app
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio492677_PlaylistManager() {
		super("Audio492677_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the specified playlist file without any
	 * maximum age
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio492677_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// 0L turns off the staleness check in loadPlaylist. The 24 hour default only applies when
		// this extra is absent.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Called when the service code is running on its own thread
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			// Get filename and maximum age from intent extras
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			boolean errorOccurred = false;
			// A null or empty filename skips loading and goes straight to ERROR_LOADING.
			if ((filename == null) || ("".equals(filename))) {
				errorOccurred = true;
			}

			if (!errorOccurred) {
				Playlist result = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins even if a playlist was read, so a cancelled load never
				// replaces currentPlaylist.
				if ((cancelled) || (store != null && store.isCancelled()) || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result here means loadPlaylist already set the failure status. That
				// status is sent with BROADCAST_PLAYLIST_NOT_LOADED rather than BROADCAST_ERROR.
				if (result != null) {
					if (result != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist get the
						// loaded playlist.
						currentPlaylist = result;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								result.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. If
					// the loader reported cancellation without throwing, it is still LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME,filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Start with the current playlist
			final Playlist basePlaylist = currentPlaylist;
			// Expanding needs a playlist already loaded or set through setCurrentPlaylist.
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist result = null;
			// Get resource IDs from intent extras
			String basePlaylistId = basePlaylist.id;
			// Missing IDs default to 0, which names no resource. Callers must supply all four
			// array IDs.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Only an empty filename turns saving off regardless of the flag. A null filename
			// still reads the flag, and savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !("".equals(filename));
			if (saveAfterExpanding) {
				saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else if (basePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(basePlaylist.id,
							basePlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						expander.title = basePlaylist.title;
						expander.artist = basePlaylist.artist;
						expander.description = basePlaylist.description;
						expander.icon = basePlaylist.icon;
						result = expander.expand(files, titles, descriptions,
								trackTypes).build();
					}
				}
			}
			// expander.cancel() may be called from onStartCommand while expand() runs, so the
			// result is discarded if that happened.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			}

			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Notify the audio service about the expanded playlist
				AudioService.onPlaylistExpanded(result);
				if (result != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before broadcasting, so receivers that call
					// getCurrentPlaylist see the expanded playlist.
					currentPlaylist = result;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID,result.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}

				// Save expanded playlist if required
				if (saveAfterExpanding) {
					// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING. A save
					// failure sends BROADCAST_ERROR after EXPANDED was already broadcast.
					savePlaylist(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Use the current playlist.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current. If none is loaded, the result is ERROR_SAVING.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation must be handled here because IntentService runs queued intents one at a
		// time on its worker thread, so a CANCEL reaching onHandleIntent would only run after the
		// current load, expand or save has finished. This method runs on the main thread and can
		// raise the flags while the worker is still busy.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Kill service
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the specified playlist file
	 *
	 * @param filename Name of the playlist file
	 * @param maxAgeMillisecs Maximum age of the playlist in milliseconds before
	 *                        it is deemed too old. Playlists older than this
	 *                        are not loaded
	 * @return The loaded playlist or null if the playlist could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				long startTime = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					// startTime is taken before the read, so the time spent reading doesn't count
					// toward the age. A negative age means the stored timestamp is after the start
					// time, and it is treated as stale. With the 24 hour default, a file stamped
					// 25 hours earlier has age 90000000 > 86400000, so it is STALE.
					long actualAge = startTime - store.timestamp;
					// A maxAgeMillisecs of 0 or less turns the age check off completely.
					if ((maxAgeMillisecs > 0)
							&& ((actualAge < 0) || (actualAge > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					result = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Notify the audio service about the loaded playlist
					AudioService.onPlaylistLoaded(result);
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Saves the specified playlist to a file
	 *
	 * @param playlist Playlist to save
	 * @param filename Filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename and an empty filename all fall through to the
		// ERROR_SAVING broadcast below. So does an IOException from write.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Audio492677_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio492677_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// Returning here is the only way to skip the error broadcast at the end.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status of the service and saves it to preferences
	 *
	 * @param newStatus New status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The preferences file name is ACTION_PREFIX without its trailing dot. getStatus must use
		// the same name. commit() writes synchronously, so a status read right after this call
		// sees the new value.
		SharedPreferences prefs = getSharedPreferences(
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist service status, which is determined by the status
	 * saved in preferences, and this is updated by the service itself
	 *
	 * @return Current playlist service status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
			Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// valueOf throws if the stored name is no longer a PlaylistStatus constant. Renaming a
			// constant breaks statuses already saved on a device.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Returns the current playlist that is being used by the service
	 *
	 * @return Current playlist used by the service
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the playlist that will be used by the service
	 *
	 * @param newPlaylist Current playlist for the service
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Broadcasts an error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers set the failure status before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns a boolean indicating whether the playlist service is currently
	 * loading or expanding a playlist
	 *
	 * @param context Context used to get saved service status
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		// Reads the persisted status, so it reflects the last value written by any instance of the
		// service.
		return (currentStatus == PlaylistStatus.LOADING)
				|| (currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a boolean indicating whether the playlist service is currently
	 * expanding a playlist
	 *
	 * @param context Context used to get saved service status
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns a boolean indicating whether the playlist service is currently
	 * saving or expanding a playlist
	 *
	 * @param context Context used to get saved service status
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING)
				|| (currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Cancels any operation that is in progress
	 */
	@Override
	public void onDestroy() {
		// The store is not cancelled while SAVING, so a write in progress is left to finish when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if ((store != null)
					&& ((store.isRunning()) || (store.isPending()))) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null)
				&& ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
