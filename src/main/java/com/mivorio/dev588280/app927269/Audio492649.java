/*
 * Runs a screen that lists a playlist of audio tracks above a player bar, and drives a separately
 * bound AudioService and AudioCacheService through intents, bindings and local broadcasts. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio492649_PlaylistManager, which reports back through broadcasts.
 * AudioServiceReceiver and progressUpdater mirror playback state into the seek bar, time labels,
 * title and play/pause buttons. onStart binds the player and registers the receivers, and onStop
 * undoes both, so broadcasts are handled only between those two calls.
 */
package com.mivorio.dev588280.app927269;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter. refreshList passes this activity for all three listener roles when
 * it creates the adapter.
 */
public class Audio492649 extends MivorioActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * Used to build an intent for AudioCacheService only when no bound instance is held in
    * audioCacheService. The URL travels in the FROM_URI extra.
    */
   private static final String AudioCacheServiceAction_Delete = "com.mivorio.dev588280.app927269.AudioCache.action.DELETE";
   /**
    * Sent through startService when the cache service is not bound. The intent carries FROM_URI,
    * AUTOPLAY and, for download-and-play, an AUTOPLAY_INTENT PendingIntent.
    */
   private static final String AudioCacheServiceAction_Download = "com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD";
   /**
    * Action of the play intent that download-and-play wraps in a PendingIntent and hands to the
    * cache service together with the download request.
    */
   private static final String AudioServiceAction_Play = "com.mivorio.dev588280.app927269.audio.action.PLAY";
   /**
    * Action of the intent used only to bind to AudioService in onStart, sent with player type 0.
    */
   private static final String AudioServiceAction_Start = "com.mivorio.dev588280.app927269.audio.action.START";
   /**
    * Each of these five broadcast actions is added to the IntentFilter that onStart registers for
    * AudioServiceReceiver on the local broadcast manager.
    */
   private static final String AudioServiceBroadcast_StateChanged = "com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED";
   private static final String AudioServiceBroadcast_NowPlayingTextChanged = "com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED";
   private static final String AudioServiceBroadcast_PositionChanged = "com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED";
   private static final String AudioServiceBroadcast_TrackChanged = "com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED";
   private static final String AudioServiceBroadcast_Error = "com.mivorio.dev588280.app927269.broadcast.ERROR";
   /**
    * Extra keys shared with AudioService. Both sides must use the same strings, because values are
    * read back by key.
    */
   private static final String AudioServiceExtra_TrackIndex = "com.mivorio.dev588280.app927269.extra.TRACK_INDEX";
   private static final String AudioServiceExtra_PlayerType = "com.mivorio.dev588280.app927269.extra.PLAYER_TYPE";
   private static final String AudioServiceExtra_PlaylistId = "com.mivorio.dev588280.app927269.extra.PLAYLIST_ID";
   private static final String AudioServiceExtra_PlaylistManagerPrefix = "com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX";
   private static final String AudioServiceExtra_Title = "com.mivorio.dev588280.app927269.extra.TITLE";
   private static final String AudioServiceExtra_PlaylistLoadIntent = "com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT";
   /**
    * Holds the name of an AudioService.PlaybackState constant, which the receiver turns back into
    * the enum with valueOf.
    */
   private static final String AudioServiceExtra_State = "com.mivorio.dev588280.app927269.extra.STATE";
   private static final String AudioServiceExtra_SeekPosition = "com.mivorio.dev588280.app927269.extra.SEEK_POSITION";
   private static final String AudioServiceExtra_NowPlayingText = "com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT";
   private static final String AudioServiceExtra_ErrorMessage = "com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE";
   /**
    * Extras read by SetRingtoneService: the AudioItem, the playlist's asset folder and a
    * RingtoneManager type constant.
    */
   private static final String SetRingtoneServiceExtra_Item = "com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM";
   private static final String SetRingtoneServiceExtra_Folder = "com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER";
   private static final String SetRingtoneServiceExtra_Type = "com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE";
   /**
    * Actions and broadcasts exchanged with Audio492649_PlaylistManager. Requests go out through
    * startService, and each result comes back as one of the five broadcasts that
    * PlaylistManagerReceiver handles.
    */
   private static final String PlaylistManagerAction_Save = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.action.SAVE";
   private static final String PlaylistManagerAction_Load = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.action.LOAD";
   private static final String PlaylistManagerAction_Expand = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.action.EXPAND";
   private static final String PlaylistManagerBroadcast_PlaylistLoaded = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String PlaylistManagerBroadcast_PlaylistNotLoaded = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String PlaylistManagerBroadcast_PlaylistSaved = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String PlaylistManagerBroadcast_PlaylistExpanded = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String PlaylistManagerBroadcast_Error = "com.mivorio.dev588280.app927269.Audio492649.PlaylistManager.broadcast.ERROR";
   /**
    * All of these extras accompany Load, Save or Expand intents. The *ResId extras carry array
    * resource ids, not the arrays themselves.
    */
   private static final String PlaylistManagerExtra_PlaylistFilename = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME";
   private static final String PlaylistManagerExtra_FilesResId = "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID";
   private static final String PlaylistManagerExtra_TitlesResId = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID";
   private static final String PlaylistManagerExtra_Descriptions = "com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String PlaylistManagerExtra_TrackTypesResId = "com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /**
    * Maximum age of the saved playlist file that a Load request accepts. onCreate passes 0 or one
    * day, and onRestart passes one day.
    */
   private static final String PlaylistManagerExtra_MaxAgeMillis = "com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String PlaylistManagerExtra_Status = "com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS";
   private static final String PlaylistManagerExtra_SaveAfterExpanding = "com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Name of the shared-preferences file that holds the shuffle and repeat modes. It is separate
    * from the activity-private preferences that savePlaylistState uses.
    */
   private static final String PlaylistManagerPrefName = "com.mivorio.dev588280.app927269.AudioActivity";
   /**
    * Both preference values are stored as enum names and parsed with valueOf in getShuffleMode and
    * getRepeatMode.
    */
   private static final String PlaylistManagerPref_PlaylistMode = "PLAYLIST_MODE";
   private static final String PlaylistManagerPref_RepeatMode = "REPEAT_MODE";
   /**
    * Bundle keys written in onSaveInstanceState and read back in onCreate. A key's string, not its
    * constant name, is what must match on both sides.
    */
   private static final String SavedStateIsExpandable = "PlaylistIsExpandable";
   private static final String SavedStateTrackInfo = "GettingTrackInfo";
   private static final String SavedStateTrackInfoTitle = "TrackInfoTitle";
   private static final String SavedStateTrackInfoArtist = "TrackInfoArtist";
   private static final String SavedStateTrackInfoAlbum = "TrackInfoAlbum";
   private static final String SavedStateTrackInfoYear = "TrackInfoYear";
   private static final String SavedStateTrackInfoShoutcast = "TrackInfoShoutcast";
   private static final String SavedStateTrackInfoDescription = "TrackInfoDescription";
   private static final String SavedStateTrackInfoScrollY = "TrackInfoScrollY";
   /**
    * Stores refreshPending, so a refresh spinner that was requested before the menu existed is
    * shown again after recreation.
    */
   private static final String SavedStateIsRefreshing = "StartProgressWhenActionReady";
   private static final String SavedStateNeedRefreshAction = "NeedRefreshAction";
   private static final String SavedStateShowingTrackInfo = "ShowingTrackInfo";
   private static final String SavedStateStatusText = "StatusText";
   private static final String SavedStateLastBadUrl = "LastBad7Html";
   /**
    * Request codes for the storage-permission request. They are also kept in pendingPermissionCode
    * while a write-settings detour is open, and onRequestPermissionsResult switches on them.
    */
   private static final int PermissionRequest_SetAsRingtone = 1;
   private static final int PermissionRequest_SetAsNotification = 2;
   private static final int PermissionRequest_SetAsAlarm = 3;
   /**
    * Request code for the system write-settings screen, checked in onActivityResult before the
    * stored sound request is resumed.
    */
   private static final int RequestWriteSettings = 50;
   /**
    * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. Id 2 shows the
    * details, and id 3 is the progress dialog that starts the fetch.
    */
   private static final int Dialog_TrackInfo = 2;
   private static final int Dialog_GettingTrackInfo = 3;
   // Context menu groups for download and playback actions
   private static final int ContextMenuGroup_DownloadAndPlay = 11;
   private static final int ContextMenuGroup_Download = 12;
   private static final int ContextMenuGroup_CancelDownload = 13;
   private static final int ContextMenuGroup_PlayStream = 14;
   private static final int ContextMenuGroup_PlayDownload = 15;
   private static final int ContextMenuGroup_Pause = 16;
   private static final int ContextMenuGroup_Stop = 17;
   private static final int ContextMenuGroup_ResetProgress = 18;
   private static final int ContextMenuGroup_RemoveDownload = 19;
   /**
    * Set in cacheConnection. While audioCacheService is null, cache actions fall back to intents
    * sent through startService.
    */
   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Cancelled and dropped in onStop. Its doInBackground reads its own activity field, so that
    * field must be set before execute.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Created in onCreateDialog for the track-info dialog. onPrepareDialog fills it, and
    * onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * Saved and restored with the instance state so the description scroll position survives
    * recreation. It is reset to 0 for each new fetch.
    */
   int trackInfoScrollY;
   /**
    * Detail strings shown by the track-info dialog. An empty or null value hides that section's
    * heading, divider and text.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose details are being fetched. It is set by the Track Info menu action, kept in the
    * saved state as a Parcelable, and cleared when a fetch ends or is cancelled.
    */
   AudioItem pendingItem;
   /**
    * Running metadata fetch, cancelled when the progress dialog is cancelled and in onDestroy.
    */
   MetadataTask infoTask;
   /**
    * URL of the last live stream whose status came back empty or null, so isNewUrl refuses to
    * fetch it again. It is volatile so a write from a task listener is visible to other threads.
    */
   volatile String lastBadUrl;
   /**
    * True when the track resources need expanding through the playlist manager. It decides whether
    * onRestart and onStop talk to that manager.
    */
   private boolean playlistExpandable;
   /**
    * Set true only while the framework asks for the non-configuration instance, and reset in
    * onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Menu item whose action view acts as the refresh spinner. It is null when the menu has not
    * been built yet or holds no refresh entry.
    */
   private MenuItem refreshItem;
   /**
    * Remembers a request to show the spinner that arrived before refreshItem existed.
    * onCreateOptionsMenu honours it.
    */
   private boolean refreshPending;
   /**
    * Keeps the refresh entry in the options menu. It is set only when the playlist is expandable.
    */
   private boolean needRefreshAction;
   /**
    * True while the track-info dialog is meant to be visible. It is cleared by its OK button or by
    * cancelling it, and saved with the instance state.
    */
   boolean showingTrackInfo;
   /**
    * The list this screen shows. The service connection may replace it with the service's own
    * instance when both refer to the same playlist.
    */
   private Playlist playlist;
   private CacheLoader serviceHandle;
   /**
    * View references are looked up lazily and reset in onStop, because the controls come from a
    * ViewStub and may be absent.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Last text put into the title view, kept even if the view is missing. Receivers compare it
    * with the no_track string to decide whether to blank it.
    */
   private String statusText;
   /**
    * -1 means not yet set; onCreate fills it from AppNames.getIndex.
    */
   int appNameResId = -1;
   /**
    * Sound request waiting on a permission step, with -1 meaning none. Every path that ends the
    * request resets both fields to -1.
    */
   private int pendingPermissionCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Read from PodcastPreferences in each onStart.
    */
   private PlayerType streamMode = PlayerType.STREAM;
   /**
    * One toast reused for every status message, so repeated taps replace its text rather than
    * queue new toasts.
    */
   private Toast statusToast = null;
   /**
    * Placeholder colours that applyThemeColors overwrites from the theme or the toolbar accent.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   private int swatchColor;

   /**
    * serviceBound is set once the connection reports in, and serviceBinding as soon as bindService
    * is called. Together they stop onStart and playTrack from binding twice.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareVisible = true;
   /**
    * Current phase of the blinking time label while playback is paused.
    */
   private boolean blinkState = false;
   /**
    * Created on the thread that constructs the activity. Task listeners post through it to change
    * dialogs and fields.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Track index from the AutoPlayTrack launch extra, with -1 meaning none. It is consumed once,
    * either by refreshList or by the service connection.
    */
   private int autoPlayTrack = -1;
   /**
    * When true, the first track is played once both playlist and service are available. onCreate
    * always resets it to false.
    */
   private boolean playFirstOnConnect;
   /**
    * Shared by every instance for the parent-reachability check in isParentReachable.
    */
   private static MivorioActivity.AnalyticsHelper parentChecker = new MivorioActivity.AnalyticsHelper();

   /**
    * Gates most player-UI updates: it is true only when the service is known, this screen has a
    * playlist, and the service's playlist is the same one. Playback of another screen's playlist
    * therefore leaves this screen alone.
    */
   private boolean isPlayingPlaylist()
   {
      return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
   }

   /**
    * From API 23 on, changing system sounds needs the separate write-settings grant, which
    * Settings.System.canWrite reports. Earlier versions need no grant.
    */
   private boolean canWriteSettings()
   {
      boolean result;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         result = android.provider.Settings.System.canWrite(this);
      else
         result = true;
      return result;
   }

   //<editor-fold desc="NowPlayingActivity code" defaultstate="collapsed">
   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);
   }
   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(text);
   }

   /**
    * statusText is updated even when the view is missing, so the saved state and the no_track
    * comparisons stay in step with what would be shown.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if (titleView == null)
         titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null)
         titleView.setText(title);
   }

   /**
    * Builds the string "audio_event" from the lower-cased prefix and a fixed suffix.
    */
   private static String getEventName()
   {
      String name = "Audio";
      return name.toLowerCase() + "_" + "event";
   }

   /**
    * Receives the five AudioService broadcasts registered in onStart and returns at once unless
    * the service is playing this screen's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!isPlayingPlaylist())
            return;
         if (AudioServiceBroadcast_StateChanged.equals(action))
         {
            String stateText = intent.getStringExtra(AudioServiceExtra_State);
            intent.getIntExtra(AudioServiceExtra_PlayerType, 0);
            // The state extra must name a PlaybackState constant, because Enum.valueOf throws for
            // a null or unknown name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
            switch (state)
            {
               // Resets the bar to zero and shows the play button. The title is blanked only when
               // something other than the no_track text is shown. For example, a stopped "Song A"
               // leaves an empty title, while a no_track title stays as it is.
               case Stopped:
                  String text;
                  // The seek bar may have been dropped in onStop, so it is looked up again before
                  // it is reset.
                  if (seekBar == null)
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if ((statusText != null) &&
                      (!statusText.equals(getString(R.string.no_track))))
                  {
                     text = "";
                     setTrackTitle(text);
                  }
                  break;
               // While preparing, the pause button is shown, so the user can stop a track that is
               // still buffering.
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;
               case Playing:
                  // updatePlayerUi reloads the duration and position and restarts the
                  // once-a-second progressUpdater.
                  updatePlayerUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  // While paused, the current-time label blinks until another state calls
                  // stopBlinking.
                  if (blinker != null)
                     blinker.start();
                  break;
               default:
                  break;
            }
            // Row icons depend on playback state, so the whole list is redrawn after every state
            // change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if (AudioServiceBroadcast_PositionChanged.equals(action))
         {
            if (seekBar != null)
            {
               // Uses the same units as the seek bar maximum, which updatePlayerUi sets from
               // getDuration.
               int position = intent.getIntExtra(AudioServiceExtra_SeekPosition, 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if (AudioServiceBroadcast_NowPlayingTextChanged.equals(action))
         {
            String npt = intent.getStringExtra(AudioServiceExtra_NowPlayingText);
            // Non-empty text is blanked while the service is stopped and a real title is shown, so
            // a late update cannot bring back a cleared title. Empty or missing text shows
            // no_track instead.
            if ((npt != null) && (npt.length() != 0))
            {
               if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                   (statusText != null) &&
                   (!statusText.equals(getString(R.string.no_track))))
               {
                  npt = "";
               }
            }
            else
               npt = getString(R.string.no_track);
            setTrackTitle(npt);
         }
         else if (AudioServiceBroadcast_TrackChanged.equals(action))
         {
         }
         else if (AudioServiceBroadcast_Error.equals(action))
         {
            String errorMessage = intent.getStringExtra(AudioServiceExtra_ErrorMessage);
            // A message without text leaves the current title unchanged.
            if (errorMessage != null)
               setTrackTitle(errorMessage);
         }
      }
   }

   public class  AudioCacheServiceReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Registered in onStart for the two SetRingtoneService result actions below.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      private static final String ACTION_RINGTONE_SET = "com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET";
      private static final String ACTION_ERROR = "com.mivorio.dev588280.app927269.SetRingtoneService.ERROR";

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (ACTION_RINGTONE_SET.equals(action))
         {
         }
         else if (ACTION_ERROR.equals(action))
         {
         }
      }
   }
   /**
    * Handles the results of the Load, Expand and Save requests sent to
    * Audio492649_PlaylistManager.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         boolean switchPlayer;
         String action = intent.getAction();
         if (PlaylistManagerBroadcast_PlaylistLoaded.equals(action))
         {
            // Computed before the field is replaced. It is true when the service has no playlist
            // or still holds the one this screen showed, so the service is moved onto the new
            // instance.
            switchPlayer = ((audioService != null)
                            &&
                            ((audioService.getPlaylist() == null)
                             ||
                             (audioService.getPlaylist().isSameAs(playlist))));
            // The modes are read from preferences first, so the user's choices override whatever
            // the loaded playlist carried.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The manager publishes the result through this static accessor rather than in the
            // broadcast extras. A null result leaves the screen as it was.
            Playlist list = Audio492649_PlaylistManager.getCurrentPlaylist();
            if (list != null)
            {
               playlist = list;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               attachPlaylistToService(playlist);

               refreshList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // Writes the loaded list back through the manager so the modes set above are stored
               // with it.
               savePlaylist();
               if (switchPlayer)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updatePlayerUi();
               if ((audioService != null) &&
                   (isPlayingPlaylist()) &&
                   (audioService.getState() == AudioService.PlaybackState.Paused))
               {
                  if (blinker != null)
                     blinker.start();
               }
            }
         }
         else if (PlaylistManagerBroadcast_PlaylistNotLoaded.equals(action))
         {
            // When no saved playlist could be used, the list is rebuilt from resources, and the
            // result comes back as the Expanded broadcast.
            expandPlaylist();
         }
         else if (PlaylistManagerBroadcast_PlaylistExpanded.equals(action))
         {
            // Same hand-over as for a loaded playlist. There is no save here, because
            // expandPlaylist asks the manager to save after expanding.
            switchPlayer = ((audioService != null)
                            &&
                            ((audioService.getPlaylist() == null)
                             ||
                             (audioService.getPlaylist().isSameAs(playlist))));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist list = Audio492649_PlaylistManager.getCurrentPlaylist();
            if (list != null)
            {
               playlist = list;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               attachPlaylistToService(playlist);

               refreshList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               if (switchPlayer)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // Ends the spinner that expandPlaylist started, whether or not a playlist came back.
            hideRefreshItem();
         }
         else if (PlaylistManagerBroadcast_PlaylistSaved.equals(action))
         {
         }
         else if (PlaylistManagerBroadcast_Error.equals(action))
         {
            String extra = intent.getStringExtra(PlaylistManagerExtra_Status);
            if (extra != null)
            {
               // The status extra must be a PlaylistStatus name, because valueOf throws otherwise.
               // Only an expanding error affects the UI, by ending the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(extra);
               switch (status)
               {
                  case ERROR_LOADING:
                     break;
                  case ERROR_SAVING:
                     break;
                  case ERROR_EXPANDING:
                     hideRefreshItem();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }
   //</editor-fold>

   // Keeps the current track position when handing a freshly loaded playlist to the service
   private void attachPlaylistToService(Playlist list)
   {
      // Does nothing until the service is bound, because only the service holds a current track to
      // carry over.
      if ((audioService != null) && (list != null))
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            // Called before the comparisons below, which rely on Playlist's static state being
            // ready.
            Playlist.prepare();
            // At both call sites the field already refers to list. When the service holds an equal
            // playlist, its index is not recomputed, and only the state is copied.
            if (!servicePlaylist.isEqualTo(playlist))
            {
               // A different playlist in the service, such as another screen's, is left playing,
               // and the new list is not attached.
               if (!servicePlaylist.isSameAs(list))
                  return;
               int currentIndex = servicePlaylist.getCurrentIndex();
               // The service's index is trusted only while it still points at the item being
               // played. Otherwise the item is searched for in the new list, first as an item and
               // then by URL. For example, if a track was inserted before it, index 3 becomes 4.
               if ((currentIndex == -1) ||
                   (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())))
               {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null)
                  {
                     currentIndex = list.indexOf(item);
                     if (currentIndex == -1)
                        currentIndex = list.indexOfUrl(item.url);
                  }
                  else
                     currentIndex = -1;
               }
               // A lookup that fails with -1 leaves the list's own current index untouched.
               if (list.isValidIndex(currentIndex))
                  list.setCurrentIndex(currentIndex);
            }
            // Copies the playback state so rows of the new list show the same playing or paused
            // mark.
            list.playbackState = audioService.getState();
         }
         audioService.setPlaylist(list);
         audioService.startIndex = 0;
      }
   }

   /**
    * Title and type strings passed to the base class for analytics.
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio492649_activity_title);
   }
   @Override
   protected String getActivityTypeForAnalytics()
   {
      String result = "Audio";
      return result;
   }
   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }
   //<editor-fold desc="ParentActivityChecker code" defaultstate="collapsed">
   @Override
   public String[] getParentClassNamesArray()
   {
      // Candidate parent activity class names come from a string-array resource.
      String[] parents = getResources().getStringArray(R.array.activity_000_classes);
      return parents;
   }
   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }
   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isParentReachable(this, "material");
   }
   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }
   //</editor-fold>
   //<editor-fold desc="CommonTrackPlayer code" defaultstate="collapsed">
   private void applyThemeColors(int accentColor)
   {
      int toolbarTag;
      if (accentColor == -1)
      {
         // really no accent color
         toolbarTag = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTag != 0)
         {
            Context theme = ThemeUtils.getThemedContext(this, toolbarTag);
            activeColor = ThemeUtils.getTextColor(theme);
         }
      }
      else
         activeColor = accentColor;
      // The inactive colour starts equal to the active one and is replaced by the theme's derived
      // colour only when a toolbar theme exists.
      inactiveColor = activeColor;
      toolbarTag = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTag != 0)
      {
         Context theme = ThemeUtils.getThemedContext(this, toolbarTag);
         inactiveColor = ThemeUtils.getInactiveColor(theme, activeColor);
      }

      ImageView view = (ImageView) findViewById(R.id.play);
      if (view != null)
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      view = (ImageView) findViewById(R.id.pause);
      if (view != null)
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null)
         textView.setTextColor(activeColor);
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null)
         textView.setTextColor(activeColor);
      view = (ImageView) findViewById(R.id.prev);
      if (view != null)
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      view = (ImageView) findViewById(R.id.next);
      if (view != null)
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      view = (ImageView) findViewById(R.id.indicator_shuffle);
      if (view != null)
         view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null)
         view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null)
         textView.setTextColor(activeColor);
   }

   private void expandPlaylist()
   {
      // The expansion itself runs in the manager service, which reads the four resource arrays
      // passed below.
      Intent intent = new Intent(PlaylistManagerAction_Expand, null, getApplicationContext(), Audio492649_PlaylistManager.class);

      // The expander built here is published as the manager's current playlist before the service
      // starts, so the service has an instance to expand into.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio492649/playlist_927269_588280_492649";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.playlistId = this.getClass().getName();
      Playlist playlist = expander.build();
      Audio492649_PlaylistManager.setCurrentPlaylist(playlist);
      intent.putExtra(PlaylistManagerExtra_FilesResId, R.array.Audio492649_track_files);
      intent.putExtra(PlaylistManagerExtra_TitlesResId, R.array.Audio492649_track_titles);
      intent.putExtra(PlaylistManagerExtra_Descriptions, R.array.Audio492649_track_descriptions);
      intent.putExtra(PlaylistManagerExtra_TrackTypesResId, R.array.Audio492649_track_types);
      intent.putExtra(PlaylistManagerExtra_PlaylistFilename, "Audio492649_playlist.json");
      // Tells the manager to write the expanded list to the JSON file, which the Expanded branch
      // of the receiver relies on.
      intent.putExtra(PlaylistManagerExtra_SaveAfterExpanding, true);
      startService(intent);
      // The spinner stays up until an Expanded or ERROR_EXPANDING broadcast calls hideRefreshItem,
      // or until onStop.
      showRefreshItem();
   }

   private void hideRefreshItem()
   {
      // Collapsing the action view hides the spinner. refreshPending is cleared even without a
      // menu item so onCreateOptionsMenu does not show it again.
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      refreshPending = false;
   }

   private boolean hasPhoneRadio()
   {
      // Assumed true when no TelephonyManager is available. PHONE_TYPE_NONE, as on a device
      // without a phone radio, makes it false, which hides and blocks the ringtone option.
      boolean hasRadio = true;
      TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (mgr != null)
      {
         hasRadio = (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
      }
      return hasRadio;
   }

   private boolean isNewUrl(String url)
   {
      // False for a null URL and for the URL whose status last came back empty, which the
      // live-stream branch of onPrepareDialog uses to skip a repeat fetch.
      boolean result = (url != null) && (!url.equals(lastBadUrl));
      return result;
   }

   private void loadPlaylist(long maxAgeMillis)
   {
      Intent intent = new Intent(PlaylistManagerAction_Load, null, this, Audio492649_PlaylistManager.class);
      intent.putExtra(PlaylistManagerExtra_PlaylistFilename, "Audio492649_playlist.json");
      // The manager is expected to answer with PlaylistLoaded, or with PlaylistNotLoaded, which
      // triggers expansion.
      intent.putExtra(PlaylistManagerExtra_MaxAgeMillis, maxAgeMillis);
      startService(intent);
   }

   private SharedPreferences getPrefs()
   {
      // Uses the named preference file shared with the mode setters, not the activity-private file
      // from getPreferences.
      SharedPreferences prefs = getSharedPreferences(PlaylistManagerPrefName, MODE_PRIVATE);
      return prefs;
   }

   private void refreshList()
   {
      // Called before onCreate finishes wiring, so it returns quietly without a list view.
      if (recyclerView == null)
         return;
      // The adapter is created once with this activity as all three listeners, and later calls
      // only swap its playlist.
      if (recyclerView.getAdapter() == null)
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492649));
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }
      int firstVisible = 0;
      // Restores the top row that savePlaylistState stored under listIndex, with 0 when nothing
      // was saved.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         firstVisible = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(firstVisible);
         }
      }
      // Auto-play is handled here only when the service is already bound. Otherwise
      // onServiceConnected does it.
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            Playlist plist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(plist);
            // Plays only when the service is idle or paused on another playlist, so its own paused
            // or playing track is not interrupted. autoPlayTrack is reset either way, so it fires
            // at most once.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (playFirstOnConnect)
         {
            Playlist plist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(plist);
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            {
               playTrack(0);
            }
         }
         else
            return;
         playFirstOnConnect = false;
      }
   }

   /**
    * The stored preference wins, and the fallbacks apply only when no preferences object exists.
    * When nothing was stored the result is SEQUENTIAL. A stored string that is not a ShuffleMode
    * name makes valueOf throw.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode result = (prefs != null)
                                    ? Playlist.ShuffleMode.valueOf(prefs.getString(PlaylistManagerPref_PlaylistMode,
                                                                                   Playlist.ShuffleMode.SEQUENTIAL.name()))
                                    : null;
      if (result == null)
         result = (playlist != null)
                  ? playlist.shuffleMode
                  : ((audioService != null)
                     ? audioService.getShuffleMode()
                     : Playlist.ShuffleMode.SEQUENTIAL);
      return result;
   }

   /**
    * Same lookup as getShuffleMode with OFF as the default, so a fresh install repeats nothing.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode result = (prefs != null)
                                   ? Playlist.RepeatMode.valueOf(prefs.getString(PlaylistManagerPref_RepeatMode,
                                                                                 Playlist.RepeatMode.OFF.name()))
                                   : null;
      if (result == null)
         result = (playlist != null)
                  ? playlist.repeatMode
                  : ((audioService != null)
                     ? audioService.getRepeatMode()
                     : Playlist.RepeatMode.OFF);
      return result;
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (pendingItem != null)
         outState.putParcelable(SavedStateTrackInfo, pendingItem);
      outState.putString(SavedStateLastBadUrl, lastBadUrl);
      outState.putBoolean(SavedStateShowingTrackInfo, showingTrackInfo);
      // The scroll offset is read live from the dialog only while it is showing. Otherwise the
      // last remembered value is saved below.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(SavedStateTrackInfoScrollY, trackInfoScrollY);
         }
      }
      outState.putString(SavedStateTrackInfoTitle, trackInfoTitle);
      outState.putString(SavedStateTrackInfoAlbum, trackInfoAlbum);
      outState.putString(SavedStateTrackInfoArtist, trackInfoArtist);
      outState.putString(SavedStateTrackInfoYear, trackInfoYear);
      outState.putString(SavedStateTrackInfoShoutcast, trackInfoShoutcast);
      outState.putString(SavedStateTrackInfoDescription, trackInfoDescription);
      // The fields saved here are read back in onCreate in the same pairs.
      outState.putBoolean(SavedStateIsRefreshing, refreshPending);
      outState.putBoolean(SavedStateNeedRefreshAction, needRefreshAction);
      outState.putBoolean(SavedStateIsExpandable, playlistExpandable);
      outState.putString(SavedStateStatusText, statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      // Only expandable playlists can change while the screen is in the background, so only they
      // are refreshed on restart.
      if (playlistExpandable)
      {
         // Asks AdManager to refresh, for expandable playlists only.
         AdManager.refresh();
         PlaylistStatus status = Audio492649_PlaylistManager.readStatus(this);
         // EXPANDED expands the resources again, and SAVED reloads the file unless it is older
         // than 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day. Any other status does
         // nothing.
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // On return from the system write-settings screen, the result code is ignored, and
      // canWriteSettings is asked again.
      if (requestCode == RequestWriteSettings)
      {
         if (canWriteSettings())
         {
            // Resumes the stored request with the storage-permission step. If the grant is still
            // missing, the request is forgotten.
            if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1))
               requestSetAsSound(pendingPermissionCode, pendingTrackIndex);
         }
         else
         {
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // An empty grantResults, as when the request is interrupted, starts nothing. The pending
      // request is cleared in every case below, including codes handled by super.
      switch (requestCode)
      {
         case PermissionRequest_SetAsRingtone:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case PermissionRequest_SetAsNotification:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case PermissionRequest_SetAsAlarm:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionCode = -1;
      pendingTrackIndex = -1;
   }

   private void savePlaylistState()
   {
      if (layoutManager == null)
         return;
      // Uses the first fully visible row. It is -1 when no row is fully visible, as with an empty
      // list, and is stored as 0.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
         firstVisible = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         // commit writes synchronously, so the values are on disk before onPause returns and
         // refreshList can read them back.
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putInt("listIndex", firstVisible);
            if (playlist != null)
            {
               editor.putString("playerState", playlist.playbackState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }

   /**
    * Only the three RingtoneManager types have a label, and any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int type)
   {
      int resId;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: "+type);
      }
      return getString(resId);
   }

   private void startSetSoundService(int trackIndex, int ringtoneType)
   {
      // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
      // and for ringtones a phone radio. Each failure shows a toast and sends nothing.
      String externalStorageState = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
      {
         Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage,
                                  getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
         return;
      }
      if (this.playlist != null)
      {
         AudioItem item = null;
         if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
         if (item != null)
         {
            if (item.type.isLiveStream())
            {
               Toast.makeText(this,
                              getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                              Toast.LENGTH_LONG)
                .show();
               return;
            }
            if ((!hasPhoneRadio()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
            {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }

            // The service gets the item, the playlist folder and the sound type, and reports back
            // through the broadcasts SetRingtoneReceiver listens for.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(SetRingtoneServiceExtra_Item, item);
            intent.putExtra(SetRingtoneServiceExtra_Folder, this.playlist.folder);
            intent.putExtra(SetRingtoneServiceExtra_Type, ringtoneType);
            startService(intent);
         }
         else
         {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }
   private void requestSetAsSound(int requestCode, int trackIndex)
   {
      // Stored first because the permission dialogs answer later through
      // onRequestPermissionsResult, which needs the track index.
      pendingPermissionCode = requestCode;
      pendingTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED)
      {
         // When the platform advises a rationale, the user confirms first, and cancelling clears
         // the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener()
                              {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                    switch (which)
                                    {
                                       case DialogInterface.BUTTON_POSITIVE:
                                          // The stored code is passed, so
                                          // onRequestPermissionsResult sees the same code that
                                          // selects the sound type.
                                          ActivityCompat.requestPermissions(Audio492649.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                          break;
                                       default:
                                          pendingPermissionCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                    }
                                 }
                              },
                              new DialogInterface.OnCancelListener() {

                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                 }
                              });
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else
      {
         // The permission is already granted, so the request is carried out at once and nothing
         // stays pending.
         switch (requestCode)
         {
            case PermissionRequest_SetAsRingtone:
               startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case PermissionRequest_SetAsNotification:
               startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case PermissionRequest_SetAsAlarm:
               startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingPermissionCode = -1;
         pendingTrackIndex = -1;
      }
   }

   private void requestWriteSettings(int requestCode, final int trackIndex)
   {
      pendingPermissionCode = requestCode;
      pendingTrackIndex = trackIndex;

      // Only the dialog's OK opens the system screen. Its result returns to onActivityResult under
      // RequestWriteSettings with the pending request still stored.
      showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                              switch (which)
                              {
                                 case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The system screen is opened for this app's own package name.
                                    intent.setData(Uri.parse("package:com.mivorio.dev588280.app927269"));
                                    startActivityForResult(intent, RequestWriteSettings);
                                    break;
                                 default:
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                              }
                           }
                        },
                        new DialogInterface.OnCancelListener() {

                           @Override
                           public void onCancel(DialogInterface dialog)
                           {
                              pendingPermissionCode = -1;
                              pendingTrackIndex = -1;
                           }
                        });
   }

   private void savePlaylist()
   {
      Intent intent = new Intent(PlaylistManagerAction_Save, null, this, Audio492649_PlaylistManager.class);
      intent.putExtra(PlaylistManagerExtra_PlaylistFilename, "Audio492649_playlist.json");
      // The intent carries only the file name, so the list goes to the manager through its static
      // setter before the service starts.
      Audio492649_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      // The same listener serves both buttons and tells them apart by which. Back or an outside
      // tap goes to the cancel listener instead.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create().show();
   }

   /**
    * The item id is the track's position in the list, and the group id selects the action. Groups
    * 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 are the ContextMenuGroup
    * values. An id of -1 goes to super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // An id of -1 marks an item with no track position and is left to super.
      int index = item.getItemId();
      if (index != -1)
      {
         Playlist currentPlaylist;
         int groupId = item.getGroupId();
         boolean trackEvent = false;
         switch (groupId)
         {
            case 1:
               if (ringtoneAllowed)
               {
                  // Without the write-settings grant the user is sent to the system screen first,
                  // and the storage-permission step follows on return.
                  if (canWriteSettings())
                     requestSetAsSound(PermissionRequest_SetAsRingtone, index);
                  else
                     requestWriteSettings(PermissionRequest_SetAsRingtone, index);
               }
               break;
            case 2:
               if (notificationAllowed)
               {
                  if (canWriteSettings())
                     requestSetAsSound(PermissionRequest_SetAsNotification, index);
                  else
                     requestWriteSettings(PermissionRequest_SetAsNotification, index);
               }
               break;
            case 3:
               if (alarmAllowed)
               {
                  if (canWriteSettings())
                     requestSetAsSound(PermissionRequest_SetAsAlarm, index);
                  else
                     requestWriteSettings(PermissionRequest_SetAsAlarm, index);
               }
               break;
            case 6:  // Track Info
               currentPlaylist = this.playlist;
               if (currentPlaylist != null)
               {
                  // Setting pendingItem and then showing the progress dialog starts the fetch,
                  // because onPrepareDialog reads pendingItem.
                  AudioItem playableItem = currentPlaylist.getItem(index);
                  if (playableItem != null)
                  {
                     playableItem.type.isLiveStream();
                     pendingItem = playableItem;
                     showDialog(Dialog_GettingTrackInfo);
                  }
               }
               break;
            case 4:
               if (shareAllowed)
               {
                  String nowPlayingText;
                  Intent shareIntent = null;
                  if (this.playlist != null)
                  {
                     AudioItem item2 = this.playlist.getItem(index);
                     if (item2 != null)
                     {
                        // Uses the item's title, album, artist and year. If that yields nothing,
                        // the app's name is shared instead.
                        nowPlayingText = buildNowPlayingText(item2);
                        if (nowPlayingText.length() == 0)
                        {
                           nowPlayingText = getString(R.string.listening_to,
                                                      AppNames.getName(this, appNameResId));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                     }
                     else
                     {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                  }
                  if (shareIntent != null)
                  {
                     startActivity(shareIntent);
                  }
               }
               break;
            case ContextMenuGroup_RemoveDownload:
               if (this.playlist != null)
               {
                  AudioItem item1 = this.playlist.getItem(index);
                  if (item1 != null)
                  {
                     // A bound cache service deletes at once. Otherwise the delete goes through a
                     // started-service intent carrying the URL.
                     if (this.audioCacheService != null)
                     {
                        this.audioCacheService.deleteCachedFile(item1.url);
                     }
                     else
                     {
                        Intent intent = new Intent(AudioCacheServiceAction_Delete,
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item1.url);
                        startService(intent);
                     }
                  }
               }
               break;
            case ContextMenuGroup_ResetProgress:
               if ((this.audioService != null) && (this.playlist != null))
               {
                  boolean refresh = false;
                  // For the track the service is on, playback is also rewound without auto-start.
                  // In both branches, the stored progress is zeroed only when the cache service is
                  // bound.
                  if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                  {
                     this.audioService.startIndex = 0;
                     this.audioService.setAutoStart(false);
                     this.audioService.seekTo(0);
                     if (this.audioCacheService != null)
                     {
                        this.audioCacheService.setProgress(this.playlist.getUrl(index), 0);
                     }
                     refresh = true;
                  }
                  else if (this.audioCacheService != null)
                  {
                     this.audioCacheService.setProgress(this.playlist.getUrl(index), 0);
                     refresh = true;
                  }
                  // The list is redrawn only when something changed, so progress bars in the rows
                  // update.
                  if (refresh)
                  {
                     RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                     if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                  }
               }
               break;
            case ContextMenuGroup_CancelDownload:
               // Cancelling needs a bound cache service, and no intent fallback is used.
               if ((this.playlist != null) && (this.audioCacheService != null))
               {
                  AudioItem item1 = this.playlist.getItem(index);
                  if (item1 != null)
                  {
                     this.audioCacheService.cancelDownload(item1.url);
                  }
               }
               break;
            case ContextMenuGroup_Download:
               if (this.playlist != null)
               {
                  AudioItem item1 = this.playlist.getItem(index);
                  // Only cacheable items that are not live streams can be downloaded.
                  if ((item1 != null) && (item1.isCacheable()) && (!item1.type.isLiveStream()))
                  {
                     if (this.audioCacheService != null)
                     {
                        this.audioCacheService.download(item1.url);
                     }
                     else
                     {
                        Intent intent = new Intent(AudioCacheServiceAction_Download,
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item1.url);
                        intent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;
            case ContextMenuGroup_DownloadAndPlay:
                  if (this.playlist != null)
                  {
                     AudioItem item2 = this.playlist.getItem(index);
                     if ((item2 != null) && (item2.isCacheable()) && (!item2.type.isLiveStream()))
                     {
                        PendingIntent pendingIntent = null;
                        // Each PendingIntent gets its own request code from IdGenerator, so it is
                        // not matched to an earlier one with the same intent and reused.
                        int requestCode = IdGenerator.next();
                        currentPlaylist = this.playlist;
                        String title = item2.title;
                        Intent intent = new Intent(AudioServiceAction_Play, null, this, AudioService.class);
                        intent.putExtra(AudioServiceExtra_TrackIndex, index);
                        intent.putExtra(AudioServiceExtra_PlayerType, 0);
                        if (currentPlaylist != null)
                        {
                           intent.putExtra(AudioServiceExtra_PlaylistId, currentPlaylist.id);
                        }
                        intent.putExtra(AudioServiceExtra_PlaylistManagerPrefix, Audio492649_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                           intent.putExtra(AudioServiceExtra_Title, title);
                        }
                        // A PendingIntent for the manager's load intent rides along as an extra,
                        // so the service can have the playlist file reloaded.
                        Intent loadIntent = Audio492649_PlaylistManager.createLoadIntent(this, "Audio492649_playlist.json");
                        intent.putExtra(AudioServiceExtra_PlaylistLoadIntent, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null)
                        {
                           if (this.audioCacheService != null)
                           {
                              // Hands the play PendingIntent to the cache service with the
                              // download request, directly when bound and otherwise through the
                              // AUTOPLAY extras.
                              this.audioCacheService.startDownload(item2.url, false, true, pendingIntent);
                           }
                           else
                           {
                              Intent cacheIntent = new Intent(AudioCacheServiceAction_Download,
                                                              null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);
                              cacheIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item2.url);
                              cacheIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true);
                              cacheIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT", pendingIntent);
                              startService(cacheIntent);
                           }
                           trackEvent = true;
                        }
                        else
                        {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        }
                     }
                  }
               break;
            case ContextMenuGroup_PlayStream:
            // Both play choices go through playTrack, which lets the service pick between stream
            // and cache.
            case ContextMenuGroup_PlayDownload:
               playTrack(index);
               trackEvent = true;
               break;
            case ContextMenuGroup_Pause:
               {
                  // Acts only when this row is the service's current track, so pausing another row
                  // cannot pause a different track.
                  if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoStart(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            case ContextMenuGroup_Stop:
               {
                  if (((audioService != null) && (playlist != null)) &&
                      ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoStart(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            default:
               // Groups not handled here go to super, and handled groups return true below.
               return super.onContextItemSelected(item);
         }
         if (trackEvent)
         {
            getEventName();
            getActivityTitleForAnalytics();
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         case Dialog_TrackInfo:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                             .setView(trackInfoView)
                             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                             {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                   // Both OK and cancel clear the flag, so a later save does not
                                   // reopen the dialog.
                                   showingTrackInfo = false;
                                }
                             })
                             .setOnCancelListener(new DialogInterface.OnCancelListener()
                             {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                   showingTrackInfo = false;
                                }
                             }).create();
            break;
         case Dialog_GettingTrackInfo:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the fetch, and removeDialog discards the cached dialog so the next
            // Track Info rebuilds it. With no task running, cancel only dismisses.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(Dialog_GettingTrackInfo);
                  }
               }
            });
            dialog = progressDialog;
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      // Runs on every showDialog, so each display of the progress dialog starts one fetch.
      super.onPrepareDialog(id, dialog);
      if (Dialog_TrackInfo == id)
      {
         if (showingTrackInfo)
         {
            if (trackInfoView != null)
            {
               TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null)
               {
                  String title = "";
                  // An empty title shows the track_has_no_title text instead of a blank.
                  if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                     title = trackInfoTitle;
                  else
                     title = getString(R.string.track_has_no_title);
                  textView.setText(title);
               }
               // Each section has a heading, a divider line and a text view, and all three are
               // shown or hidden together.
               View line = trackInfoView.findViewById(R.id.artist_heading);
               View lineView = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
               {
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (lineView != null)
                     lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (lineView != null)
                     lineView.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }
               line = trackInfoView.findViewById(R.id.album_heading);
               lineView = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
               {
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (lineView != null)
                     lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (lineView != null)
                     lineView.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }
               line = trackInfoView.findViewById(R.id.year_heading);
               lineView = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
               {
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (lineView != null)
                     lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (lineView != null)
                     lineView.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }
               line = trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
               {
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (lineView != null)
                     lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (lineView != null)
                     lineView.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }
               line = trackInfoView.findViewById(R.id.description_heading);
               lineView = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
               {
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (lineView != null)
                     lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);
                     // Posting defers the scroll until the view has been laid out, so the restored
                     // offset is applied to the full content height.
                     final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scroll != null)
                     {
                        scroll.post(new Runnable() {
                           @Override
                           public void run()
                           {
                              scroll.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (lineView != null)
                     lineView.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (Dialog_GettingTrackInfo == id)
      {
         if (pendingItem != null)
         {
            // Live streams get a status page through ShoutcastInfoTask, and files get tag metadata
            // through AssetInfoTask or RemoteInfoTask.
            if (pendingItem.type.isLiveStream())
            {
               // Live streams are fetched as an HTML status page. When isNewUrl rejects the url,
               // the dialog shows the item with empty stream info and nothing is fetched.
               if (isNewUrl(pendingItem.url))
               {
                  // A final copy lets the listener refer to the item after pendingItem is cleared.
                  final AudioItem item = pendingItem;
                  MetadataTask.Listener completer = new MetadataTask.Listener()
                  {
                     @Override
                     public void onShoutcastInfo(ShoutcastInfo info)
                     {
                        pendingItem = item;
                        // Info that can't be parsed, or comes back empty, is remembered in
                        // lastBadUrl and shown as the empty instance.
                        if ((info == null) || (info == ShoutcastInfo.empty()))
                        {
                           lastBadUrl = item.url;
                           info = ShoutcastInfo.empty();
                        }
                        showTrackInfo(item, info);
                     }

                     @Override
                     public void onTrackInfo(TrackInfo reader)
                     {
                     }

                     @Override
                     public void onError(String url, int errorCode)
                     {
                        // An error closes the progress dialog without showing details.
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(Dialog_GettingTrackInfo);
                     }

                     public void onTaskCancel()
                     {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(Dialog_GettingTrackInfo);
                     }
                  };
                  // infoTask keeps the running task so dialog cancellation and onDestroy can
                  // cancel it.
                  ShoutcastInfoTask task = new ShoutcastInfoTask(completer);
                  infoTask = task;
                  task.execute(item.url);
               }
               else
               {
                  // A URL that failed before shows the item's own title and description without
                  // fetching.
                  showTrackInfo(pendingItem, ShoutcastInfo.empty());
               }
            }
            else
            {
               final AudioItem item = pendingItem;
               MetadataTask.Listener metadataCompleter = new MetadataTask.Listener()
               {
                  @Override
                  public void onShoutcastInfo(ShoutcastInfo html)
                  {
                  }

                  @Override
                  public void onTrackInfo(final TrackInfo reader)
                  {
                     // A null reader closes the progress dialog without details. Otherwise the
                     // fields are filled on the handler's thread, and the details dialog opens.
                     pendingItem = item;
                     if (reader != null)
                     {
                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 removeDialog(Dialog_GettingTrackInfo);
                                 trackInfoTitle = item.title;
                                 trackInfoArtist = reader.getArtist();
                                 trackInfoAlbum = reader.getAlbum();
                                 trackInfoYear = reader.getYear();
                                 // An empty stream-status string hides that section for files.
                                 trackInfoShoutcast = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(Dialog_TrackInfo);
                                 isNewUrl(item.url);
                              }
                           });
                        }
                     }
                     else
                     {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(Dialog_GettingTrackInfo);
                     }
                  }

                  @Override
                  public void onError(String url, int errorCode)
                  {
                     // On a fetch error the details dialog still opens, showing the item's title.
                     pendingItem = item;
                     handleError(item, url);
                  }

                  private void handleError(final AudioItem item, Object extra)
                  {
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              removeDialog(Dialog_GettingTrackInfo);
                              trackInfoTitle = item.title;
                              showingTrackInfo = true;
                              showDialog(Dialog_TrackInfo);
                              isNewUrl(item.url);
                           }
                        });
                     }
                  }

                  // Cancelling clears the state at once but removes the dialog through the
                  // handler.
                  public void onTaskCancel()
                  {
                     infoTask = null;
                     pendingItem = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              removeDialog(Dialog_GettingTrackInfo);
                           }
                        });
                     }
                  }
               };
               if (pendingItem.isAsset())
               {
                  AssetInfoTask task = new AssetInfoTask(metadataCompleter);
                  infoTask = task;
                  try
                  {
                     String path = pendingItem.url;
                     // playlist can be null here when the activity was recreated while an
                     // expandable list is still loading.
                     String folder = playlist != null ? playlist.folder : null;
                     // Asset paths are relative to the playlist folder when one is set. For
                     // example, folder "music" and URL "a.mp3" open "music/a.mp3".
                     if (folder != null && !"".equals(folder))
                        path = folder + "/" + path;
                     // openFd throws IOException for a missing asset and for one stored
                     // compressed. The catch then shows the title-only dialog.
                     AssetFileDescriptor afd = getAssets().openFd(path);
                     task.execute(afd);
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                     infoTask = null;
                     pendingItem = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              removeDialog(Dialog_GettingTrackInfo);
                              trackInfoTitle = item.title;
                              showingTrackInfo = true;
                              showDialog(Dialog_TrackInfo);
                              isNewUrl(item.url);
                           }
                        });
                     }
                  }
               }
               else
               {
                  // Remote files are read from their URL in the background.
                  RemoteInfoTask task = new RemoteInfoTask(metadataCompleter);
                  infoTask = task;
                  task.execute(item.url);
               }
            }
         }
         else if (handler != null)
         {
            // Without an item, the details dialog opens with an empty title, which onPrepareDialog
            // shows as track_has_no_title.
            handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  removeDialog(Dialog_GettingTrackInfo);
                  trackInfoTitle = "";
                  showingTrackInfo = true;
                  showDialog(Dialog_TrackInfo);
               }
            });
         }
      }
   }

   private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
   {
      // Clears the fetch state first so a later Track Info can start fresh.
      infoTask = null;
      final ShoutcastInfo info = shoutcastInfo;
      final AudioItem theItem = item;
      pendingItem = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(Dialog_GettingTrackInfo);
               // With status info the title becomes the item title, a blank line and the song. For
               // example, "Radio X" and "Song Y" give "Radio X", an empty line, then "Song Y".
               if (info != null && info != ShoutcastInfo.empty())
               {
                  String lineSeparator = System.getProperty("line.separator");
                  StringBuilder text = new StringBuilder();
                  if (info.getSongTitle().length() > 0)
                  {
                     text.append(theItem.title).append(lineSeparator).append(lineSeparator).append(info.getSongTitle());
                     trackInfoTitle = text.toString();
                     text.delete(0, text.length());
                  }
                  else
                  {
                     trackInfoTitle = theItem.title;
                  }
                  // Five lines follow: the online or offline status, current and unique listeners,
                  // peak listeners, maximum listeners, and bitrate, separated by the platform line
                  // separator.
                  text.append(getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                  text.append(lineSeparator);
                  text.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                  text.append(lineSeparator);
                  text.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                  text.append(lineSeparator);
                  text.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                  text.append(lineSeparator);
                  text.append(getString(R.string.metadata_bitrate, info.bitrate));
                  trackInfoShoutcast = text.toString();
               }
               else
               {
                  trackInfoTitle = theItem.title;
                  trackInfoShoutcast = "";
               }
               // Streams have no tag fields, so artist, album and year are emptied, which hides
               // their sections.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = theItem.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(Dialog_TrackInfo);
               isNewUrl(theItem.url);
            }
         });
      }
   }

   private void showStatusToast(String statusText)
   {
      // Null or empty text shows nothing.
      if ((statusText != null) && (statusText.length() > 0))
      {
         if (statusToast == null)
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (statusToast != null)
         {
            statusToast.setText(statusText);
            statusToast.show();
         }
      }
   }

   /**
    * Applies the mode to this screen's list, to the service, to the icon and to preferences, so
    * every place that reads the mode agrees.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
   {
      if (playlist != null)
         playlist.repeatMode = mode;
      if (audioService != null)
         audioService.setRepeatMode(mode);
      updateRepeatIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PlaylistManagerPref_RepeatMode, mode.name());
            editor.commit();
         }
      }
      if ((toastText != null) && (toastText.length() > 0))
         showStatusToast(toastText);
   }

   /**
    * Shuffling reorders this screen's list in place. The service's list is shuffled only when its
    * order differs from this one's, as when it is another instance, so a shared instance is not
    * shuffled twice.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }
      Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
         if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
             ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))))
            servicePlaylist.shuffle();
      }
      updateShuffleIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PlaylistManagerPref_PlaylistMode, mode.name());
            editor.commit();
         }
      }
      if ((toastText != null) && (toastText.length() > 0))
         showStatusToast(toastText);
   }

   /**
    * OFF shows the plain icon in the inactive colour, ONE_TRACK the repeat-one icon in the active
    * colour, and ALL_TRACKS the plain icon in the active colour.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
      ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view == null)
         return;
      int color;
      switch (repeatMode)
      {
         case OFF:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = inactiveColor;
            break;
         case ONE_TRACK:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = activeColor;
            break;
         case ALL_TRACKS:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = activeColor;
            break;
         default:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = inactiveColor;
            break;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }

   private void updatePlayPauseButtons(boolean playing)
   {
      // A playing service counts only when it plays this screen's playlist, and exactly one of the
      // two buttons stays visible.
      playing = (playing && (isPlayingPlaylist()));
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
      {
         if (playing)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (playing)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }
   //</editor-fold>
   //<editor-fold desc="AudioPlayer code" defaultstate="collapsed">
   private void updatePlayerUi()
   {
      String text;
      // The seek bar is looked up again because onStop drops the cached reference.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if ((audioService != null) && (isPlayingPlaylist()))
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
               // The maximum is the track duration, so progress values from the service and the
               // user map directly to positions.
               seekBar.setMax(audioService.getDuration());
               // The service's text replaces the title only when nothing real is shown yet, so a
               // cleared or error title is not overwritten.
               if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                  setTrackTitle(audioService.getNowPlayingText());

               int position = audioService.getPosition();
               // A position of -1 means unknown and is shown as 0:00.
               if (position == -1)
               {
                  seekBar.setProgress(0);
                  text = "0:00";
               }
               else
               {
                  seekBar.setProgress(position);
                  text = TimeFormatter.format(position);
               }
               setCurrentTimeText(text);

               text = "0:00";
               int duration = audioService.getDuration();
               if (duration != -1)
                  text = TimeFormatter.format(duration);
               setTotalTimeText(text);
               // The progress poll runs only while playing. A paused track keeps its last
               // position.
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {

               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {

               }

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only drags by the user seek, and only on this screen's playlist, while the
                  // label follows the thumb either way.
                  if ((fromUser) && (audioService != null))
                  {
                     if (isPlayingPlaylist())
                        audioService.seekTo(progress);
                     String text = TimeFormatter.format(progress);
                     setCurrentTimeText(text);
                  }
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            text = "0:00";
            setCurrentTimeText(text);
            text = "0:00";
            setTotalTimeText(text);
            text = getString(R.string.no_track);
            // Before the service connects, a title restored from the saved state is kept.
            // Otherwise no_track is shown.
            if (audioService != null || statusText == null)
               setTrackTitle(text);
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         String text;
         // The poll stops when the service reference is gone or when playback stops, because it
         // reposts itself only while playing.
         if (audioService == null)
            return;
         if (seekBar != null)
         {
            int position = audioService.getPosition();
            if (position != -1)
            {
               seekBar.setProgress(position);
               text = TimeFormatter.format(position);
               setCurrentTimeText(text);
            }
            else
            {
               // The ProgressBar clamps -1 to 0, so an unknown position shows as the start.
               seekBar.setProgress(position);
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
               seekBar.postDelayed(this, 1000);
         }
      }
   };

   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // The binder is this app's ServiceBinder, from which the service object is taken.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;

         updatePlayerUi();
         if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
         {
            if (blinker != null) blinker.start();
         }

         // Attach our playlist to the service if it doesn't already have one
         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               // No playlist, so attach ours
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
            }
            else if (playlist.isSameAs(servicePlaylist))
            {
               // When both refer to the same playlist, the service's instance is adopted so the
               // rows show its current index and state.
               playlist = servicePlaylist;
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                  playlistAdapter.setPlaylist(servicePlaylist);
               }
            }
            if (autoPlayTrack >= 0)
            {
               // Same rule as refreshList: auto-play starts only if the service is idle or paused
               // on another playlist, and both one-shot flags are then cleared.
               if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                  playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               playFirstOnConnect = false;
            }
            else if (playFirstOnConnect)
            {
               playTrack(0);
               playFirstOnConnect = false;
            }
         }

         // Icons are refreshed because the modes can fall back to service values when no
         // preferences exist.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared, and the service reference is kept until onDestroy.
         serviceBound = false;
      }
   };

   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button == null)
         return;
      int color;
      // SHUFFLE keeps the current drawable and only switches to the active colour.
      switch (shuffleMode)
      {
         case SEQUENTIAL:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = inactiveColor;
            break;
         case SHUFFLE:
            color = activeColor;
            break;
         default:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = inactiveColor;
            break;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // Once bound, the cache service is told its current data file and asked to merge this
         // screen's cache file.
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.requestMerge("Audio492649_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // Clears the flag and the serviceHandle field, but audioCacheService keeps its reference.
         serviceHandle = null;
      }
   };
   private void playTrack(int index)
   {
      // The list's cursor moves even when playback cannot start, so the rows still mark the chosen
      // track.
      if (playlist != null)
         playlist.setCurrentIndex(index);

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
      // The item is taken from the adapter, so an index outside the shown list, or a missing
      // adapter, returns before anything is sent.
      AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
      if ((item == null) || (audioService == null)) return;
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);

      // The play intent names the service's own play action and carries the track index.
      Intent intent = new Intent(audioService.getPlayAction(),
                                 null,
                                 this,
                                 audioService.getClass());
      intent.putExtra(AudioServiceExtra_TrackIndex, index);

      startService(intent);
      // Dropping the cached title view makes the next setTrackTitle look it up again.
      titleView = null;
      if (!serviceBound)
      {
         serviceBinding = true;
         // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes the
         // UI. Otherwise the UI refreshes now.
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      else
         updatePlayerUi();
   }

   private void stopBlinking()
   {
      // Leaves the time label visible, so stopping never strands it in its hidden phase.
      if ((blinker != null) && (currentTimeView != null))
      {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Each tick flips the current-time label between visible and invisible.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = (!blinkState);
         }
      }
   });
   //</editor-fold>

   @Override
   public void onItemClick(int position)
   {
      // Negative positions, such as a row that is no longer bound, are ignored.
      if (position < 0)
         return;
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, int position)
   {
      // Menu item ids are the row position, and group ids choose the action in
      // onContextItemSelected.
      if ((playlist != null) && (playlist.isValidIndex(position)))
      {
         AudioItem item = playlist.getItem(position);
         int titleId;
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            titleId = R.string.audio_context_menu_title;
            menu.setHeaderTitle(titleId);
         }
         // Without a phone radio the ringtone entry is left out, matching the check in
         // startSetSoundService.
         if (ringtoneAllowed && hasPhoneRadio())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   private String buildNowPlayingText(AudioItem item)
   {
      String itemTitle = item != null ? item.title : "";
      if ((itemTitle != null) && (itemTitle.length() > 0))
      {
         String itemArtist = item.artist;
         String itemAlbum = item.album;
         String itemYear = item.year;
         boolean hasArtist = ((itemArtist != null) && (itemArtist.length() > 0));
         boolean hasAlbum = ((itemAlbum != null) && (itemAlbum.length() > 0));
         boolean hasYear = ((itemYear != null) && (itemYear.length() > 0));
         // Album, artist and year, whichever are present, go in brackets in that order. For
         // example, title "Song", album "Alb" and year "1999" give "Song (Alb, 1999)".
         if (hasAlbum || hasArtist || hasYear)
         {
            itemTitle += " (";
            if (hasAlbum)
            {
               itemTitle += itemAlbum;
               if (hasArtist)
                  itemTitle += ", " + itemArtist;
               if (hasYear)
                  itemTitle += ", " + itemYear;
            }
            else if (hasArtist)
            {
               itemTitle += itemArtist;
               if (hasYear)
                  itemTitle += ", " + itemYear;
            }
            else if (hasYear)
            {
               itemTitle += itemYear;
            }
            itemTitle += ")";
         }
         // Remote items append their URL after a space.
         if (item.isRemote())
         {
            if (itemTitle.length() > 0)
               itemTitle += " ";
            itemTitle += item.url;
         }
      }
      else
      {
         // Without a title, the URL alone is used, or an empty string when there is none.
         itemTitle = item != null ? item.url : "";
         if ((itemTitle == null) || (itemTitle.length() <= 0))
            itemTitle = "";
         else
            itemTitle = item.url;
      }

      return getString(R.string.listening_to, itemTitle);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // Share shows as an action icon when shareVisible is set and is otherwise removed from the
      // menu.
      if (shareVisible)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);
      // The refresh entry exists only for expandable playlists, and a spinner requested earlier is
      // shown now that the item exists.
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshPending)
            showRefreshItem();
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Hands the inflater and menu to the base class overload with its last argument false.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   private void showRefreshItem()
   {
      // Before the menu exists, the request is remembered in refreshPending, and
      // onCreateOptionsMenu replays it.
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         refreshPending = false;
      }
      else
         refreshPending = true;
   }
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem itemMenu = menu.findItem(R.id.shuffle_mode);
      if (itemMenu != null)
      {
         SubMenu submenu = itemMenu.getSubMenu();
         if (submenu != null)
         {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL checks the shuffle-on entry.
            int modeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                                                                              : R.id.shuffle_mode_on;
            MenuItem itemSubmenu = submenu.findItem(modeItemId);
            if (itemSubmenu != null)
               itemSubmenu.setChecked(true);
         }
      }
      itemMenu = menu.findItem(R.id.repeat_mode);
      if (itemMenu != null)
      {
         SubMenu submenu = itemMenu.getSubMenu();
         if (submenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int modeItemId;
            switch (repeatMode)
            {
               case ALL_TRACKS:
                  modeItemId = R.id.repeat_mode_all;
                  break;
               case ONE_TRACK:
                  modeItemId = R.id.repeat_mode_single;
                  break;
               case OFF:
               default:
                  modeItemId = R.id.repeat_mode_off;
                  break;
            }
            MenuItem itemSubmenu = submenu.findItem(modeItemId);
            if (itemSubmenu != null)
               itemSubmenu.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }


   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      int itemId = item.getItemId();
      // Shuffle entries, repeat entries without a playlist, and unknown ids also go to super,
      // after any handling here.
      boolean recognized = true;
      switch (itemId)
      {
         case R.id.goto_current_track:
            // This entry only shows a toast and does not scroll the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            recognized = false;
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            recognized = false;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               recognized = false;
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               recognized = false;
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               recognized = false;
            break;
         case R.id.stop:
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case R.id.share:
            String nowPlayingText = "";
            // Prefers the service's now-playing text, then this list's current item, then the app
            // name, so the shared text is never empty.
            if ((audioService != null) && (audioService.hasTrack()))
            {
               String title = audioService.getNowPlayingText();
               if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                  nowPlayingText = getString(R.string.listening_to, title);

               AudioItem item1 = audioService.getCurrentItem();
               if ((item1 != null) && item1.isRemote())
               {
                  if (nowPlayingText.length() > 0)
                     nowPlayingText += " ";
                  nowPlayingText += item1.url;
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
               AudioItem currentItem = playlist.getCurrentItem();
               nowPlayingText = buildNowPlayingText(currentItem);
            }
            if (nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.listening_to,
                                          AppNames.getName(this, appNameResId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            break;
         case R.id.refresh:
            {
               // Saves the scroll position before rebuilding, because refreshList restores it when
               // the expanded list arrives.
               savePlaylistState();
               expandPlaylist();
               getEventName();
               getActivityTitleForAnalytics();
            }
            break;
         default:
            recognized = false;
            break;
      }
      if (!recognized)
         return super.onOptionsItemSelected(item);
      return true;
   }

   /**
    * Reconciles the cache records with the files on storage and the service's playback state, and
    * reports whether any row changed so onPostExecute redraws the list.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      Audio492649 activity;
      @Override
      protected void onPostExecute(Boolean update)
      {
         // A cancelled task, or one that found no changes, leaves the list as it is.
         if ((!isCancelled()) && (update) && (activity.recyclerView != null))
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected Boolean doInBackground(Void... voids)
      {
         Boolean result = false;
         Playlist list = activity.playlist;
         // Without a playlist and a bound cache service, nothing is checked, and the result is
         // false.
         if ((list != null) && (activity.audioCacheService != null))
         {
            boolean trackChanged = false;
            boolean validSaveLocation = CacheSettings.isStorageAvailable();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null)
            {
               boolean isCurrentList = false;
               isCurrentList = (list.isSameAs(activity.audioService.getPlaylist()));
               // For another playlist an empty item is used, so no row matches as current.
               AudioItem audioServiceItem = (isCurrentList)
                                            ? activity.audioService.getCurrentItem()
                                            : AudioItem.empty();
               for (int i = 0, size = list.size(); (i < size) && !isCancelled(); i++)
               {
                  AudioItem item = list.getItem(i);
                  if (item != null)
                  {
                     boolean isCurrentTrack = (item.matches(audioServiceItem));
                     String url = item.url;
                     if (activity.audioCacheService.isLoaded(url))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        // A record marked cached loses its flag when storage is unavailable, its
                        // file name is empty, or the file no longer exists.
                        if (cacheItem.cached)
                        {
                           if (!(validSaveLocation && (activity.audioCacheService != null) &&
                                 (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                 ((new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))))
                           {
                              activity.audioCacheService.setFlag(url, false);
                              trackChanged = true;
                           }
                        }
                        else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                        {
                           // A DOWNLOADED record whose file exists is marked cached. Otherwise it
                           // goes back to NONE.
                           if ((validSaveLocation && (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())))
                           {
                              activity.audioCacheService.setFlag(url, true);
                           }
                           else
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           trackChanged = true;
                        }
                        CacheItem.CacheState state = cacheItem.status;
                        // With auto-download on, queued entries that are cacheable and not live
                        // streams are started.
                        if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                        {
                           if ((item.isCacheable()) && (!item.type.isLiveStream()))
                           {
                              activity.audioCacheService.download(item.url);
                           }
                        }
                        else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                ((!isCurrentList) || (!isCurrentTrack)))
                        {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           trackChanged = true;
                        }
                     }
                     // The service's current track gets STREAMING or PLAYING while it plays and
                     // PAUSED while paused.
                     if (isCurrentList && isCurrentTrack)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                           else
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                           trackChanged = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           trackChanged = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without the player service, only the file checks run, and playback statuses are
               // left unchanged.
               for (int i = 0, size = list.size(); (!isCancelled()) && (i < size); i++)
               {
                  AudioItem item = list.getItem(i);
                  if (item != null)
                  {
                     String url = item.url;
                     if (activity.audioCacheService.isLoaded(url))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.cached)
                        {
                           if (!(validSaveLocation && (activity.audioCacheService != null) &&
                                 (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                 ((new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))))
                           {
                              activity.audioCacheService.setFlag(url, false);
                              trackChanged = true;
                           }
                        }
                        else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                        {
                           if ((validSaveLocation && (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())))
                           {
                              activity.audioCacheService.setFlag(url, true);
                           }
                           else
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           trackChanged = true;
                        }
                     }
                  }
               }
            }
            result = new Boolean(trackChanged);
         }
         return result;
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {

      super.onCreate(savedInstanceState);
      // The local broadcast manager is needed before onStart registers receivers.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio492649_activity_title);
      ViewStub music_controls_stub = (ViewStub)findViewById(R.id.music_controls);
      if (music_controls_stub != null)
      {
         music_controls_stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated root keeps the id from its own layout rather than taking the
         // stub's.
         music_controls_stub.setInflatedId(View.NO_ID);
         View inflatedLayout = music_controls_stub.inflate();
         if (inflatedLayout == null)
         {
            music_controls_stub.setVisibility(View.GONE);
         }
      }
      playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
      if (imageButton != null)
         imageButton.setOnClickListener(this);
      imageButton = (ImageButton) findViewById(R.id.next);
      if (imageButton != null)
         imageButton.setOnClickListener(this);
      imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageButton != null)
         imageButton.setOnClickListener(this);
      imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (imageButton != null)
         imageButton.setOnClickListener(this);
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // recyclerView is dereferenced without null checks elsewhere, so the layout must contain
      // R.id.recycler.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (appNameResId == -1)
         appNameResId = AppNames.getIndex(this);

        // Restores the fields written in onSaveInstanceState, and a restored title is shown before
        // the service connects.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SavedStateShowingTrackInfo);
            lastBadUrl = savedInstanceState.getString(SavedStateLastBadUrl);
            pendingItem = savedInstanceState.getParcelable(SavedStateTrackInfo);
            trackInfoTitle = savedInstanceState.getString(SavedStateTrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(SavedStateTrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(SavedStateTrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(SavedStateTrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(SavedStateTrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(SavedStateTrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(SavedStateTrackInfoScrollY, 0);
            statusText = savedInstanceState.getString(SavedStateStatusText);
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean(SavedStateIsRefreshing);
            needRefreshAction = savedInstanceState.getBoolean(SavedStateNeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(SavedStateIsExpandable);
        }

      Intent activityIntent = getIntent();
      if (activityIntent != null)
      {
         // A launch extra can ask for one track to start playing once both playlist and service
         // are ready.
         autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
         activityIntent.getBooleanExtra("fromNotification", false);
      }

      playFirstOnConnect = false;
      // While the manager is already loading, no second load is started, and the flags are kept.
      if (!Audio492649_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
                                                    R.array.Audio492649_track_types,
                                                    R.array.Audio492649_track_files);
         // Expandable lists arrive later through the PlaylistLoaded or PlaylistNotLoaded
         // broadcast.
         if (playlistExpandable)
         {
            needRefreshAction = true;

            Intent intent = new Intent(PlaylistManagerAction_Load, null, this, Audio492649_PlaylistManager.class);

            // Reload immediately while track info is shown or pending, otherwise accept a playlist up to a day old
            long maxAge = (showingTrackInfo || (pendingItem != null)) ? 0L : 86400000L;
            intent.putExtra(PlaylistManagerExtra_PlaylistFilename, "Audio492649_playlist.json");
            intent.putExtra(PlaylistManagerExtra_MaxAgeMillis, maxAge);
            startService(intent);
         }
         else
         {
            // Fixed lists are built at once from the four resource arrays with the stored modes,
            // then shown.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio492649/playlist_927269_588280_492649";
            expander = expander.fromResources(this,
                                           R.array.Audio492649_track_files,
                                           R.array.Audio492649_track_titles,
                                           R.array.Audio492649_track_descriptions,
                                           R.array.Audio492649_track_types);
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.playlistId = this.getClass().getName();
            playlist = expander.build();

            refreshList();
         }
      }
      else
      {
         // After recreation the flags came from the saved state, so they are recomputed only on a
         // fresh start.
         if (savedInstanceState == null)
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                           R.array.Audio492649_track_types,
                                                                           R.array.Audio492649_track_files);
         if (Audio492649_PlaylistManager.isExpanding(this))
         {
            showRefreshItem();
         }
      }
      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, layout);

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // A null display leaves displayRotation at -1.
      if (display != null)
         displayRotation = display.getRotation();
      // Starts with theme-derived colours, and onToolbarSwatchReady may replace them with an
      // accent.
      applyThemeColors(-1);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, layout);
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Saves the scroll position whenever the screen leaves the foreground.
      savePlaylistState();
      retainingInstance = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      // The player type preference is read again each time the screen starts.
      streamMode = PodcastPreferences.getPlayerType(this);

      // serviceBinding stops a second bind while the first is still pending.
      if ((!serviceBound) && (!serviceBinding))
      {
         serviceBinding = true;

         Intent intent = new Intent(AudioServiceAction_Start,
                                    null,
                                    this,
                                    AudioService.class);
         intent.putExtra(AudioServiceExtra_PlayerType, 0);

         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      // Each receiver is registered only if onStop has not left one in place, so none is
      // registered twice.
      if ((audioReceiver == null))
      {
         IntentFilter filter = new IntentFilter(AudioServiceBroadcast_StateChanged);
         filter.addAction(AudioServiceBroadcast_NowPlayingTextChanged);
         filter.addAction(AudioServiceBroadcast_PositionChanged);
         filter.addAction(AudioServiceBroadcast_TrackChanged);
         filter.addAction(AudioServiceBroadcast_Error);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
            broadcastManager.registerReceiver(audioReceiver, filter);
      }
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter(SetRingtoneReceiver.ACTION_RINGTONE_SET);
         filter.addAction(SetRingtoneReceiver.ACTION_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter(PlaylistManagerBroadcast_PlaylistLoaded);
         filter.addAction(PlaylistManagerBroadcast_PlaylistNotLoaded);
         filter.addAction(PlaylistManagerBroadcast_PlaylistSaved);
         filter.addAction(PlaylistManagerBroadcast_PlaylistExpanded);
         filter.addAction(PlaylistManagerBroadcast_Error);
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            broadcastManager.registerReceiver(playlistReceiver, filter);
      }
      // Refreshes the bar with whatever the service reference holds, and the connection callback
      // refreshes it again once bound.
      updatePlayerUi();
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      if (playlistExpandable)
      {
         // Expandable playlists are saved on stop unless the manager is already saving.
         if (!Audio492649_PlaylistManager.isSaving(this))
            savePlaylist();
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if (serviceBound || serviceBinding)
      {
         // Unbinds even while binding is still pending, so the connection set up in onStart is
         // released.
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Drops view references so the next start looks them up again.
      titleView = null;
      seekBar = null;
      hideRefreshItem();
      stopBlinking();
   }

   @Override
    protected void onDestroy()
    {
      // Stops a running fetch so its listener does not post to a destroyed screen.
      if (infoTask != null)
      {
         infoTask.cancel(true);
        infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onToolbarSwatchReady(int swatch, int accent)
   {
      // A swatch of -1 means none, so only the accent is applied.
      if (swatch != -1)
      {
         swatchColor = swatch;
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null)
            layout.setBackgroundColor(swatchColor);
      }
      // The accent, or -1 for none, recolours the player bar.
      applyThemeColors(accent);
   }

   @Override
   protected void setContentView()
   {
      // Supplies the layout that the base class sets as the content view.
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onClick(View v)
   {
      if (v == null)
      {
         return;
      }
      switch (v.getId())
      {
         case R.id.play:
            if (audioService != null)
            {
               // Play hands the service this list and starts at the list's current index, or at 0
               // when there is no list.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(),
                                          null,
                                          this,
                                          audioService.getClass());
               intent.putExtra(AudioServiceExtra_TrackIndex, playlist != null
                                                             ? playlist.getCurrentIndex()
                                                             : 0);
               intent.putExtra(AudioServiceExtra_PlayerType, 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
            break;
         case R.id.pause:
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(),
                                          null, this,
                                          audioService.getClass());
               startService(intent);
            }
            break;
         case R.id.next:
            // While the service plays this list, it moves the track. Otherwise only the list's
            // cursor moves, and the rows are redrawn.
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(),
                                          null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.prev:
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getPrevAction(),
                                          null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.stop:
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(),
                                          null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }
            break;
         case R.id.indicator_shuffle:
            {
               // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast with the
               // new state.
               if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               else
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
         case R.id.indicator_repeat:
            {
               // Each tap cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF.
               switch (getRepeatMode())
               {
                  case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;
                  default:
                     break;
               }
            }
            break;
         default:
            return;
      }
   }
}
