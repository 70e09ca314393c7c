/*
 * An IntentService that does playlist work on its worker thread. LOAD reads a playlist file and
 * accepts it only if its timestamp is within a maximum age. EXPAND builds a larger playlist from
 * the current one plus four string-array resources, and SAVE writes the current playlist to a
 * file. Each step records a PlaylistStatus in a field and in shared preferences, which the static
 * is… helpers read back, and each reports its outcome by local broadcast. The static
 * currentPlaylist is what EXPAND and SAVE work on, and it is replaced after a successful load or
 * expansion; CANCEL is caught in onStartCommand so it can stop a loader or expander that is still
 * running.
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

public class Audio492647_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast send its name, so it must be set before
     * they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load or save, so onStartCommand and onDestroy on the main
     * thread can mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand. onHandleIntent checks it after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE read it, and a successful LOAD or
     * EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * The action and broadcast strings used in this class all begin with this prefix; the extra
     * keys use a different one.
     */
    public static String getActionPrefix() { return "com.mivorio.dev588280.app927269.Audio492647.PlaylistManager."; }

    public Audio492647_PlaylistManager ()
    {
        // IntentService uses this name for its worker thread.
        super("Audio492647_PlaylistManager");
    }

    static Intent createLoadIntent (Context context, String fileName)
    {
        // An explicit intent aimed at this service, so onHandleIntent receives it with the LOAD
        // action.
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.action.LOAD", null, context, Audio492647_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
                fileName);
        // A max age of 0 makes loadPlaylist accept the file however old it is, because any value
        // of 0 or less skips the age check.
        intent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, has an error, is stale, or throws. Only the stale,
     * error and exception paths set a status here.
     */
    private Playlist loadPlaylist (String fileName,
                                                long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Stored in the field rather than a local, so a CANCEL or onDestroy arriving during load
        // can set this loader's state to CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try {
                // The time is taken before loading, so the time spent loading is not counted in
                // the age.
                long createdAgeInMillisecs = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled()
                        || loader.hasFailed()) {
                    // A cancelled load sets no status here; onHandleIntent sees
                    // loader.isCancelled() afterwards and sets CANCELLED_LOADING.
                    if (!loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long ageMillisecs = createdAgeInMillisecs - loader.timestamp;
                // && binds tighter than ||, so the file is accepted when maxAge <= 0, or when 0 <=
                // age <= maxAge. Example: now = 10,000 and timestamp = 4,000 gives an age of
                // 6,000, which is STALE with maxAge 5,000 and FRESH with maxAge 0. A timestamp
                // later than now gives a negative age, which is stale unless maxAge <= 0.
                if (maxAgeMillisecs <= 0
                        || ageMillisecs >= 0
                        && ageMillisecs <= maxAgeMillisecs)
                {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist as
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, NOT_FOUND, separate from the ERROR_LOADING
                // used for other IO errors; onHandleIntent sends the status name in the
                // PLAYLIST_NOT_LOADED broadcast.
                PlaylistStatus status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from the same preferences file that setStatus writes, so any context can
     * query it without a reference to the service. It returns UNKNOWN if no status has been stored
     * yet.
     */
    static PlaylistStatus getStatus (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(
                        "com.mivorio.dev588280.app927269.Audio492647.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null
                && sharedPreferences.contains("STATUS"))
        {
            String statusStr = sharedPreferences.getString(
                    "STATUS", status.name());
            // valueOf needs the stored string to be an exact PlaylistStatus constant name, which
            // setStatus writes with name().
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
    {
        // is loading or expanding playlist
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding (ContextWrapper contextWrapper)
    {
        // is expanding playlist
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
    {
        // is saving or expanding playlist
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name. Otherwise it records ERROR_SAVING and
     * broadcasts an error without touching the loader.
     */
    private void savePlaylist (Playlist playlist, String fileName)
    {
        if (playlist != null
                && fileName != null
                && !fileName.equals("")) {
            // With the status at SAVING, onDestroy leaves the loader alone, so a save in progress
            // is not marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist to be written; any
            // earlier load's loader is no longer reachable through the field.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    // broadcast a message with the saved playlist's info
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", fileName);
                    // broadcaster is set in onCreate, which the service framework runs before any
                    // intent is handled.
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the volatile field and the preferences entry that getStatus reads. commit() writes
     * the entry synchronously, so it is stored before the broadcast that usually follows.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.mivorio.dev588280.app927269.Audio492647.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast's STATUS extra comes from the status field, so callers set the failure status
     * first. The file name and playlist ID are added only when they are non-null.
     */
    private void broadcastError (String fileName,
                                 String playlistId)
    {
        // broadcast error with basic info
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so a save can finish. An expander that is
        // running or pending is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            String action = intent.getAction();
            // An IntentService handles one intent at a time, so LOAD, EXPAND and SAVE never
            // overlap within the service.
            if ("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the max age is 86,400,000 ms. createLoadIntent always
                // sends 0, which means no age limit.
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (fileName == null
                        || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName,
                            maxAgeMillisecs);
                    // A cancel is detected by the flag or by the loader or expander reporting
                    // cancelled. This check runs before the null check, so a cancelled load gets
                    // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                    if (cancelled
                            || (loader != null
                            && loader.isCancelled())
                            || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // broadcast a message with the loaded playlist's info
                            Intent tmpIntent = new Intent();
                            tmpIntent.setAction("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            tmpIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only for a fresh, non-cancelled load.
                            currentPlaylist = playlist;
                            tmpIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", fileName);
                            tmpIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcaster.sendBroadcast(tmpIntent);
                        }
                    } else {
                        // broadcast a message with the unloaded playlist's info
                        Intent tmpIntent = new Intent();
                        // Covers the stale, not-found and load-error cases. The STATUS extra tells
                        // receivers which of these happened.
                        tmpIntent.setAction("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        tmpIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        tmpIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS",
                                status.name());
                        tmpIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
                                fileName);
                        broadcaster.sendBroadcast(tmpIntent);
                    }
                }
            } else if ("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static currentPlaylist, so a LOAD or
                // setCurrentPlaylist must come first. With none set, the else branch reports
                // ERROR_EXPANDING without a file name or playlist ID.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Callers must send all four array resource IDs. Each defaults to 0 and is
                    // passed straight to getStringArray.
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");
                    // A missing file name counts as not empty here, so save can be true with a
                    // null name. savePlaylist then records ERROR_SAVING.
                    boolean save = !"".equals(fileName)
                            && intent.getBooleanExtra(
                            "com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    Playlist expandedPlaylist = null;
                    // The cancel flag is checked only once, before expansion starts. A cancel that
                    // arrives later is seen through expander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it while expand runs.
                                expander = new Playlist.PlaylistExpander(playlist.id,
                                        playlist.title);
                                if (expander != null) {
                                    String[] filesArray = resources.getStringArray(filesResId);
                                    String[] titlesArray = resources.getStringArray(titlesResId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                    Playlist.PlaylistExpander playlistExpander = expander;
                                    // These properties are copied from the source playlist so the
                                    // built playlist keeps them.
                                    playlistExpander.icon = playlist.icon;
                                    playlistExpander.licenseForSeekToUri = playlist.licenseForSeekToUri;
                                    playlistExpander.licenseCodeForAudiobook = playlist.licenseCodeForAudiobook;
                                    playlistExpander.handleScreenOnExternal = playlist.handleScreenOnExternal;
                                    expandedPlaylist = playlistExpander
                                            .expand(
                                                    filesArray,
                                                    titlesArray,
                                                    descriptionsArray,
                                                    trackTypesArray)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancelled expander takes priority over any result, so a partial expansion
                    // is never stored or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                // broadcast a message with the expanded playlist's info
                                Intent tmpIntent = new Intent();
                                tmpIntent.setAction("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                tmpIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist becomes the expanded playlist only after
                                // AudioService has been told. A later SAVE therefore writes the
                                // expanded version.
                                currentPlaylist = expandedPlaylist;
                                tmpIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);
                                broadcaster.sendBroadcast(tmpIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so receivers see
                            // EXPANDED first and then SAVED or an error.
                            if (save)
                                savePlaylist(expandedPlaylist, fileName);
                         } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever currentPlaylist holds now; if it is null, savePlaylist
                // records ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // The CANCEL intent is still passed to super.onStartCommand below, so it is queued
                // and reaches onHandleIntent, which does nothing for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
