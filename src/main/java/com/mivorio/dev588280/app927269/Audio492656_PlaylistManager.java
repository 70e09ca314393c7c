/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and records the current stage in a private
 * SharedPreferences entry, so static helpers can answer status queries from other components. A
 * load reads a file through Playlist.PlaylistLoader and, if it is fresh enough, becomes the static
 * current playlist. An expand builds a new playlist from string-array resources on top of that
 * current playlist and may then save it, and a save writes the current playlist out. A CANCEL
 * intent is acted on in onStartCommand, on the main thread, so it can cancel the loader or
 * expander that the worker is running.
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

public class Audio492656_PlaylistManager extends IntentService {
	
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so the status must be set before they send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * The volatile fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared, so later LOAD and EXPAND requests handled by
	 * the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it survives between service instances; EXPAND and SAVE work on whatever the last
	 * successful load or expand left here.
	 */
	private static Playlist currentPlaylist;
	
	public Audio492656_PlaylistManager() {
		super("Audio492656_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without that extra
	 * gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent loadIntent = new Intent("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.action.LOAD", null, context, Audio492656_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", path);
		loadIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns null on stale, missing, unreadable, cancelled or failed input. Cancelled reads leave
	 * the status as the caller set it.
	 */
	private Playlist loadPlaylist(String configPath, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Age is measured from before the read: with maxAgeMillis 86400000 and a timestamp
				// 90000000 ms older than this, configAge exceeds the limit and the result is
				// STALE.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, configPath);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long configAge = currentTimeMillis - playlistLoader.timestamp;
					// A positive max age rejects playlists that are older or dated in the future
					if (maxAgeMillis > 0 && (configAge < 0 || configAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
						
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for cancellation
						// and publishes the playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistLoader.isCancelled()) {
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
	 * Reads the persisted stage so other components need no service reference; an absent key gives
	 * UNKNOWN, and valueOf works because setStatus stores only enum names.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
    /**
     * Action and broadcast names begin with this prefix; the extra keys use a different one.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.";
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty path ends as ERROR_SAVING with an error broadcast;
	 * otherwise status goes SAVING then SAVED and PLAYLIST_SAVED carries the path.
	 */
	private void savePlaylist(Playlist playlist, String outputPath) {		
		if (playlist == null || outputPath == null || "".equals(outputPath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputPath, null);
			
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing playlistLoader matters because onDestroy skips cancelling it while status
			// is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, outputPath);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", outputPath);
					localBroadcaster.sendBroadcast(broadcast);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(outputPath, null);
				}
			}
		} 
	}

	/**
	 * commit writes synchronously, so getStatus called from any thread sees the new stage once
	 * this returns; the blocking happens on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes into every error broadcast so receivers can tell which stage
	 * failed; filename and id are added only when known.
	 */
	private void broadcastError(String errorSource, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS", status.name());
		if (errorSource != null) {
			broadcast.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", errorSource);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio492656_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers read the persisted value, so they report the last stage written even when no
	 * service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio492656_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio492656_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any intent is handled, so localBroadcaster is set before any
		// broadcast.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {
		
    	// A loader is left alone while SAVING so a save in progress is not marked cancelled;
    	// pending or running loads and expansions are cancelled.
    	if ((status != PlaylistStatus.SAVING) && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	
		super.onDestroy();
	}

	/**
	 * Called on the worker thread for one queued intent at a time, dispatching on the action
	 * string.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
	        if ("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.action.LOAD".equals(action)) {

	        	setStatus(PlaylistStatus.LOADING);

        		String in = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");
        		// One day applies only when the extra is missing; createLoadIntent always sends 0.
        		long maxAgeMillis = intent.getLongExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	        	Playlist playlist = null;
				
        		if (in == null || "".equals(in)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(in, null);
                	
    			} else {
		        	playlist = loadPlaylist(in, maxAgeMillis);
	        	
		        	// Cancellation is checked first, so a cancel arriving after a successful read
		        	// still reports CANCELLED_LOADING and the playlist is not made current.
		        	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
		        		// Loading or expanding was cancelled
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(in, null);
	                	
			        } else if (playlist != null) {
			        	if (playlist != null) {
				        	Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast so a receiver
							// calling getCurrentPlaylist gets this one.
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", in);
							broadcast.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcaster.sendBroadcast(broadcast);
			        	}
			        	
			        } else {
			        	Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", in);
						localBroadcaster.sendBroadcast(broadcast);
			        }
                }
	        	
	        } else if ("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.action.EXPAND".equals(action)) {
	        	
	        	setStatus(PlaylistStatus.EXPANDING);

	        	Playlist basePlaylist = Audio492656_PlaylistManager.getCurrentPlaylist();
	        	if (basePlaylist != null) {
	        		String basePlaylistId = basePlaylist.id;
		        	// All four ids must be supplied: 0 is not a valid resource id, and
		        	// getStringArray throws Resources.NotFoundException for it.
		        	int filesResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", 0);
		        	int titlesResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", 0);
		        	int trackTypesResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        	int descriptionsResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		        	String outputPath = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");
		        	// A null path with the flag set still yields true here, and savePlaylist then
		        	// reports ERROR_SAVING.
		        	boolean save = (!"".equals(outputPath) && intent.getBooleanExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist playlist = null;
					
					// A cancel that arrived before this point ends the request without building
					// anything.
					if (cancelled) {
						// Cancelled before expanding started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						playlist = null;
						return;
					} else {
						if (basePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expanded playlist keeps the base id, title, artist, genre,
								// album and icon; its tracks come from the four parallel string
								// arrays.
								this.playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
								if (this.playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander expander = this.playlistExpander;
									expander.artist = basePlaylist.artist;
									expander.genre = basePlaylist.genre;
									expander.album = basePlaylist.album;
									expander.icon = basePlaylist.icon;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
			        // Re-check whether cancelled after expanding
		        	if (playlistExpander != null && playlistExpander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, basePlaylistId);
	                	
			        } else if (playlist == null) {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, basePlaylistId);
	                	
			        } else {
			        	setStatus(PlaylistStatus.EXPANDED);
			        	if (basePlaylist != null) {
			        		// AudioService gets the expanded playlist, not the base one.
			        		AudioService.onPlaylistExpanded(playlist);
			        	}
			        	if (playlist != null) {
				        	Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcaster.sendBroadcast(broadcast);
			        	}
			        	// Saving runs after EXPANDED is set, so the final persisted status becomes
			        	// SAVED or ERROR_SAVING.
			        	if (save) {
			        		savePlaylist(playlist, outputPath);
			        	}
			        }
			        
	        	} else {
	        		// Without a current playlist there is nothing to expand, so the error carries
	        		// neither filename nor id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
	        	}
	        	
	        } else if ("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.action.SAVE".equals(action)) {
	        	
	        	// SAVING is written again inside savePlaylist when the input is valid.
	        	setStatus(PlaylistStatus.SAVING);

	        	Playlist playlist = Audio492656_PlaylistManager.getCurrentPlaylist();
	        	String outputPath = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");

	        	savePlaylist(playlist, outputPath);
	        	
	        } else if ("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.action.CANCEL".equals(action)) {
	        	// The CANCEL intent is still queued after onStartCommand and arrives here, where
	        	// it does nothing.
	        	; // Handled in onStartCommand
			}
		}
	}
	
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the job the worker
     * is running now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
    		final String action = intent.getAction();
            if ("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.action.CANCEL".equals(action)) {
            	
    			cancelled = true;
            	
	        	if (playlistLoader != null) {
	        		// The loader is cancelled by setting its state directly; the expander has its
	        		// own cancel method.
	        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
	        	
	             // After stopSelf, onDestroy cancels any loader or expander still pending or
	             // running.
	             stopSelf();
            }
		}        	
		
        return super.onStartCommand(intent, flags, startId);
    }
    
}
