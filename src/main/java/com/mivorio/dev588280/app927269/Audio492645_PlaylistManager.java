/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a CANCEL request is acted on at once in onStartCommand on the main thread. Progress is
 * kept as a PlaylistStatus both in a field and in shared preferences, so the static helpers can
 * report it to other components. LOAD and EXPAND store their result in the static currentPlaylist,
 * which EXPAND and SAVE then read, so these need an earlier LOAD, EXPAND or setCurrentPlaylist.
 * Outcomes go out as local broadcasts, and successful loads and expansions are also handed to
 * AudioService.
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

public class Audio492645_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance; replaced only by setCurrentPlaylist or a
   * successful LOAD or EXPAND.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread; it is only ever set to true.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * The loader and expander are volatile for the same reason: onStartCommand and onDestroy cancel
   * them while the worker may be using them.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistStorage;
  /**
   * In-memory copy of the latest status; broadcastError and the not-loaded broadcast read this
   * field, not the stored preference.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio492645_PlaylistManager()
  {
    super("Audio492645_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, since only a positive age is
   * checked; an intent without this extra gets one day (86400000 ms) instead.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.action.LOAD", null, paramContext, Audio492645_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null on cancellation, loader failure, staleness or a read error. Cancellation leaves
   * the status as the caller set it. Only success notifies AudioService.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistStorage = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.playlistStorage != null)
    {
      PlaylistStatus localStatus;
      try
      {
        // The time is taken before load, so the time spent loading does not add to the file's age.
        long l1 = System.currentTimeMillis();
        this.playlistStorage.load(this, paramString);
        if ((this.playlistStorage.isCancelled()) || (this.playlistStorage.hasFailed())) {
          if (!this.playlistStorage.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return localPlaylist;
        }
        // Example: with a max age of 86400000 ms, a file stamped 90000000 ms ago gives 90000000 >
        // 86400000 and is STALE, and one stamped 1000 ms in the future gives -1000 and is STALE
        // too.
        long l2 = l1 - this.playlistStorage.timestamp;
        // A positive max age rejects files older than it (or dated in the future)
        if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        localPlaylist = this.playlistStorage.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears of the playlist before onHandleIntent sends the PLAYLIST_LOADED
        // broadcast.
        AudioService.onPlaylistLoaded(localPlaylist);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to get
        // NOT_FOUND rather than ERROR_LOADING.
        localStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Reads the status from shared preferences so code outside the service can query it; a missing
   * key gives UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
      // constant name.
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  /**
   * Matches the start of the action and broadcast names and of the preferences file name, but not
   * the extra keys, which lack the Audio492645 part.
   */
  public static String getPrefix()
  {
    return "com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * Succeeds only with a non-null playlist and a non-empty file name; any other input, or an
   * IOException while saving, ends in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStorage = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistStorage == null) {
        return;
      }
      try
      {
        this.playlistStorage.save(this, paramString);
        // Only a completed save sends PLAYLIST_SAVED, carrying the file name it was written to.
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * commit writes synchronously, so once this returns, getStatus from another component in the
   * same process reads the new value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * The error kind is the current status field, so callers set the status before calling; null
   * file names or ids are left out of the intent.
   */
  private void broadcastError(String paramFileName, String paramPlaylistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS", this.status.name());
    if (paramFileName != null) {
      localIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", paramFileName);
    }
    if (paramPlaylistId != null) {
      localIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", paramPlaylistId);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Both these helpers read the stored status, so they reflect the worker's progress while a
   * request runs.
   */
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, and onCreate runs before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is left running; only loads still pending or running are marked
    // cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStorage != null) && ((this.playlistStorage.isRunning()) || (this.playlistStorage.isPending()))) {
      this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.action.LOAD".equals(str))
      {
        // LOADING is stored before the name is checked, so queries see it for the whole request.
        setStatus(PlaylistStatus.LOADING);
        String localFileName = paramIntent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = paramIntent.getLongExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty file name fails at once with ERROR_LOADING.
        if ((localFileName == null) || ("".equals(localFileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(localFileName, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(localFileName, maxAgeMillis);
        // Checked after the load returns, because a CANCEL from onStartCommand can land mid-load;
        // it overrides whatever status loadPlaylist set.
        if ((this.cancelled) || ((this.playlistStorage != null) && (this.playlistStorage.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(localFileName, null);
          return;
        }
        if (localPlaylist != null)
        {
          if (localPlaylist != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is set before the broadcast goes out, so receivers calling
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = localPlaylist;
            localIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", localFileName);
            localIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
            this.broadcastManager.sendBroadcast(localIntent);
          }
          return;
        }
        // Reached on NOT_FOUND, STALE or ERROR_LOADING. The status travels in the broadcast.
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // loadPlaylist has already stored NOT_FOUND, STALE or ERROR_LOADING, which receivers read
        // from this extra.
        localIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS", status.name());
        localIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", localFileName);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      if ("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.action.EXPAND".equals(str))
      {
        // EXPAND works on currentPlaylist; without one it fails at once with ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist = currentPlaylist;
        if (localPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String localPlaylistId = localPlaylist.id;
        // These four ids default to 0, which is not a valid resource id, so the caller must supply
        // all four string-array resources.
        int filesResId = paramIntent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = paramIntent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = paramIntent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = paramIntent.getIntExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String localFileName = paramIntent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME");
        // A null file name also passes the empty check; with the flag set, savePlaylist then
        // rejects it and reports ERROR_SAVING.
        boolean saveAfterExpanding = false;
        if ((!"".equals(localFileName)) && (paramIntent.getBooleanExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist localExpanded = null;
        // A CANCEL that arrived before expansion starts stops here, before any resources are read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist.id);
          return;
        }
        else if (localPlaylist != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            // The expander gets the id and title, and the remaining metadata is copied from the
            // loaded playlist so the expanded one keeps them.
            this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
            if (this.playlistExpander != null)
            {
              String[] files = localResources.getStringArray(filesResId);
              String[] titles = localResources.getStringArray(titlesResId);
              String[] descriptions = localResources.getStringArray(descriptionsResId);
              String[] trackTypes = localResources.getStringArray(trackTypesResId);
             this.playlistExpander.path = localPlaylist.folder;
              this.playlistExpander.description = localPlaylist.description;
              this.playlistExpander.author = localPlaylist.author;
              this.playlistExpander.icon = localPlaylist.icon;
              this.playlistExpander.genre = localPlaylist.genre;
              // The four arrays are passed together to expand; build then produces the new
              // Playlist.
              localExpanded = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked after expand returns, since a cancel can arrive while it runs; it takes priority
        // over a built result.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylistId);
          return;
        }
        if (localExpanded != null)
        {
          // Order: status EXPANDED, AudioService notified, currentPlaylist replaced and broadcast,
          // then the optional save, which moves the status on to SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(localExpanded);
          if (localExpanded != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localExpanded;
            localIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.PLAYLIST_ID", localExpanded.id);
            this.broadcastManager.sendBroadcast(localIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(localExpanded, localFileName);
          }
          return;
        }
        // Reached when no expanded playlist was built, for example when getResources returned
        // null.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, localPlaylistId);
        return;
      }
      if ("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.action.SAVE".equals(str))
      {
        // SAVE writes whatever currentPlaylist holds; with none stored, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL is handled in onStartCommand; when its queued intent reaches the worker nothing
      // more is done.
      if ("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.action.CANCEL".equals(str)) {}
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // This runs on the main thread as the intent arrives, so cancelling does not wait behind the
    // request being worked on; the intent is still passed to super afterwards.
    if ((paramIntent != null) && ("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStorage != null) {
        this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
