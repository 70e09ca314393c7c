/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and records each step's PlaylistStatus both in a field and in shared preferences so other
 * components can poll it through readStatus and the is... helpers. Each outcome goes out as a
 * local broadcast (loaded, not loaded, expanded, saved or error) carrying the filename, playlist
 * id or status name. The static loadedPlaylist holds the last playlist loaded or expanded, and
 * EXPAND and SAVE work from it, so a successful load or a setLoadedPlaylist call must come first.
 * A CANCEL intent is caught in onStartCommand, which marks the active loader and expander
 * cancelled and stops the service; onDestroy also cancels unfinished work, except the loader while
 * a save is in progress.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio492662_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances; set after a successful load or expansion and by setLoadedPlaylist,
	 * and read by the EXPAND and SAVE handlers.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by onStartCommand when a CANCEL intent arrives; the load and expand handlers check it
	 * before reporting success.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last persisted under "STATUS"; broadcastError and the NOT_LOADED broadcast
	 * read it to say which failure occurred.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * Preferences file that holds "STATUS"; readStatus opens the same file from any
	 * ContextWrapper.
	 */
	public final static String PREFS_NAME = "com.mivorio.dev588280.app927269.Audio492662.PlaylistManager";
	public final static String ACTION_PREFIX = "com.mivorio.dev588280.app927269.Audio492662.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.mivorio.dev588280.app927269.PlaylistManager.";

	// One day
	private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	// Actions
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * EXPAND and SAVE are handled in onHandleIntent; CANCEL is acted on in onStartCommand.
	 */
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	
    // Extras
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * These four extras give resource ids of string arrays that EXPAND reads; each defaults to 0
     * when absent.
     */
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    	
	// Broadcast actions
	public final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public Audio492662_PlaylistManager() {
        super("Audio492662_PlaylistManager");
    }

    /**
     * Helper method to create an intent to load a playlist
     */
	static Intent createLoadIntent(Context context, String filename) {
		
		// The explicit component sends the intent to this service. A max age of 0 turns off the
		// age check in loadPlaylist, so any stored playlist is accepted; without the extra the
		// one-day default would apply.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio492662_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Helper method to read the current status
	 * 
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// A missing key leaves UNKNOWN. setStatus stores enum names, so valueOf maps the stored
		// string back to the constant.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if ((settings != null) && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	/**
	 * Load the playlist
	 * 
	 * @param filename
	 * @param maxAge maximum age in milliseconds, or 0 for no limit
	 * @return the loaded playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the
				// request. Example with maxAge 86400000: a timestamp 90000000 ms old gives age >
				// maxAge, so STALE and null; a timestamp in the future gives a negative age, also
				// STALE. With maxAge 0 any age is accepted.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load that throws nothing sets no status here, a failed one sets
				// ERROR_LOADING; both return null.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent stores the playlist in
						// loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Get the action prefix for this service
	 * @return String containing prefix
	 */
	public static String getActionPrefix() {

		return ACTION_PREFIX;
	}

    static void setLoadedPlaylist(Playlist loadedPlaylist) {

        Audio492662_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

	/**
	 * Save the playlist
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, null filename or empty filename gives ERROR_SAVING and an error
		// broadcast without touching storage.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Replacing playlistLoader means cancellation now targets this saving loader, but
		// onDestroy leaves it alone while status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);				
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}				
	}
	
	/**
	 * Save the status
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		
		// commit() writes synchronously, so once this returns readStatus in another component sees
		// the new value.
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast always holds the current status name; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String id) {
		
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so callers need no service instance.
	 * Example: after setStatus(EXPANDING), both isLoadingOrExpanding and isSavingOrExpanding
	 * return true.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcaster is ready for every send.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Cancel any unfinished load or expansion
     */
	@Override
    public void onDestroy() {

		// The loader is not cancelled during a save so the write can finish; an unfinished
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

        super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {

		// LOAD sets LOADING first, so pollers see it during the read.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, max_age);					
					// Cancellation wins over a result: even a playlist that was built is dropped
					// and CANCELLED_LOADING is broadcast.
					if (cancelled
							|| ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null)
									&& playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError( filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());					
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename is rejected with ERROR_LOADING before any load is
					// tried.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND builds on loadedPlaylist; with none it reports ERROR_EXPANDING without a
				// playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist original = loadedPlaylist;
				if (original != null) {
					String playlistId = original.id;
					int originalFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only for a non-empty filename. A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = false;
					if (!("".equals(filename)))
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, original.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// The expander keeps the original id and title, takes description,
							// icon, author and link from it, then builds the new playlist from the
							// four resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
							if (playlistExpander != null) {
									
								final String[] filesArray = res
										.getStringArray(originalFilesId);
								final String[] titlesArray = res
										.getStringArray(titlesId);
								final String[] descriptionsArray = res
										.getStringArray(descriptionsId);
								final String[] trackTypesArray = res
										.getStringArray(trackTypesId);

								playlistExpander.description = original.description;
								playlistExpander.icon = original.icon;
								playlistExpander.author = original.author;
								playlistExpander.link = original.link;

								playlist = playlistExpander
										.expand(filesArray, titlesArray,
												descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}
					// Cancellation is checked after expand returns, so a cancel that arrives
					// mid-expansion discards the built playlist.
					if ((playlistExpander != null)
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which then replaces
						// loadedPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// The save follows the EXPANDED broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError( null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever loadedPlaylist holds; savePlaylist sets SAVING again
				// itself.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio492662_PlaylistManager.getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
