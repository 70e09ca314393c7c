/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions share the prefix from
 * getActionPrefix. Every step records a PlaylistStatus both in a field and in shared preferences,
 * so other components can poll it through the static readStatus helpers. A loaded or expanded
 * playlist becomes the static current playlist, which later EXPAND and SAVE requests act on, so a
 * LOAD or setCurrentPlaylist must come first. A CANCEL request is handled in onStartCommand on the
 * main thread, which flags the running loader or expander and stops the service.
 */
package com.mivorio.dev588280.app927269;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio492668_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy on the main thread mark this loader or the
     * expander cancelled while the worker thread is using it; each request replaces it with a new
     * instance.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set true by a CANCEL request in onStartCommand; the worker checks it after a load and before
     * an expand.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; the broadcasts read this field for their STATUS
     * extra.
     */
    private volatile PlaylistStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with the package through the two
     * accessors below; LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio492668_PlaylistManager() {
        super("Audio492668_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        // The trailing dot lets action names be appended directly; the same text without the dot
        // names the shared preferences file that holds the status.
        return "com.mivorio.dev588280.app927269.Audio492668.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context inContext, String inFile) {
        Intent intent = new Intent(getActionPrefix()+ "action.LOAD", null, inContext, Audio492668_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", inFile);
        // A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp;
        // without this extra, onHandleIntent would default to one day.
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. On cancel no
     * status is set here, so it stays LOADING; on failure it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String inFile, long inMaxAge) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The clock is read before loading, so the age counts from the moment the request
                // started rather than from when reading finished.
                long now = System.currentTimeMillis();
                storage.load(this, inFile);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;
                    // With inMaxAge 0 or less every age passes. Otherwise the age must fall in
                    // 0..inMaxAge: with a one-day limit of 86,400,000 ms, a file saved 90,000,000
                    // ms ago is STALE, and a timestamp in the future gives a negative age, which
                    // is STALE too.
                    if (inMaxAge <= 0 || age >= 0 && age <= inMaxAge) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears of the playlist here, before onHandleIntent
                        // checks for cancellation or broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!storage.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException ex) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper inWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the preferences file named by the action prefix minus its trailing dot, the same
        // file setStatus writes. A missing key gives UNKNOWN; a stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        SharedPreferences preferences = inWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper inWrapper) {
        PlaylistStatus status = readStatus(inWrapper);
        // EXPANDING counts as loading here, so callers see the service as busy during either step.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper inWrapper) {
        return readStatus(inWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper inWrapper) {
        PlaylistStatus status = readStatus(inWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist inPlaylist,String inFile) {
        // A null playlist, or a null or empty file name, skips storage entirely and is reported as
        // ERROR_SAVING.
        if (inPlaylist != null && inFile != null && !"".equals(inFile)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader means a CANCEL arriving now flags this save's loader,
            // although onDestroy leaves it alone while the status is SAVING.
            storage = new Playlist.PlaylistLoader(inPlaylist);
            if (storage != null) {
                try {
                    storage.save(this, inFile);
                    setStatus(PlaylistStatus.SAVED);

                    // Notify playlist saved
                    Intent localIntent2 = new Intent();
                    localIntent2.setAction(getActionPrefix()+ "broadcast.PLAYLIST_SAVED");
                    localIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent2.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", inFile);
                    broadcastManager.sendBroadcast(localIntent2);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(inFile, null); // failed
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(inFile, null); // failed
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String inFile, String inPlaylistId) {
        Intent localIntent2 = new Intent();
        localIntent2.setAction(getActionPrefix()+ "broadcast.ERROR");
        localIntent2.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra is the current status field, so every caller sets the failure or cancel
        // status before calling this.
        localIntent2.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS", status.name());
        if (inFile != null) {
            localIntent2.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", inFile);
        }
        if (inPlaylistId != null) {
            localIntent2.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", inPlaylistId);
        }
        broadcastManager.sendBroadcast(localIntent2);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the broadcast helpers need it, and they only run after onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread when the service stops. A pending or running loader is marked
        // cancelled only while no save is in progress, so a load is stopped but a save's loader is
        // not flagged.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+ "action.LOAD").equals(action)) {
                // The status becomes LOADING before the file name is checked, so a missing name
                // moves it straight on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to AlarmManager.INTERVAL_DAY, one day in milliseconds;
                // createLoadIntent always sends 0.
                long maxAge = intent.getLongExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null); // failed
                    return;
                }
                // Checked after the load has finished, so a CANCEL that arrived during loading
                // turns even a successful load into CANCELLED_LOADING, overwriting FRESH; a
                // cancelled expander left from an earlier EXPAND in this instance has the same
                // effect.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null); // cancelled
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // Notify playlist loaded
                        Intent localIntent2 = new Intent();
                        localIntent2.setAction(getActionPrefix()+ "broadcast.PLAYLIST_LOADED");
                        localIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist before the
                        // broadcast goes out, so receivers can read it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        localIntent2.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);
                        localIntent2.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(localIntent2);
                    }
                } else {
                    // Notify playlist not loaded
                    Intent localIntent2 = new Intent();
                    localIntent2.setAction(getActionPrefix()+ "broadcast.PLAYLIST_NOT_LOADED");
                    localIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    localIntent2.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS", status.name());
                    localIntent2.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent2);
                }
                return;
            }
            if ((getActionPrefix()+ "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so the whole expand works on one playlist even if the
                // static field is replaced meanwhile.
                Playlist currentplaylist = currentPlaylist;
                if (currentplaylist != null) {
                    final String playlistId = currentplaylist.id;
                    // Each of the four resource ids must name a string array; an absent extra
                    // gives 0, which is passed to getStringArray as is.
                    int filesResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a file name other than the empty string; a null
                    // name passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (!cancelled) {
                        if (currentplaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new expander takes its id and title from the current
                                // playlist. Artist, genre, album and icon are then copied onto it
                                // before the four arrays are expanded and built into a new
                                // playlist.
                                expander = new Playlist.PlaylistExpander(currentplaylist.id, currentplaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] urls = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(typesResId);
                                    expander.artist = currentplaylist.artist;
                                    expander.genre = currentplaylist.genre;
                                    expander.album = currentplaylist.album;
                                    expander.icon = currentplaylist.icon;
                                    playlist = expander.expand(files, titles, urls, types).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentplaylist.id); // cancelled
                        return;
                    }

                    // A CANCEL during the expand is reported as CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId); // cancelled
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Notify playlist expanded
                            Intent localIntent2 = new Intent();
                            localIntent2.setAction(getActionPrefix()+ "broadcast.PLAYLIST_EXPANDED");
                            localIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = playlist;
                            localIntent2.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(localIntent2);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so the status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId); // failed
                    }
                    return;
                } else {
                    // Without a current playlist there is nothing to expand; the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null); // failed
                    return;
                }
            }
            if ((getActionPrefix()+ "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds; if none was loaded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ((getActionPrefix()+ "action.CANCEL").equals(action)) {
                // CANCEL has already been acted on in onStartCommand, so the queued intent has
                // nothing left to do when it reaches here.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // reaches a load or expand that is busy on the worker thread instead of waiting behind
            // it.
            if ((getActionPrefix()+ "action.CANCEL").equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
