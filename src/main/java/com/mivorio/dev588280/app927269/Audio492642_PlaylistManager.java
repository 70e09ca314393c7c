/*
 * Background worker that loads, expands and saves one shared playlist on IntentService's worker
 * thread, one request at a time. Load, expand and save requests arrive as intents in
 * onHandleIntent; a cancel request is caught earlier in onStartCommand on the main thread and
 * flags the volatile loader, expander and cancelled fields that the worker checks. Steps record a
 * PlaylistStatus both in a field and in shared preferences, so the static query methods can read
 * progress from any component. Loaded and expanded playlists go to AudioService and replace the
 * static currentPlaylist, and outcomes reach in-process listeners through LocalBroadcastManager.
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

public class Audio492642_PlaylistManager extends IntentService
{
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and can be
     * read by getCurrentPlaylist or replaced by setCurrentPlaylist from elsewhere in the process.
     */
    private static Playlist currentPlaylist;

    public Audio492642_PlaylistManager()
    {
        super("Audio492642_PlaylistManager");
        // Only the field is set here; the persisted status is written later by setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist; the default in
     * onHandleIntent applies only to intents that omit this extra.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.action.LOAD", null,
                context, Audio492642_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, cancelled, failed, missing or unreadable. Cancelled
     * loads leave the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // The new loader is stored in the volatile field before loading so that a cancel from
        // onStartCommand or onDestroy can mark this run as cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null)
        {
            PlaylistStatus failureStatus;
            try
            {
                // The time is taken before load, so the age is measured against the moment the
                // request started rather than when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: maxAgeMillis 1000 with a stored timestamp 1500 ms before now gives
                    // age 1500 and STALE; a maxAgeMillis of 0 or less skips the check entirely.
                    long age = now - loader.timestamp;
                    // A negative age means the clock was changed since the playlist was stored
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent publishes the playlist
                    // as currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if(!loader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                // FileNotFoundException is caught before its parent IOException so that a missing
                // file gets NOT_FOUND instead of ERROR_LOADING.
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any
     * ContextWrapper without a running service and reports UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager", 0);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        else
            return playliststatus;
    }

    /**
     * Writes both the volatile field used by broadcastError and the preference read by getStatus;
     * commit writes synchronously on the calling worker thread.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager", 0);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Shared by the action and broadcast names in this class; the extra keys use a different
     * prefix without Audio492642, so they do not start with it.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These three checks read the stored status, so they reflect the last step written by any
     * service instance, including one that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        if(playliststatus != PlaylistStatus.LOADING && playliststatus != PlaylistStatus.EXPANDING)
            return false;
        else
            return true;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        if(playliststatus != PlaylistStatus.SAVING && playliststatus != PlaylistStatus.EXPANDING)
            return false;
        else
            return true;
    }

    /**
     * Null or empty input skips the save and goes straight to ERROR_SAVING with an error
     * broadcast; an IOException from the loader ends the same way after its stack trace is
     * printed.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a saving loader, which onDestroy leaves running
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Carries the current status name, so callers set the failure status first; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must run before onHandleIntent, which IntentService guarantees, because every broadcast
        // in this class goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running load is marked CANCELLED so its checks stop it, but a save in
        // progress is left to finish; a pending or running expander is cancelled as well.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.action.LOAD".equals(action))
            {
                // LOAD first marks LOADING, then the result decides between the error,
                // PLAYLIST_NOT_LOADED and PLAYLIST_LOADED broadcasts; a null or empty filename is
                // rejected as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");
                // The default applies only when the intent carries no max-age extra;
                // createLoadIntent always supplies 0.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a cancel arriving after a successful load
                    // still reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if(playlist == null)
                    {
                        // A null result without cancellation is reported as PLAYLIST_NOT_LOADED.
                        // The status it carries is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else
                    if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the broadcast so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else
            if("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND works on the static currentPlaylist, so a LOAD must have succeeded or
                // setCurrentPlaylist been called beforehand; otherwise it fails with
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if(current == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;
                // These four extras are resource ids of the string arrays read below; each
                // defaults to 0 when absent.
                int filesResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // A null filename passes this test, so the flag is still read; savePlaylist then
                // rejects the null name with ERROR_SAVING.
                if(!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                else
                    saveAfterExpanding = false;
                Playlist expanded;
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    expanded = null;
                    return;
                } else
                if(current != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // The expander copies id, title, folder, description, icon and type from
                        // the current playlist and sits in the volatile field so a cancel can
                        // reach it while expand runs.
                        expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if(expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            expander.path = current.folder;
                            expander.description = current.description;
                            expander.icon = current.icon;
                            expander.type = current.type;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
                // An expander cancelled during expand overrides any result it produced, reporting
                // CANCELLED_EXPANDING with the old playlist id.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if(expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist;
                    // currentPlaylist is replaced just after.
                    AudioService.onPlaylistExpanded(expanded);
                    if(expanded != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the broadcast, in the same request, under the filename
                    // taken from the EXPAND intent.
                    if(saveAfterExpanding)
                        savePlaylist(expanded, filename);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else
            if("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again for valid input and ERROR_SAVING otherwise; the
                // playlist saved is whatever currentPlaylist holds at this point.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME"));
            } else
            {
                // Cancel requests are handled in onStartCommand
                "com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here because onStartCommand runs on the main thread as soon as the
        // intent arrives, while onHandleIntent would only see it after the running request
        // finished.
        if(intent != null && "com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // cancelled stays true for the rest of this service instance, so later LOAD and EXPAND
            // requests handled by it report cancellation.
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile
     * like the loader, expander and status fields.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
}
