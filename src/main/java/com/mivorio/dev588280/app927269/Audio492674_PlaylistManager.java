/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each started by an action intent such as the one createLoadIntent builds. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through readStatus and the is... helpers without reaching the service instance. The
 * latest loaded or expanded playlist is kept in a static field shared with the rest of the
 * process, and EXPAND and SAVE read it, so a LOAD or setLoadedPlaylist call must come first.
 * Results go out as local broadcasts: a success action carrying the filename or playlist id, or
 * ERROR or PLAYLIST_NOT_LOADED carrying the status name. A CANCEL intent takes effect in
 * onStartCommand, ahead of the queue, by flagging and cancelling the running loader or expander.
 */
package com.mivorio.dev588280.app927269;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev588280.app927269.Playlist.PlaylistExpander;
import com.mivorio.dev588280.app927269.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492674_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the persisted status; the key below stores a PlaylistStatus name as
     * written by setStatus.
     */
    private final static String SHARED_PREFS_MANAGER_STATE = "com.mivorio.dev588280.app927269.Audio492674.PlaylistManager";

    private final static String SHARED_PREFS_KEY_STATUS = "STATUS";

    // Intent action input/output
    private static final String ACTION_PREFIX = "com.mivorio.dev588280.app927269.Audio492674.PlaylistManager.";
    // Intent action input
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Intent extras (input)
    private static final String EXTRA_PREFIX = "com.mivorio.dev588280.app927269.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // Intent extras (output)
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // Intent action broadcast
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives each service instance; set only by a successful load or expand, or by
     * setLoadedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because these are written on the worker thread but cancelled from the main thread
     * in onStartCommand and onDestroy.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    /**
     * Set on the main thread by a CANCEL intent and never reset for this instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status written, used for EXTRA_STATUS in broadcasts and by
     * onDestroy to decide whether a save is running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio492674_PlaylistManager() {
        // Names the worker thread IntentService creates.
        super("Audio492674_PlaylistManager");
    }

    /* static helpers */

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio492674_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		// A zero age turns off the age check in loadPlaylist, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the read succeeds and passes the age check; every other case
     * returns null with the status set, or unchanged after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            boolean checkAge = maxAgeMillis > 0;
            try {
                // The clock is read before the file, so the time spent reading does not add to the
                // file's age.
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or failed read returns null. A cancel leaves the status unchanged;
                // a failure sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long fileAge = timeNow - playlistLoader.timestamp;
                    // With the 24-hour default of 86,400,000 ms, a file written 25 hours ago has
                    // an age of 90,000,000 and is STALE; a negative age means a timestamp in the
                    // future and is also STALE.
                    if (checkAge && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so any context can call it; UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_MANAGER_STATE, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFS_KEY_STATUS)) {
            String statusName = sharedPreferences.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // Round-trips names written by setStatus; valueOf throws IllegalArgumentException for
            // any other stored string.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Empty or missing input ends in ERROR_SAVING and an error broadcast; otherwise the playlist
     * is written and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this save loader and leaves it alone
            // while the status is SAVING.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus value) {
        status = value;
        // Save status in prefs...
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_MANAGER_STATE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, value.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast, and pollers read the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so every caller sets the error status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /*
     * Safe getters
     */

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the stored status, so they report what the last step wrote, even from
     * another component.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be in place before onHandleIntent broadcasts; IntentService calls onCreate before
        // any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // save prevails...
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled even while a save runs.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist loaded = null;
        Playlist expanded = null;
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String[] files = null;
        String[] titles = null;
        String[] descriptions = null;
        String[] trackTypes = null;
        String filename = "";
        // Used only when a LOAD intent lacks the max-age extra: 1000 × 60 × 60 × 24 = 86,400,000
        // ms.
        long maxAgeMillis = 1000L * 60 * 60 * 24; // 24 hours
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the read so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loaded = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, because loadPlaylist leaves the
                    // status unchanged on cancel and this branch gives it CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = loaded;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell them apart by
                        // EXTRA_STATUS.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever an earlier LOAD or setLoadedPlaylist left in the static field.
                loaded = loadedPlaylist;
                String loadedId = null;
                if (loaded != null) {
                    loadedId = loaded.id;
                }
                if (loaded != null) {
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id with no resource, so all four ids must
                    // be supplied.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, so with the flag set savePlaylist
                    // receives null and reports ERROR_SAVING.
                    boolean saveToFile = !"".equals(filenameToSave)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion started ends the request here with
                    // the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(loaded.id, loaded.title);
                            if (playlistExpander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander takes the loaded playlist's creator, icon,
                                // description and info, so the built playlist keeps them alongside
                                // the new tracks.
                                PlaylistExpander expander = playlistExpander;
                                expander.creator = loaded.creator;
                                expander.icon = loaded.icon;
                                expander.description = loaded.description;
                                expander.info = loaded.info;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation outranks any partly built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            loadedPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (saveToFile) {
                            savePlaylist(expanded, filenameToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedId);
                    }
                } else {
                    // No playlist had been loaded, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again, or ERROR_SAVING when the playlist or filename
                // is missing.
                setStatus(PlaylistStatus.SAVING);
                loaded = loadedPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loaded, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before IntentService queues it,
        // so a cancel can reach the intent already being handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The call to super below still queues the CANCEL intent, and onHandleIntent ignores
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
