/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, picking the job from
 * the intent's action, and reports each result through local broadcasts. Progress is kept as a
 * status that setStatus writes to SharedPreferences, so the static isLoading, isExpanding and
 * isSavingOrExpanding checks can read it from any context. The loaded or expanded playlist is held
 * in the static currentPlaylist, and EXPAND and SAVE take it as their input, so either needs a
 * prior load, expand or setCurrentPlaylist. A CANCEL intent is caught in onStartCommand on the
 * calling thread, where it flags the running loader or expander and stops the service.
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

public class Audio492672_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service; set after a successful load or expand and read by
     * EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * In-memory copy of the last value passed to setStatus; broadcasts read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled = false;

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as accepting a saved
     * playlist of any age; without this extra, onHandleIntent would default to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent;
        serviceIntent = new Intent(Audio492672_PlaylistManager.ACTION_LOAD, null, context, Audio492672_PlaylistManager.class);
        serviceIntent.putExtra(Audio492672_PlaylistManager.EXTRA_FILENAME, filename);
        serviceIntent.putExtra(Audio492672_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return serviceIntent;
    }

    public static final String ACTION_PREFIX = "com.mivorio.dev588280.app927269." + "Audio492672." + "PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_FILENAME = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public Audio492672_PlaylistManager()
    {
        super("Audio492672_PlaylistManager");
    }

    /**
     * The status lives in this preferences file so readStatus can find it from any ContextWrapper,
     * not only from this service.
     */
    private static final String STATUS_PREFS_NAME = "com.mivorio.dev588280.app927269.Audio492672.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Returns null unless a playlist was read and is young enough. Status becomes FRESH on
     * success, STALE when too old, NOT_FOUND or ERROR_LOADING on exceptions. On a cancelled
     * open, the status is left as the caller set it; a failed open gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        long now = 0;
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // now is taken before the load starts, so the age is measured from the start of
                // the load.
                now = System.currentTimeMillis();
                loader.load(this, filename);

                if ((! loader.isCancelled()) && (! loader.hasFailed())) {
                    // Example: with the default max age of 86,400,000 ms, a timestamp of 1,000 and
                    // a now of 86,401,001 give an elapsed of 86,400,001, which is over the limit,
                    // so the status becomes STALE; a timestamp later than now gives a negative
                    // elapsed and is also STALE.
                    long elapsed = now - loader.timestamp;

                    // A max age of zero or less accepts a saved playlist of any age
                    if ((maxAgeMillis <= 0) || ((elapsed >= 0) && (elapsed <= maxAgeMillis))) {
                        result = loader.getPlaylist(this);

                        newStatus = PlaylistStatus.FRESH;
                        setStatus(newStatus);
                        // AudioService is told before the FRESH playlist is returned;
                        // onHandleIntent then stores it in currentPlaylist and broadcasts LOADED.
                        AudioService.onPlaylistLoaded(result);
                        return(result);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                } else {
                    // Returns null, touching status only on failure; onHandleIntent then reports
                    // the cancel or a NOT_LOADED broadcast.
                    if (! loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return(result);
                }
            }

            catch (FileNotFoundException ex) {
                newStatus = PlaylistStatus.NOT_FOUND;
            }

            catch (IOException ex) {
                ex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached for STALE and for either exception, with result still null.
            setStatus(newStatus);
        }

        return(result);
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise the stored enum name is
     * turned back into a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);

        if ((statusPrefs != null) && (statusPrefs.contains(STATUS_KEY))) {
            result = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return(result);
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;

        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return(result);
    }

    /**
     * EXPANDING also counts as loading, so this is true during both jobs.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);

        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        
        return (result);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);

        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        
        return (result);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also uses the loader field, so the loader is left alone while SAVING; otherwise a
        // pending or running load is marked CANCELLED, and an active expander is cancelled in
        // every status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise it wraps the playlist in a new loader to write it, broadcasting SAVED
     * with the filename, or setting ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave != null) && (filename != null) && (! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlistToSave);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(Audio492672_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio492672_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Updates both the field and the preferences; commit() writes synchronously, so a
        // readStatus call right after sees the new value.
        status = newStatus;

        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);

        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();

            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the current status, so each caller sets the failure status before
     * calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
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

        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist result = null;

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent carries no max
                // age extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 /* 24 hours */);

                if ((filename != null) && (!"".equals(filename))) {
                    result = loadPlaylist(filename, maxAgeMillis);

                    // Any cancel signal overrides the load result (the service flag, the loader's
                    // own state or a leftover expander), and the status becomes CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // EXTRA_STATUS tells receivers why loading failed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    if (result == null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(resultIntent);
                    } else {
                        if (result != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }

                    return;
                } else {
                    // A null or empty filename ends the load before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist; with none set there is no id or
                // metadata to copy, so it fails with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;

                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpand = false;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // These four ids are passed to getStringArray below, so the caller must supply
                    // a valid array resource for each one.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving after expansion is only requested when the filename is not empty;
                    // savePlaylist still rejects a null one.
                    if (!"".equals(filename)) {
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancel that arrived before expanding stops here and reports the old playlist's
                // id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expander != null) {
                            String[] stringFiles = resources.getStringArray(filesResId);
                            String[] stringTitles = resources.getStringArray(titlesResId);
                            String[] stringDescriptions = resources.getStringArray(descriptionsResId);
                            String[] stringTrackTypes = resources.getStringArray(trackTypesResId);

                            // The expander carries the source playlist's id, title and other
                            // metadata, so the expanded playlist keeps them while its tracks come
                            // from the four arrays.
                            expander.description = playlist.description;
                            expander.icon = playlist.icon;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            result = expander.expand(stringFiles, stringTitles, stringDescriptions, stringTrackTypes).build();
                        }
                    }
                }

                // A cancel during expand discards whatever was built.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears about the result before currentPlaylist is replaced and
                    // EXPANDED is broadcast.
                    AudioService.onPlaylistExpanded(result);

                    if (result != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audio492672_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first
                    // and then SAVED or an error.
                    if (saveAfterExpand) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // CANCEL is handled here on the calling thread so it can reach a job that is already
            // running in onHandleIntent; the loader's state is set directly, while the expander
            // goes through cancel().
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which again cancels a pending or running loader
                // (unless saving) and expander.
                stopSelf();

                // The intent still goes through super, which queues it for onHandleIntent, where
                // CANCEL does nothing.
                return(super.onStartCommand(intent, flags, startId));
            }
        }

        return(super.onStartCommand(intent, flags, startId));
    }
}
