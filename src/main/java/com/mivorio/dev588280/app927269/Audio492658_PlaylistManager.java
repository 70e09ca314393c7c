/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, choosing the
 * job by intent action, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can read
 * progress from any context of the app. The loaded or expanded playlist lives in a static field,
 * and EXPAND and SAVE work on that field, so they need a prior LOAD or setCurrentPlaylist call. A
 * CANCEL intent is handled on the main thread before queueing: it marks the loader and expander
 * cancelled and stops the service.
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

public class Audio492658_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last setStatus call. It is volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Kept in a field so that onStartCommand and onDestroy, on the main thread, can cancel a load
	 * that is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, it is never cleared for this service instance, so a LOAD or EXPAND that is still
	 * queued reports cancellation instead of a result.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio492658_PlaylistManager() {
		super("Audio492658_PlaylistManager");
	}

	/**
	 * Sets a maximum age of 0, which loadPlaylist treats as never stale. An intent that lacks this
	 * extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent newIntent = new Intent("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.action.LOAD", null, ctx, Audio492658_PlaylistManager.class);
		newIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);
		newIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return newIntent;
	}
	
	/**
	 * Returns a playlist only on the FRESH path, after AudioService has been told. A stale,
	 * missing, failed or cancelled load returns null, and the status field tells these cases
	 * apart.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeInMillisecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// The time is taken before load, so the age is measured from the start of loading
				// and not from its end.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// If open reports cancelled or failed, p stays null and the status is left at
				// LOADING on cancel and becomes ERROR_LOADING on failure.
				if (!loader.isCancelled()   &&  !loader.hasFailed()) {
					// For example, with a timestamp 1,000 ms before now and a maximum of
					// 86,400,000 ms, the age is 1,000 and the file is FRESH. A timestamp ahead of
					// now gives a negative age, which counts as STALE whenever the maximum is
					// positive.
					long fileAgeInMillisecs = nowMillisecs - loader.timestamp;
					// a non-positive maximum age means the file never goes stale
					if (maxAgeInMillisecs <= 0L   ||   (fileAgeInMillisecs >= 0L   &&   fileAgeInMillisecs <= maxAgeInMillisecs)) {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * and an error broadcast. An IOException during the save falls through to the same place.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (null != p   &&   null != filename   &&   !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// This return keeps a successful save from reaching the error status and error
				// broadcast below.
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Reads the same preferences file and key that setStatus writes, so no service instance is
	 * needed. A stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs   &&   prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING   ||   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING   ||   status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the preferences file name with a trailing dot.
	 */
	public static String getKeyPrefix() {
		return "com.mivorio.dev588280.app927269." + "Audio492658.PlaylistManager.";
	}
	
	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this method
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any intent is handled, because every action path ends in a broadcast
		// through this manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a write in progress is not cancelled. The
		// expander is cancelled whatever the status is.
		if (this.status != PlaylistStatus.SAVING) {
			if (null != loader   &&   (loader.isRunning()   ||   loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != expander   &&   (expander.isRunning()   ||   expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age is one day: 24 × 60 × 60 × 1000 =
				// 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (null != filename   &&   !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a load cancelled after it already produced
					// a playlist still reports CANCELLED_LOADING.
					if (cancelled   ||   (null != loader   &&   loader.isCancelled())   ||   (null != expander   &&   expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != p) {
						if (null != p) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							this.currentPlaylist = p;
							broadcastIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", p.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (null != playlist) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// All four arrays are read with getStringArray, so each of these extras must
					// name a string-array resource.
					int filesResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename also passes this test. In that case savePlaylist later
					// rejects it, with ERROR_SAVING and an error broadcast.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// Checked before any expansion work is done, and the method returns early so
					// that the cancellation is reported only once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {
						Resources res = getResources();
						if (null != res) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (null != expander) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the playback settings so that the expanded playlist keeps
								// the start index, repeat, shuffle and autoplay of the source
								// playlist.
								expander.startIndex = playlist.startIndex;
								expander.repeatMode = playlist.repeatMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.autoPlay = playlist.autoPlay;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expand takes precedence over any playlist that
					// expand built.
					if (null != expander   &&   expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before receivers get the broadcast and before the
						// optional save begins.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (null != expandedPlaylist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							this.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Moves the status on to SAVING and then to SAVED or ERROR_SAVING,
							// after the EXPANDED broadcast has already gone out.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(this.currentPlaylist, intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME"));
			}
		}
	}
	
	/**
	 * Runs on the main thread when an intent arrives, so CANCEL takes effect while an earlier
	 * intent is still being handled. The CANCEL intent is still queued through super, but
	 * onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current value of the status field, so each caller sets the error status before
		// calling this method.
		broadcastIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			broadcastIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
