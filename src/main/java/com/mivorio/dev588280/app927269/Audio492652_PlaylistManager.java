/*
 * Runs playlist work on the IntentService worker thread: load requests read a saved playlist and
 * check its age, expand requests build a new playlist from four string-array resources, and save
 * requests write the current playlist to a file. Each step records a PlaylistStatus in a field and
 * in shared preferences through setStatus, so other components can poll it with readStatus and the
 * is... helpers. Results go out as local broadcasts. A successful load or expand also replaces the
 * static currentPlaylist and notifies AudioService. Cancel intents are caught in onStartCommand on
 * the main thread, so they can flag the running loader or expander while a job is still running.
 */
package com.mivorio.dev588280.app927269;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492652_PlaylistManager extends IntentService {

    /**
     * Every action string shares this prefix, and getActionPrefix exposes it to callers.
     */
    private static final String ACTION_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev588280.app927269.Audio492652.PlaylistManager.";
    private static final String ACTION_BROADCAST_PREFIX = "com.mivorio.dev588280.app927269.Audio492652.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev588280.app927269.PlaylistManager.";

    /**
     * This preferences file holds only the last status, under PREFS_KEY_STATUS, stored as the enum
     * constant's name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev588280.app927269.Audio492652.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers in this app process
     * get them, and each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Resource-id extras default to 0 when absent, and onHandleIntent uses one day as the default
     * for MAX_AGE.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus, and the broadcasts read it to report how a job
     * ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the current job are kept here so onStartCommand and onDestroy can
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; EXPAND and SAVE requests work on whatever a
     * load, an expand or setCurrentPlaylist stored last.
     */
    private static Playlist currentPlaylist;

    public Audio492652_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio492652_PlaylistManager");
    }

    /**
     * Creates an intent with the {@link #ACTION_LOAD} action to load a
     * playlist regardless of its age.
     *
     * @param context context
     * @param filename filename of the playlist to load
     * @return intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the playlist whatever its age.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio492652_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it loaded and is young enough. It returns null when the load
     * is cancelled or stopped, when the playlist is stale, when the file is missing, and on I/O
     * errors. On cancel the status is left untouched for the caller to set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null on cancellation, so the status is not overwritten at the end of this method.
        PlaylistStatus newStatus = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // The time is taken before loading, so the time spent loading does not count toward
            // the playlist's age.
            long nowMillisecs = System.currentTimeMillis();

            // Load the playlist
            playlistLoader.load(this, filename);

            // Don't do anything else if the loader was cancelled or stopped
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                // A failure records ERROR_LOADING here, while a cancel keeps the status for
                // onHandleIntent to turn into CANCELLED_LOADING.
                if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // This is now minus the loader's timestamp. With the one-day default of 86,400,000 ms,
            // a file written two hours ago gives 7,200,000 and passes, while one written two days
            // ago gives 172,800,000 and is STALE. A timestamp in the future gives a negative
            // value, which also counts as STALE unless maxAgeMillisecs is zero or less.
            long playlistExpiresMillisecs = nowMillisecs - playlistLoader.timestamp;

            // If the maximum age is zero or negative, then assume we want the playlist
            // regardless of how old it is. Otherwise, check the age against the maximum age.
            if (maxAgeMillisecs <= 0
                    || ((playlistExpiresMillisecs >= 0)
                    && (playlistExpiresMillisecs <= maxAgeMillisecs))) {
                playlist = playlistLoader.getPlaylist(this);
                newStatus = PlaylistStatus.FRESH;
                // AudioService gets the playlist before the FRESH status is written at the end of
                // the method.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                newStatus = PlaylistStatus.STALE;
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers of
            // PLAYLIST_NOT_LOADED can tell the two apart by the STATUS extra.
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }

        if (newStatus != null) {
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the last playlist manager status from the app's shared preferences.
     *
     * @param context context
     * @return status or {@link PlaylistStatus#UNKNOWN} if there is no record of it.
     */
    static PlaylistStatus readStatus(/* required */ ContextWrapper context) {
        // A missing key or missing preferences yields UNKNOWN. The stored text must be a
        // PlaylistStatus constant name, as setStatus writes it, because valueOf throws
        // IllegalArgumentException for any other text.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

        if ((prefs != null) && (prefs.contains(PREFS_KEY_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix used by actions on this service.
     */
    public static String getActionPrefix() {
        return ACTION_PLAYLIST_MANAGER_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other components seed the playlist that later EXPAND and SAVE intents work on.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips straight to the ERROR_SAVING
        // path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // A loader wrapping the given playlist does the writing; onDestroy leaves the loader
            // alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                // unable to do the save
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast the result
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                // Handled below
                e.printStackTrace();
            }
        }

        // If we reach this spot, then an error happened
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries the filename, which may be null here.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so broadcasts later in the same job report the new value even if
        // no preferences are available.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns <code>true</code> if the current playlist is being expanded.
     *
     * @param context context
     * @return <code>true</code> if the current playlist is being expanded.
     */
    static boolean isExpanding(/* required */ ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns <code>true</code> if the current playlist is either being
     * expanded or loaded.
     *
     * @param context context
     * @return <code>true</code> if the current playlist is either being
     * expanded or loaded.
     */
    static boolean isLoadingOrExpanding(/* required */ ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns <code>true</code> if the current playlist is either being
     * expanded or saved.
     *
     * @param context context
     * @return <code>true</code> if the current playlist is either being
     * expanded or saved.
     */
    static boolean isSavingOrExpanding(/* required */ ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This is created before any intent is handled, because every broadcast in the job methods
        // uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cut off; a running or pending load is marked CANCELLED
        // directly through its state field.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService runs this on its worker thread, handling one intent at a time in the order
        // they arrive.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra, the playlist must be at most one day old; createLoadIntent
                // passes 0 to accept any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING through an error broadcast instead of PLAYLIST_NOT_LOADED.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    // We were unable to load the playlist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The STATUS extra gives the reason set in loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist changes only on a successful load, so a failed load keeps
                    // the previous playlist for later expand or save requests.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist kept by the last successful load, expand or
                // setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each id must name a string array, and the four arrays are passed to expand in
                // this same order.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs both the flag and a filename that is not the empty
                // string.
                final boolean savePlaylist = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                if (cancelled) {
                    newPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The source playlist's metadata is copied onto the expander, so the
                            // expanded playlist keeps it.
                            playlistExpander.description = playlist.description;
                            playlistExpander.icon = playlist.icon;
                            playlistExpander.author = playlist.author;
                            playlistExpander.link = playlist.link;

                            newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // As in the load branch, cancellation is checked before a missing result, and both
                // error broadcasts carry the source playlist's id.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    // AudioService hears of the new playlist before currentPlaylist is replaced
                    // and the EXPANDED broadcast goes out.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                }

                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs after the EXPANDED broadcast and moves the status on to SAVING and
                // then to SAVED or ERROR_SAVING.
                if (savePlaylist) {
                    savePlaylist(newPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its arguments pass its check; otherwise
                // it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, so a cancel reaches the loader or expander while
            // onHandleIntent is still busy on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the load or expand
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, and its onDestroy then cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        // The super call still queues every intent, CANCEL included, for onHandleIntent, which
        // does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
