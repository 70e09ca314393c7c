/*
 * Runs playlist work on the IntentService worker thread. ACTION_LOAD reads a playlist file through
 * Playlist.PlaylistLoader, ACTION_EXPAND builds a new playlist from the current one plus four
 * string-array resources through Playlist.PlaylistExpander, and ACTION_SAVE writes the current
 * playlist out. Each stage is persisted to SharedPreferences by setStatus, so the static getStatus
 * helpers let other components poll progress without binding, and results go out as local
 * broadcasts whose error variants carry the status name. The static currentPlaylist holds the last
 * loaded or expanded playlist, which EXPAND and SAVE read, so those need a playlist set earlier by
 * a load, an expand or setCurrentPlaylist. ACTION_CANCEL is acted on in onStartCommand on the main
 * thread, and onHandleIntent checks the resulting flags once its blocking work returns.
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

public class Audio492666_PlaylistManager extends IntentService {

    protected static final String EXTRA_FILENAME = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_STATUS = "com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String ACTION_LOAD = "com.mivorio.dev588280.app927269.Audio492666.PlaylistManager.action.LOAD";
    protected static final String ACTION_CANCEL = "com.mivorio.dev588280.app927269.Audio492666.PlaylistManager.action.CANCEL";
    protected static final String ACTION_EXPAND = "com.mivorio.dev588280.app927269.Audio492666.PlaylistManager.action.EXPAND";
    protected static final String ACTION_SAVE = "com.mivorio.dev588280.app927269.Audio492666.PlaylistManager.action.SAVE";
    protected static final String BROADCAST_ERROR = "com.mivorio.dev588280.app927269.Audio492666.PlaylistManager.broadcast.ERROR";
    protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev588280.app927269.Audio492666.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev588280.app927269.Audio492666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev588280.app927269.Audio492666.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev588280.app927269.Audio492666.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Name of the SharedPreferences file that holds the status under KEY_STATUS; getStatus and
     * setStatus must use the same name.
     */
    public static final String PLAYLIST_DATA = "com.mivorio.dev588280.app927269.Audio492666.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the persisted status; volatile because onHandleIntent writes it on the worker thread
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The most recently created expander and loader, kept so a cancel on the main thread can reach
     * work running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only in onStartCommand and never cleared, so for the rest of this instance's life every
     * later LOAD or EXPAND also reports cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with the static accessors;
     * replaced on every successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Audio492666_PlaylistManager() {
        super("Audio492666_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored; a stored string that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_DATA, 0);
        if ((prefs != null) && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * These helpers read the persisted value rather than the field, so they work from any
     * component whether or not the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The ACTION_ and BROADCAST_ constants start with this prefix; the EXTRA_ keys use a different
     * one.
     */
    public static String getActionPrefix() {
        return ("com.mivorio.dev588280.app927269.Audio492666.PlaylistManager.");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so the file is accepted however
     * old; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio492666_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent from onHandleIntent uses this, so it must be set before any intent
        // is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; any other running load is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which cancels the loader or expander again if
                // either is still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startid);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before the blocking load so pollers see LOADING while it runs.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent; createLoadIntent always supplies 0.
            long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            if ((filename != null) && (!"".equals(filename))) {
                playlist = loadPlaylist(filename, maxage);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Checked after the load returns because a cancel can arrive on the main thread
            // meanwhile; a cancelled expander left from an earlier EXPAND also makes this load
            // report CANCELLED_LOADING.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status stays FRESH as set by loadPlaylist, and the new playlist replaces
            // currentPlaylist before the broadcast goes out.
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(loadedIntent);
                return;
            } else {
                // The status sent is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell a stale file from a missing one.
                Intent errorIntent = new Intent();
                errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                errorIntent.putExtra(EXTRA_STATUS, status.name());
                errorIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(errorIntent);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works from the static current playlist; with none set, the else branch below reports
            // ERROR_EXPANDING with neither filename nor id.
            Playlist playlistData = currentPlaylist;
            Playlist playlist = null;
            if (playlistData != null) {
                String expandedPlaylistId = playlistData.id;
                // Each id must name a string-array resource; the default 0 is not a valid id, so
                // getStringArray would throw Resources.NotFoundException.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty; a null
                // filename passes this test and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistData.id);
                    return;
                } else if (playlistData != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id, title and four track
                        // arrays, expand then takes the four resource arrays, and build returns
                        // the new playlist.
                        expander = new Playlist.PlaylistExpander(playlistData.id, playlistData.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] types = res.getStringArray(trackTypesId);
                            expander.urls = playlistData.urls;
                            expander.titles = playlistData.titles;
                            expander.descriptions = playlistData.descriptions;
                            expander.trackTypes = playlistData.trackTypes;
                            playlist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Checked after expand returns, since onStartCommand or onDestroy can cancel the
                // expander while it runs.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                }
                if (playlist != null) {
                    // AudioService is told before the broadcast. When a save follows, the status
                    // moves on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED is only
                    // briefly visible.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Reached when a playlist was current but expansion gave nothing, for example when
            // getResources returned null or build returned null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistData.id);
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            //  We don't have to worry - onStartCommand has already set cancelled to true.
            return;
        }
    }

    /**
     * The new loader replaces the field so cancels can reach it. On failure the status records why
     * and null is returned; on cancel the status stays LOADING and onHandleIntent turns it into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist loadedplaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return loadedplaylist;
        try {
            // Sampled before the load, so the computed age leaves out the read time.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return loadedplaylist;
            }
            // Example: with maxage 86,400,000 (one day) and a timestamp 172,800,000 ms before now,
            // age exceeds maxage and the result is STALE. A timestamp later than now gives a
            // negative age and is also STALE, and maxage 0 skips this test.
            long age = now - loader.timestamp;
            if (maxage > 0L && (age < 0L || age > maxage)) {
                setStatus(PlaylistStatus.STALE);
                return loadedplaylist;
            }
            loadedplaylist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedplaylist);
            return loadedplaylist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return loadedplaylist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return loadedplaylist;
        }
    }

    /**
     * Replacing loader while the status is SAVING means onDestroy does not mark this loader
     * cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(savedIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save threw IOException; the successful path returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every call comes from onHandleIntent on the worker thread, so blocking on commit does not
     * hold up the main thread, and the value is stored before any following broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_DATA, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current field value, so setStatus must come first to report the
     * right stage; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

}
