/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling one
 * queued LOAD, EXPAND or SAVE intent at a time and reporting each outcome through local
 * broadcasts. The static currentPlaylist carries state between actions: a successful LOAD sets it,
 * EXPAND reads it as the compact playlist and replaces it with the expanded one, and SAVE writes
 * whatever it holds. So EXPAND and SAVE need a prior successful LOAD or a setCurrentPlaylist call.
 * Every status change is also written to SharedPreferences, which lets the static
 * isLoading/isExpanding/isSaving queries read progress without binding. CANCEL is acted on in
 * onStartCommand on the main thread, while the worker may still be busy.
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

public class Audio492646_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a single service instance for as long as the process lives. It stays
	 * null until a LOAD succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread. status is the in-memory copy that
	 * broadcastError puts in the STATUS extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * loader holds the loader for the latest load or save, because savePlaylist also assigns it.
	 * onDestroy relies on this.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent, and it stays true for the rest of this instance's life. Both
	 * LOAD and EXPAND check it.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio492646_PlaylistManager()
	{
		super("Audio492646_PlaylistManager");

		// Only the in-memory status starts as UNKNOWN. The preferences keep whatever value was
		// last stored until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// This must run before any intent is handled, because every broadcast goes through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save runs, loader refers to the saving loader, so it is left alone and only the
		// expander is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService queues intents and handles them one at a time. Checking CANCEL here lets
		// it reach the running loader or expander at once instead of waiting behind the current
		// job.
		if ((intent != null) && "com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		// The CANCEL intent is still passed on and queued. Its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The system can pass a null intent when it restarts the service, and there is nothing to
		// do then.
		if (intent == null) return;

		final String action = intent.getAction();

		Intent broadcast;

		if ("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");
			// The default of 86400000 ms is 24 hours. createLoadIntent passes 0 instead, which
			// turns off the age check in loadPlaylist.
			long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS",
				86400000L);

			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// The cancel state is checked after loading returns. The expander check also catches a
			// cancel that arrived during an earlier EXPAND.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist has already set the reason, and it travels in the STATUS extra. For
			// example, a file whose timestamp is older than the maximum age arrives with STALE.
			if (playlist == null)
			{
				broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(broadcast);

				return;
			}

			if (playlist == null) {
				return;
			}

			broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// currentPlaylist is replaced only on success, so a failed load keeps the previous
			// playlist.
			currentPlaylist = playlist;

			broadcast.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);
			broadcast.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			broadcastManager.sendBroadcast(broadcast);
		}
		else if ("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			Playlist compactPlaylist = currentPlaylist;

			// EXPAND works only on a playlist that an earlier LOAD or setCurrentPlaylist left
			// behind.
			if (compactPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = compactPlaylist.id;

			// Each id must name a string-array resource, because the ids are passed straight to
			// getStringArray below.
			int filesResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fullPlaylistFilename = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty check here. savePlaylist later rejects it with
			// ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(fullPlaylistFilename) &&
				intent.getBooleanExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, compactPlaylist.id);
				return;
			}
			else if (compactPlaylist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// The expander starts from the compact playlist's id and title, takes its
					// remaining metadata, and builds the full playlist from the four resource
					// arrays.
					expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.title);

					if (expander != null)
					{
						String[] filenames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = compactPlaylist.description;
						expander.album = compactPlaylist.album;
						expander.artist = compactPlaylist.artist;
						expander.icon = compactPlaylist.icon;
						playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}

			// This catches a CANCEL that arrived while expand was running.
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist, before currentPlaylist is replaced by it.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null)
				{
					broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = playlist;

					broadcast.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					broadcastManager.sendBroadcast(broadcast);
				}

				// The save runs after the EXPANDED broadcast, so listeners learn about the
				// expansion before the status moves on to SAVING and then to SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding)
				{
					savePlaylist(playlist, fullPlaylistFilename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");

			// savePlaylist handles a null currentPlaylist itself, reporting ERROR_SAVING.
			savePlaylist(playlist, filename);
		}
		else if ("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.action.CANCEL".equals(action))
		{

		}
	}

	/**
	 * A maximum age of 0 loads the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.action.LOAD", null, context,
			Audio492646_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on every path except success, and sets the status that explains it. Only a
	 * fresh playlist is passed to AudioService.onPlaylistLoaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

		loader = new Playlist.PlaylistLoader();

		if (loader == null) return playlist;

		try
		{
			// The time is taken before loading, so the age is measured from the moment the request
			// started.
			long currentTimeMillisecs = System.currentTimeMillis();

			loader.load(this, filename);

			// Returns null on cancel without changing status; the caller reports the cancel.
			if (loader.isCancelled()) return playlist;
			if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			long timeDiff = currentTimeMillisecs - loader.timestamp;

			// With a maximum age of 86400000 and a timestamp 25 hours old, timeDiff is 90000000,
			// so the result is STALE. A timestamp in the future gives a negative timeDiff and is
			// also STALE.
			if ((maxAgeMillisecs > 0) && ((timeDiff < 0) || (timeDiff > maxAgeMillisecs)))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);

			return playlist;
		}
		catch (FileNotFoundException e)
		{
			// A missing file gets its own NOT_FOUND status instead of the generic ERROR_LOADING.
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}

		setStatus(errorStatus);

		return playlist;
	}

	/**
	 * Reads the persisted status, so any component with a context can call it.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		// Also true during EXPANDING, because an EXPAND with the save flag ends in savePlaylist.
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager", Context.MODE_PRIVATE);

		// With no stored key, the result is UNKNOWN. Only setStatus writes this key, always with
		// an enum constant's name.
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Rejects a null playlist and a null or empty filename. Otherwise it saves through a loader
	 * wrapping the playlist and broadcasts either PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) return;

		try
		{
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);

			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus in other components sees the new value
				// as soon as this returns.
				editor.commit();
			}
		}
	}

	public static String getActionPrefix()
	{
		// This is the prefix shared by the service's action and broadcast strings.
		return "com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.";
	}

	/**
	 * The STATUS extra is read from the current status, so callers set the status first. FILENAME
	 * and PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev588280.app927269.Audio492646.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These accessors give direct access to the shared static playlist, which lets an EXPAND or
	 * SAVE run without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
