/*
 * Runs the audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback by sending play, pause, stop, previous and next intents to a bound AudioService.
 * onStart binds that service and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them. Those receivers turn the service's state, position, text and error broadcasts,
 * and the playlist manager's load and expand broadcasts, into updates of the seek bar, time
 * labels, title and play/pause buttons. Most UI work first checks isPlayingCurrentPlaylist, so a
 * service busy with another list leaves this screen idle. Repeat and shuffle modes live in shared
 * preferences and are copied onto both the local and the service playlist. Context menu actions
 * set a track as a system sound after a write-settings and storage permission round trip, share
 * it, show a track info dialog fed by background metadata tasks, or manage its cache download.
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
 * Serves as the click listener for the transport buttons and both indicators, and as the
 * PlaylistAdapter's row click and context menu listener. refreshList hands this instance to the
 * adapter in both listener slots.
 */
public class Audio492645 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Filled in onCreate from AppNames.getIndex and read only by the two share paths. Those paths
     * use it to put the app name into the listening_to text when no track text could be built.
     */
    int appNameResId = -1;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it. It is
     * kept apart from the storage permission codes 1, 2 and 3, which requestPermissions uses and
     * which hold the sound type.
     */
    private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 50;

    /**
     * Builds the share text for one playlist item. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)". A remote item then gets " " plus its url appended. The
     * built part becomes the argument of the listening_to string resource.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        // A null item leaves nowPlaying empty, so the resource is formatted with an empty
        // argument.
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album and year is
                // non-empty. Inside them the order is always artist, album, year, joined by ", ".
                // Example: album "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items carry their url after the metadata, so the shared text points at
                // the stream or file. Local items never include their url here.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.url;
                }
                nowPlaying = title;
            }
            else
            {
                // Without a title no metadata is used at all. The url, remote or not, becomes the
                // whole text; an empty url leaves it blank.
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private int pendingRequestCode = -1;                // pending permission request code (also the ringtone type: 1=ringtone, 2=notification, 3=alarm)
    /**
     * Both this and pendingRequestCode go back to -1 when the flow ends: after a direct set, on
     * decline or cancel of either confirm dialog, on a failed write-settings check, and after any
     * permission result.
     */
    private int pendingTrackIndex = -1;                // index of the item to set once permission is granted
    /**
     * Below API 23 there is no runtime write-settings grant, so this returns true. From API 23 on
     * it asks Settings.System.canWrite for this context.
     */
    private boolean canWriteSettings()
    {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Replaced in onStart by PodcastPreferences.getPlayerType. The intents built here pass
     * PLAYER_TYPE 0 on their own.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * True when the track type and file arrays describe a playlist that the manager service must
     * expand. It chooses between the manager load or expand path and building the list directly in
     * onCreate. It also gates the reload in onRestart and the save in onStop, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu entry whose action view is expanded while a playlist expand runs. It stays null until
     * onCreateOptionsMenu runs, and also when the menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before refreshItem existed. onCreateOptionsMenu starts
     * it once the item is found. It is saved in the instance state so a rotation mid-expand keeps
     * the spinner.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh action. It is true for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The list this screen shows. It is null until onCreate builds it or a manager broadcast
     * delivers it. When the bound service holds an isSameAs list, this field is switched to the
     * service's own instance so both share one object.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;

    /**
     * Shared across instances. It answers isParentReachable for every instance of this activity.
     */
    private static MivorioActivity.AnalyticsHelper parentChecker = new MivorioActivity.AnalyticsHelper();

    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. Several places compare
     * it with the no_track string to decide whether the title may be overwritten. It is saved and
     * restored with the instance state.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The text is stored before the view lookup, so a title set before the controls exist is still
     * restored later. The TextView is looked up lazily and cached. onStop and playTrack clear the
     * cache, so the next call finds the view again.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Lazily finds and caches the current-time label. Calls made before the controls are inflated
     * do nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-duration label.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }
    
    
    /**
     * updatePlayPauseButtons shows exactly one of these two at a time; onCreate attaches this
     * activity as their click listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast is reused by showToast. A rapid run of mode toggles then replaces the visible
     * message instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Background color from the toolbar palette swatch, applied to the controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Color for the play, pause, previous and next icons, the time labels and the title. It is
     * also the active color of the shuffle and repeat indicators. applyToolbarTheme recomputes it.
     */
    private int highlightColor = 0xdf000000;
    /**
     * Inactive color for the shuffle and repeat indicators. applyToolbarTheme derives it from
     * highlightColor and the toolbar theme.
     */
    private int tintColor = 0xdf000000;


    
    /**
     * Taken from the binder in onServiceConnected. It is null before the first connection and
     * again after onDestroy. onServiceDisconnected leaves it set and only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * onStart binds only when both this and bindPending are false, so repeated starts do not stack
     * bindings. onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Each of these four flags gates both adding its context menu entry and acting on that entry
     * when it is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * True while the track info dialog is meant to be open. It is set just before showDialog(2)
     * and cleared by the dialog's OK button or cancel. When restored as true, onCreate asks the
     * manager for a load with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * When true, the share action is always shown in the toolbar; when false, the share item is
     * removed from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Visibility phase of the current-time label. The blink runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so posts from metadata callbacks run the
     * dialog work on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays. Each run reads the position and reschedules
     * only if isPlaying is still true, so pausing or stopping ends the loop by itself. A position
     * of -1 means none is known, and the label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Without a service there is nothing to read. Returning here without a reschedule ends
            // the polling loop.
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int seekToMs = audioService.getPosition();
                if (seekToMs != -1)
                {
                    seekBar.setProgress(seekToMs);
                    setCurrentTimeText(TimeFormatter.format(seekToMs));
                }
                else
                {
                    seekBar.setProgress(seekToMs);
                    setCurrentTimeText("0:00");
                }
                // The next tick is posted on the seek bar, so it only runs while that view is
                // attached.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    // blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time label between visible and invisible. stopBlinking always
            // sets it back to VISIBLE, so a stop in the hidden phase does not leave the label
            // blank.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    
    private static boolean enabled = true;

    /**
     * Returns "audio_event": the lowercase form of "Audio" joined to "_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio492645_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of possible parent activities, read from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared helper whether a parent screen can be reached. The helper gets this activity
     * and the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    
    
    /**
     * The trackInfo fields hold the text shown by info dialog 2. applyTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView. onSaveInstanceState reads it from the live view,
     * and onPrepareDialog reapplies it after layout. applyTrackInfo's callers reset it to 0 for
     * each new track.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog(2). It is read in onPrepareDialog and onSaveInstanceState
     * and stays null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * The metadata task in flight for dialog 3, or null. onDestroy cancels it, and so does
     * cancelling the progress dialog.
     */
    MetadataTask infoTask;
    /**
     * The item whose info is being fetched. It is set just before showDialog(3) and cleared when
     * the info is shown. It is saved as a parcelable, so a recreation mid-fetch restarts the load
     * path with max age 0.
     */
    AudioItem pendingItem;
    /**
     * Stream url that last failed with error code -3 or -1. A later info request for that same url
     * skips the network. It is cleared by any non-null stream info and kept across recreation.
     */
    volatile String lastBadUrl;
    /**
     * A null url counts as not different, so a null uri never starts a stream fetch.
     */
    private boolean isNewUrl(String url)
    {
        boolean different = false;
        if (url != null)
        {
            // Example: lastBadUrl "x" with url "x" gives false. Url "y" gives true, and so does
            // url "x" while lastBadUrl is null.
            different = !url.equals(lastBadUrl);
        }
        return different;
    }

    /**
     * The stored cache file name is resolved through cacheService.getFilePath before the disk
     * check. The result is false with no bound cache service or an empty name.
     */
    private boolean isCachedFile(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * First step of setting a system sound on API 23 and up. The type and index are stored, then a
     * confirm dialog is shown. OK opens the system write-settings screen for this package, and the
     * outcome returns to onActivityResult. Negative or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int index)
    {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener confirmAction = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // showConfirmDialog attaches this one listener to both buttons, so `which`
                        // is what tells OK from Cancel.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:com.mivorio.dev588280.app927269"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_RINGTONE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), confirmAction, cancelAction);
    }

    /**
     * The write-settings grant is read from canWriteSettings, not from resultCode. When it was
     * given and a request is still pending, the flow moves to the storage permission step with the
     * same type and index. Otherwise the pending state is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_RINGTONE:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1)
                    {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Called for every request code, so results this class does not handle still reach the
        // base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the dialog text from an item and optional stream status. Example: item "Radio X" with
     * song "Hit" gives "Radio X", a blank line, then "Hit". The stream block has five lines:
     * status, current and unique listeners, peak, max, and bitrate. Artist, album and year are
     * always blanked here, so onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // Stream status is used only for a non-null info that is a different reference from
        // ShoutcastInfo.empty(). For anything else the stream section is left empty.
        if (info != null && info != ShoutcastInfo.empty())
        {
            // The platform line separator joins the dialog lines.
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Any non-zero online value picks the online status string.
            trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                 getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                 getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                 getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                 getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Runs on a task callback. It clears the fetch state at once, then posts the dialog swap to
     * the main-thread handler. There it removes progress dialog 3, fills the fields, resets the
     * scroll and shows info dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            Runnable run = new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            };
            handler.post(run);
        }
    }

    /**
     * After the base class's delayed ad step, a content ad is loaded into the contentAdLayout
     * container.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }
    
        
    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist and push it to the service and the UI. NOT_LOADED starts an expand from resources.
     * An ERROR with the expanding status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	final String action = intent.getAction();     	
			if("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        	{
				// the service gets the loaded playlist when it has none or holds the same one
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        		
        		// get current list settings
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();

        		// updateService above was computed against the previous local playlist, before the
        		// reassignment below. The repeat and shuffle modes read from preferences replace
        		// whatever the loaded list held. A null result leaves the screen as it was.
        		Playlist playlist2 = Audio492645_PlaylistManager.getCurrentPlaylist();
				if(playlist2 != null)
				{
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The order matters. applyPlaylist lines the list up with the service's
					// current track. refreshList binds the adapter and may start auto-play. The
					// indicators follow the modes. savePlaylist writes the list back through the
					// manager.
					applyPlaylist(playlist);
					refreshList();
					updateAllIndicators();
					// Only the LOADED branch saves here. The expand path asks the manager to save
					// by itself with SAVE_AFTER_EXPANDING.
					savePlaylist();
                    
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        // Every playlist handed to the service from this class is followed by
                        // startIndex = 0.
                        audioService.startIndex = 0;
                    }
					updatePlayerUi();
                    // When the service is paused on this list, the time label starts blinking
                    // again, as the Paused broadcast would have made it.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
				}
        	}
        	else if ("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        	{
        		// No saved playlist could be loaded, so a fresh one is expanded from the track
        		// arrays. The result returns as PLAYLIST_EXPANDED.
        		expandPlaylist();
        	}
        	else if ("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        	{
				// the service gets the expanded playlist when it has none or holds the same one
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        		
        		// get current list settings
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();

        		// The same adoption as LOADED, but without savePlaylist or updatePlayerUi. The
        		// refresh spinner is stopped even when the manager has no playlist.
        		Playlist playlist2 = Audio492645_PlaylistManager.getCurrentPlaylist();
				if(playlist2 != null)
				{
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);
					refreshList();
					updateAllIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

        		stopRefreshAnimation();
        	}
        	else if ("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        	{
        	}
        	else if ("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.broadcast.ERROR".equals(action))
        	{
        		// The status extra must hold a PlaylistStatus name. valueOf throws for a name it
        		// does not know; a missing extra is skipped by the null check.
        		String statusString = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");
        		if(statusString != null)
        		{
        			PlaylistStatus status = PlaylistStatus.valueOf(statusString);
        			switch ( status )
					{
    					// Load and save errors leave the UI alone. Only an expand error needs the
    					// spinner stopped, because expandPlaylist started it.
    					case ERROR_LOADING:
                        case ERROR_SAVING:
						{
							break;
						}
    					case ERROR_EXPANDING:
    					{
    						stopRefreshAnimation();
    						break;
    					}
					}
        		}
        	}
        }        
    }
    
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Mirrors the audio service's broadcasts onto the player controls. Every broadcast is dropped
     * while the service plays a list that isSameAs does not match to this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // This guard also drops the Stopped broadcast of another list, so after switching
            // lists the controls keep the state updatePlayerUi last set.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                // STATE must carry a PlaybackState name; valueOf throws for null or unknown names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Preparing shows the service's now-playing text and the pause button at once,
                    // and resets progress to 0:00 before the first position arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    // Playing goes through updatePlayerUi, which reloads the duration and position
                    // and restarts the one-second progress polling.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Stopped clears the title unless it already shows no_track, and resets the
                    // seek bar and times to zero.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so the adapter can update its
                // now-playing marking. recyclerView must be set, which onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in milliseconds and defaults to 0 when the extra is missing.
                    // Example: 75000 becomes the label that TimeFormatter makes for 75 s.
                    int seekToMs = intent.getIntExtra("com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekToMs);
                    setCurrentTimeText(TimeFormatter.format(seekToMs));
                }
            }
            else if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String paramText = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while the service is stopped becomes
                // "" unless the title already shows no_track. Example: text "Song" after a stop,
                // with title "Song" shown, blanks the title.
                if (paramText == null || paramText.length() == 0)
                {
                    paramText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        paramText = "";
                    }
                }
                setTrackTitle(paramText);
            }
            else if ("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action))
            {
                // An error message takes the title slot. A null message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
        
    }

    
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * On connect, the service is read from the binder and the controls are refreshed. Then this
     * playlist and the service's are reconciled, and a requested auto-play starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds the service through serviceRef. The code below checks audioService
            // for null before each use of it.
            ServiceBinder b = (ServiceBinder)service;
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }
        	// When the service has a non-empty list that isSameAs reports as this one, its
        	// instance is adopted, so both point at one object. When it has none or an empty one,
        	// it gets ours. A different non-empty list is left alone, and the screen then stays
        	// idle.
        	if(playlist != null && audioService != null)
        	{
        		Playlist serviceList = audioService.getPlaylist();
        		if(serviceList != null && serviceList.size() != 0)
        		{
        			if(playlist.isSameAs(serviceList))
        			{
        				// the service holds the same playlist; adopt its instance and reset the playback position
						playlist = serviceList;
                        audioService.startIndex = 0;
						audioService.setAutoStart(false);
						
						// The adapter must show the adopted instance, or its current-index marking
						// would follow the discarded copy.
						PlaylistAdapter adapt = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapt != null)
							adapt.setPlaylist(serviceList);
        			}
        		}
        		else
        		{
        			audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
        		}
        		
        		
        		// play the requested auto-play track, or the first track if one is pending
        		if(autoPlayTrack >= 0)
        		{
        			// Auto-play starts only when the service is stopped, or paused on another
        			// list, so a playing service is never cut off. Both requests are cleared
        			// either way, so auto-play is tried once per creation.
        			if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
        			{
        				playTrack(autoPlayTrack);
        			}
        			autoPlayTrack = -1;
        			playFirstPending = false;
        		}
        		else if(playFirstPending)
        		{
        			playTrack(0);
        			playFirstPending = false;
        		}
        	}

            // The indicators are redrawn once a service is bound, from the modes stored in
            // preferences.
            updateShuffleIndicator(getShuffleMode() );
            updateRepeatIndicator(getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };
    /**
     * True only with a bound service and a loaded playlist that isSameAs reports as the one
     * the service holds. It is false before binding and before the first load.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean current = false;
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            current = playlist.isSameAs(servicePlaylist);
        }
        return current;
    }

    /**
     * On connect, it keeps the cache service reference, sets "audio_cache.dat" as its current
     * file, and calls requestMerge with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder b = (ServiceBinder)service;
            cacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMerge("Audio492645_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // cacheService keeps its reference. Only cacheBound and cacheLoader are cleared.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // brings the cache state of every playlist item in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The background pass reads every field through this reference: the playlist, the cache
         * service and the audio service.
         */
        Audio492645 activity;

        /**
         * Runs on the UI thread after doInBackground. It redraws the rows only when the pass was
         * not cancelled and changed at least one flag or status.
         */
        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected final void onCancelled()
        {
            
        }
        
        /**
         * Walks the playlist and, for each item the cache service knows, lines up its cached flag
         * and status with the files on disk. With a bound audio service it also marks the current
         * track as streaming, playing or paused, and stops stale marks on the other items. It
         * returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object topLevel[])
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.cacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }
            else
            {
                // storageAvailable is true when caching is enabled. With caching off, every cached
                // flag is cleared below and no finished download gets flagged.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                // With auto-download on, items still QUEUED are handed to the cache service for
                // download in this same pass.
                boolean downloadNeeded = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // For a list the service is not playing, the current item is
                    // AudioItem.empty(), so sameTrack is computed against an empty item.
                    boolean currentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem item = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // pass between items.
                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                        {
                            continue;
                        }
                        String uri = track.url;
                        boolean sameTrack = track.matches(item);
                        // Items the cache service has not loaded are skipped by the flag and
                        // status checks. A current track still gets its playing status below.
                        if (activity.cacheService.isLoaded(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A cached flag is cleared when caching is off or when the file named
                            // by the cache entry is gone.
                            if (cacheItem.cached)
                            {
                                if (!storageAvailable || !activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download is flagged cached when its file exists.
                                // Otherwise its status drops back to NONE. Both outcomes count as
                                // a change.
                                if (storageAvailable && activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.cacheService.setFlag(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.status;
                            // Live streams and items that are not cacheable stay queued without a
                            // download.
                            if (downloadNeeded && state == CacheItem.CacheState.QUEUED)
                            {
                                if (track.isCacheable() && !track.type.isLiveStream())
                                {
                                    activity.cacheService.download(track.url);
                                }
                            }
                            else
                            {
                                // Only the current track of the list the service plays may keep
                                // PLAYING or STREAMING. Any other item with one of those marks is
                                // set to STOPPED.
                                if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!currentList || !sameTrack)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        // The current track takes STREAMING or PLAYING while playing, or PAUSED
                        // while paused. A stopped service leaves its status as it was.
                        if (currentList && sameTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else
                            {
                                if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                }
                else
                {
                    // With no bound audio service, only the cached flags and finished downloads
                    // are reconciled. No playing state is touched.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track == null)
                        {
                            continue;
                        }
                        String uri = track.url;
                        if (activity.cacheService.isLoaded(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                if (!storageAvailable || !activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageAvailable && activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.cacheService.setFlag(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }

                    }
                }
            }
            return new Boolean(changed);
        }
    }

    private Audio492645.CacheSyncTask cacheTask;


    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored. Any other index goes to
     * playTrack.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Scroll position and playback state are written on every pause, so a later creation restores
     * them through refreshList.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    
    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3, the progress dialog, starts the
     * metadata fetch for pendingItem, and its callbacks later swap it for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2: 
                // When the dialog is not meant to be showing, or its view was never inflated, it
                // is left as it was.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title shows the track_has_no_title string.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Every section has a heading, a divider line and a text view. It is shown
                    // only when its text is non-empty and set to GONE otherwise. The album, year,
                    // stream and description blocks below follow the same pattern.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream section is filled only when applyTrackInfo received real stream
                    // status. File tracks leave it hidden.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out. Called straight away, scrollTo would be limited by the old
                            // content height. The restore only happens when a description exists.
                            final ScrollView trackInfoScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (trackInfoScrollView != null)
                            {
                                Runnable scroller = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        trackInfoScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                trackInfoScrollView.post(scroller);
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: 
                // Captured as final so the callbacks below keep the item after pendingItem is
                // cleared.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams fetch stream status with ShoutcastInfoTask. Other items use
                    // AssetInfoTask for bundled assets and RemoteInfoTask for anything else.
                    if (item.type.isLiveStream())
                    {
                        // A live stream whose uri equals lastBadUrl skips the network fetch and
                        // shows the info without stream status.
                        if (isNewUrl(item.url))
                        {
                            pendingItem = item;
                            MetadataTask.Listener task = new MetadataTask.Listener()
                            {
                                // Both the info callback and onError receive the url passed to
                                // execute.
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info)
                                {                                        
                                    // Any non-null answer clears lastBadUrl, so the next request
                                    // for a stream fetches again.
                                    if (info != null)
                                    {
                                        lastBadUrl = null;
                                    }
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int errorCode)
                                {
                                    // Only error codes -3 and -1 record the url as bad. Other
                                    // codes leave lastBadUrl unchanged, so the next request for
                                    // that stream fetches again.
                                    if ((errorCode == -3) || (errorCode == -1)) {
                                        lastBadUrl = url;
                                    }
                                }
                            };
                            ShoutcastInfoTask task2 = new ShoutcastInfoTask(task);
                            infoTask = task2;
                            task2.execute(new String[]{item.url});
                        }
                        else
                        {
                            // A known bad stream url skips the network and shows the dialog
                            // straight away with empty stream status.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        // The dialog text for file items comes from the item itself, through
                        // applyTrackInfo with empty stream status.
                        MetadataTask.Listener listener = new MetadataTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                pendingItem = null;
                                infoTask = null;
                                if (handler != null)
                                {
                                    Runnable run = new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            applyTrackInfo(item, ShoutcastInfo.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            isNewUrl(item.url);
                                        }
                                    };
                                    handler.post(run);
                                }
                            }
                        };
                        // Asset paths are relative to the playlist folder when it is non-empty.
                        // Example: folder "music" with url "a.mp3" opens "music/a.mp3".
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try
                            {
                                String path = item.url;
                                String root = playlist != null ? playlist.folder : null;
                                if (root != null &&
                                    !"".equals(root))
                                {
                                    path = root + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened. The
                                // catch block then shows the dialog from the item alone, so the
                                // progress dialog never stays up.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    Runnable run = new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            applyTrackInfo(item, ShoutcastInfo.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            isNewUrl(item.url);
                                        }
                                    };
                                    handler.post(run);
                                }
                            }
                        }
                        else
                        {
                            // Any item that is not an asset has its url fetched remotely.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no pending item, for example after the progress dialog was cancelled,
                    // the dialog is just dismissed through the handler.
                    Runnable run = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    };
                    handler.post(run);
                }
                break;
        }
    }

    /**
     * Before the menu shows, the shuffle and repeat submenus get a check mark on the entry that
     * matches the mode stored in preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // first shuffle modes
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Every mode other than SEQUENTIAL checks the "on" entry.
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem targetItem = shuffleSubmenu.findItem(itemId);
                if (targetItem != null)
                {
                    targetItem.setChecked(true);
                }
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any repeat mode not listed, checks the "off" entry.
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem targetItem = repeatSubmenu.findItem(itemId);
                if (targetItem != null)
                {
                    targetItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean controlHandled = false;
        switch (item.getItemId())
        {
            // Always shows the no_current_track message. The list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                controlHandled = true;
                break;
            // The repeat entries count as handled only when a playlist exists. Without one the
            // item goes on to the base class.
            case R.id.repeat_mode_all:
                // set repeat mode all
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    controlHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                // set repeat mode off
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    controlHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // set repeat mode single
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    controlHandled = true;
                }
                break;
            // The scroll position and playback state are saved before the list is rebuilt. The
            // rebuilt list comes back as PLAYLIST_EXPANDED, and refreshList restores the scroll.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                controlHandled = true;
                break;
            // The shuffle entries leave controlHandled false, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
                // set shuffle mode off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                // set shuffle mode on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
            {
                String nowPlaying = "";
                // A track known to the service wins. Its now-playing text is wrapped in
                // listening_to, unless it is empty or equals no_track, and a remote track adds its
                // url.
                if (audioService != null &&
                    audioService.hasTrack())
                {
                    String info = audioService.getNowPlayingText();
                    if (info != null &&
                        info.length() > 0 &&
                        !info.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, info);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (item2.isRemote())
                        {
                            if (nowPlaying.length() > 0)
                            {
                                nowPlaying += " ";
                            }
                            nowPlaying += item2.url;
                        }
                    }
                }
                else if (playlist != null)
                {
                    // Without a service track, the playlist's current item is used, if it has one.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentItem);
                    }
                }
                // When nothing could be built, the share text names the app.
                if (nowPlaying.length() == 0)
                {
                    // The app name is looked up with appNameResId, which onCreate sets.
                    nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                }
                // A plain text ACTION_SEND intent, started without a chooser.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                controlHandled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop is sent as a service intent, so it goes through the same path as the
                    // notification controls.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                controlHandled = true;
                break;
            }
        }
        return controlHandled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The share item is always forced into the toolbar as an action. The refresh item is kept only
     * when needRefreshAction is set, and a spinner requested earlier starts as soon as that item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            // refreshItem is only valid for this menu instance. A recreated menu looks it up again
            // here.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each entry stores its action as the group id and the row position as the item id.
     * onContextItemSelected reads them back with getGroupId and getItemId. Entries are added only
     * for a valid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // Group 6, the track info entry, is added only when the item exists; otherwise the
                // header shows the generic menu title.
                menu.setHeaderTitle(item.title);
                int menuId = 6;   // track info;
                menu.add(menuId, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            
            // The ringtone entry also needs telephony, since a device without a phone cannot ring.
            if (ringtoneEnabled && hasPhoneService())
            {
                int menuId = 1;   // set as ringtone
                menu.add(menuId, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                int menuId = 2;   // set as notification
                menu.add(menuId, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                int menuId = 3;   // set as alarm
                menu.add(menuId, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                int menuId = 4;   // share
                menu.add(menuId, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone. Otherwise, phone type 0,
     * PHONE_TYPE_NONE, means no phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tmgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tmgr == null || tmgr.getPhoneType() != 0;
    }

    // downloads the item through the cache service and plays it once the download is done
    private void downloadItem(int index)
    {
        // Downloads and then plays a track through the cache service. The cache service gets a
        // PendingIntent that, when fired, sends PLAY with this index to AudioService. Live
        // streams, items that are not cacheable and missing items are skipped.
        if (playlist == null)
        {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null &&
            item.isCacheable() &&
            !item.type.isLiveStream())
        {
            // Each PendingIntent gets a fresh request code from IdGenerator. Two downloads started
            // one after the other then keep separate intents instead of sharing or overwriting
            // one.
            int requestCode = IdGenerator.next();
            Playlist srcList = playlist;
            String trackTitle = item.title;

            // The play intent carries everything the service needs to find the track on its own:
            // the index, player type 0, the playlist id, the manager prefix and, when non-empty,
            // the title.
            Intent playItem = new Intent("com.mivorio.dev588280.app927269.audio.action.PLAY", null, this, AudioService.class);
            playItem.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);
            playItem.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
            if (srcList != null)
            {
                playItem.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID", srcList.id);
            }
            playItem.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX", Audio492645_PlaylistManager.getPrefix());
            if (trackTitle != null && !trackTitle.isEmpty())
            {
                playItem.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", trackTitle);
            }
            boolean error = false;
            // A PendingIntent that loads the saved playlist file goes along with the play intent.
            Intent loadIntent = Audio492645_PlaylistManager.createLoadIntent(this, "Audio492645_playlist.json");
            PendingIntent playlistLoadingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
            playItem.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT", playlistLoadingIntent);
            PendingIntent playItemIntent = PendingIntent.getService(this, requestCode, playItem, 0);
            if (playItemIntent != null)
            {
                // A bound cache service is called directly. Otherwise an equivalent DOWNLOAD
                // intent with the autoplay flags is sent through startService.
                if (cacheService != null)
                {
                    cacheService.startDownload(item.url, false, true, playItemIntent);
                }
                else
                {
                    Intent dlIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    dlIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item.url);
                    dlIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true);
                    dlIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT", playItemIntent);
                    startService(dlIntent);
                }
            }
            else
            {
                // getService returned no PendingIntent, so the download is not started and the
                // user sees an error.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                error = true;
            }
            if (!error)
            {
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position stored by onCreateContextMenu. -1 means the entry did
        // not come from that menu.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // Groups 1 to 3 set the ringtone, notification or alarm sound. Write-settings
            // permission comes first; then requestRingtonePermission handles storage permission
            // and the actual set.
            case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            // Shares one row's text, built the same way as the toolbar share's playlist fallback.
            // A missing playlist or item shows an error toast instead.
            case 4:
            {
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            String message = buildNowPlayingText(trackItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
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
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Both branches store the item and open progress dialog 3. onPrepareDialog then picks
            // the stream or file info path.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null)
                    {
                        if (item2.type.isLiveStream())
                        {
                            pendingItem = item2;
                            showDialog(3);
                        }
                        else
                        {
                            pendingItem = item2;
                            showDialog(3);
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the row's cached file, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:     
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null)
                    {
                        String uri = item2.url;
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(uri);
                        }
                        else
                        {
                            Intent dlIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", uri);
                            startService(dlIntent);
                        }
                    }
                }
                break;
            }
            // Group 13 cancels a running download. It works only with a bound cache service.
            case 13:   
            {
                if (playlist != null)
                {
                    if (cacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            String trackUri = trackItem.url;
                            cacheService.cancelDownload(trackUri);
                        }
                    }
                }
                break;
            }
            // Group 12 queues a download without autoplay. Live streams and items that are not
            // cacheable are skipped.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null &&
                        item2.isCacheable() &&
                        !item2.type.isLiveStream())
                    {
                        String uri = item2.url;
                        if (cacheService != null)
                        {
                            cacheService.download(uri);
                        }
                        else
                        {
                            Intent dlIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", uri);
                            dlIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
                break;
            }
            // Group 11 downloads the row and plays it once the download is done.
            case 11:
            {
                downloadItem(index);
                break;
            }
            case 14:
            case 15:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Group 16 pauses only when the chosen row is the current track of the list the
            // service plays. Any other row is ignored.
            case 16:
            {
                if (audioService != null &&
                    playlist != null)
                {
                    boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    boolean playingCurrentItem = playingCurrentList ? playlist.isCurrentIndex(index) : false;
                    if (playingCurrentItem)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            // Group 17 stops under the same current-track rule as pause.
            case 17:
            {
                if (audioService != null &&
                    playlist != null)
                {
                    boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    boolean playingCurrentItem = playingCurrentList ? playlist.isCurrentIndex(index) : false;
                    if (playingCurrentItem)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            // Group 18 rewinds. For the current track it seeks the service to 0 and also resets
            // the stored progress. For any other row it only resets the stored progress, which
            // needs a bound cache service. Rows are redrawn only when something was reset.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    boolean playingCurrentItem = playingCurrentList ? playlist.isCurrentIndex(index) : false;
                    if (playingCurrentItem)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        reset = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                            reset = true;
                        }
                    }
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group counts as handled, even when its guard skipped the action.
        return true;
    }

    /**
     * Cleared in onCreate. onServiceConnected and refreshList start track 0 while it is set, and
     * clear it afterwards.
     */
    private boolean playFirstPending;
    
	/**
	 * Marks the index as current and checks through the adapter that the item exists. Then it
	 * gives the playlist to the service and sends PLAY with TRACK_INDEX. Without a service only
	 * the current index changes.
	 */
	private void playTrack(int index)
    {
        if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// recyclerView must exist. An index the adapter cannot resolve ends the call after the
		// current index was already set.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem == null)
		{
			return;
		}

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // The cached title view is dropped, so the next setTrackTitle looks it up again.
            trackTitleView = null;
            if (!serviceBound)
            {
                // will set status label and turn indicator view into a pause button when bind finishes (see conn code)
                bindPending = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // set status label and turn indicator view into a pause button
                updatePlayerUi();
            }
        }
	}

    /**
     * The pause button shows only when playing is claimed and the service holds this list;
     * otherwise the play button shows. Example: updatePlayPauseButtons(true) while the service
     * plays another list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	@Override
	public void onClick(View v)
	{
		if (v == null)
        {
			return;
        }
		
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play restarts the service on this list at its current index, or at 0 when there
				// is no playlist.
				Playlist newPlaylist = playlist;
				audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
				
				int index = newPlaylist != null ? newPlaylist.getCurrentIndex() : 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
            // When the service plays this list, it steps back itself. Otherwise only the local
            // list's current index moves and the rows are redrawn, so the next play starts there.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
		}
		else if (id == R.id.next)
		{
            // Same split as previous: the service advances its own list, otherwise the local list
            // advances with reason MANUAL.
            if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
		}
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode currentMode = getRepeatMode();
            String toastMessage = "";
            switch (currentMode)
            {
                case OFF:
                    toastMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                    break;
                case ONE_TRACK:
                    toastMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                    break;
                case ALL_TRACKS:
                    toastMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                    break;
            }
        }
	}

    /**
     * When the time label was never looked up, the blinker is left running.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar when it is not cached, then zeroes it and the current-time label.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // hands the playlist to the service, keeping the service's current track when it plays the same list
    private void applyPlaylist(Playlist newPlaylist)
    {
        // A null service or playlist changes nothing.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The equality check uses the playlist field. Both callers assign the new list to
                // that field first, so it compares the service list with the new list.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A different list returns before setPlaylist, so the service keeps the list
                    // it is playing.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The new list's current index follows the track the service is on. If the
                    // service list's current slot does not hold that item, the item is looked up
                    // in the new list, first as an item and then by url. Example: service on
                    // "b.mp3" while the new list holds it at index 4 gives setCurrentIndex(4).
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // When no valid index was found (-1), the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state goes with the list, so savePlaybackState records what the
                // service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Brings the player controls in line with the service. When the service plays this list, the
     * seek bar gets its duration and position and a seek listener, and polling starts while
     * playing. Otherwise everything is zeroed and disabled. A missing seek bar ends the call
     * before any other control is touched.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService != null &&
            isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The service text replaces the title only when none is shown or the title is
                // no_track, so an error message set by a broadcast survives.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String currentText;
                int seekToMs = audioService.getPosition();
                if (seekToMs != -1)
                {
                    seekBar.setProgress(seekToMs);
                    currentText = TimeFormatter.format(seekToMs);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentText = "0:00";
                }
                setCurrentTimeText(currentText);

                String totalText;
                int totalMs = audioService.getDuration();
                if (totalMs != -1)
                {
                    totalText = TimeFormatter.format(totalMs);
                }
                else
                {
                    totalText = "0:00";
                }
                setTotalTimeText(totalText);
                // Polling restarts only while playing. A paused track keeps its last position on
                // screen.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            
            // A new listener is set on each refresh. It seeks the service only for user drags
            // while this list plays, and always updates the time label to the dragged position.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser &&
                        audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
		}
        else
        {
            // Idle: the seek bar is disabled and all times read 0:00.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            // The title becomes no_track when a service is bound, or when nothing was shown yet. A
            // restored title with no service bound is kept.
            if (audioService != null || statusText == null)
            {
                setTrackTitle(getString(R.string.no_track));
            }
            // stop indicator blinking
            stopBlinking();
            // force update of now-playing treatment on all items
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by `which`. Back or
     * outside-touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclickAction, DialogInterface.OnCancelListener onCancelAction)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onclickAction).setNegativeButton(android.R.string.cancel, onclickAction).setOnCancelListener(onCancelAction).create().show();
    }


    /**
     * Second step of setting a system sound: storage permission. The sound type 1, 2 or 3 is also
     * the request code, so onRequestPermissionsResult can map the answer back to a ringtone,
     * notification or alarm. With the permission already granted, the sound is set at once.
     */
    private void requestRingtonePermission(final int ringtoneType, final int index)
    {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises a rationale, a confirm dialog is shown first, and only OK
            // raises the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener confirmAction = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio492645.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestCode); 
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1; 
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1; 
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), confirmAction, cancelAction);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // Maps the menu's type codes to RingtoneManager types: 1 ringtone, 2 notification, 3
            // alarm. Other values set nothing.
            switch (ringtoneType)
            {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1; 
        }
    }
    
    /**
     * Codes 1 to 3 are the sound types used as request codes. A granted result sets the sound for
     * the stored track. Any other code goes to the base class. The pending state is cleared after
     * every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The track index comes from pendingTrackIndex, which was set when the
                    // request started.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1; 

    }

    /**
     * Checks each condition in order and shows a toast for the first one that fails. When all
     * pass, SetRingtoneService does the work.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        // Without mounted external storage nothing is set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range index counts the same as a missing item.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone needs it.
                        if (!hasPhoneService() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else
                        {
                            // hand the item to SetRingtoneService
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the playlist folder, which also prefixes
                            // asset paths in this class, and the RingtoneManager type.
                            intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. This class calls it only with
     * these three types; any other value throws.
     */
    private String getRingtoneTypeName(int type)
    {
        int stringId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Only expandable lists are refreshed when the activity comes back. An EXPANDED status expands
     * again, and SAVED reloads the file with a max age of 86400000 ms, one day. Any other status
     * changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio492645_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
            	expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }
    
    /**
     * Stores an expander playlist with the current modes as the manager's current playlist before
     * starting the EXPAND service. The intent carries the four track resource arrays and the file
     * name, and asks the manager to save after expanding. The spinner runs until PLAYLIST_EXPANDED
     * or an expand error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492645_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio492645/playlist_927269_588280_492645";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name is the playlist id, the same one the resource-built path in onCreate
        // uses.
        expander.playlistId = getClass().getName();
        Audio492645_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492645_track_files);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492645_track_titles);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492645_track_descriptions);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492645_track_types);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492645_playlist.json");
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A named preferences file for the modes. The scroll and track state use getPreferences
     * instead, which is per-activity.
     */
    private SharedPreferences getPrefs()
    {
        String key = "com.mivorio.dev588280.app927269.AudioActivity";
        return getSharedPreferences(key, MODE_PRIVATE);
    }
    
    /**
     * Read from REPEAT_MODE, with OFF as the default. valueOf throws if the stored text is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Read from PLAYLIST_MODE, with SEQUENTIAL as the default. The same valueOf rule applies as
     * for repeat.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode everywhere it is kept: the service, the local list, the indicator and
     * preferences. A toast follows only for a non-empty message, which menu picks do not pass.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the next
                // getRepeatMode reads it.
                editor.commit();
            }
        }
       	if(toastMessage != null && toastMessage.length() > 0)
       	{
       		showToast(toastMessage);
       	}
    }
    
    /**
     * Empty or null messages show nothing. The shared toast gets the new text and is shown again.
     */
    private void showToast(String message)
    {
    	if(message != null && message.length() > 0)
    	{
    		if(toast == null)
    		{
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if(toast != null)
    		{
    			toast.setText(message);
    			toast.show();
    		}
    	}
    }

    /**
     * Sets the mode on both the local and the service playlist, and shuffles each when the mode is
     * SHUFFLE. Then it updates the indicator, saves the mode and may show a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when hasSameOrder reports that its order
                // differs from the local list, or when there is no local list.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
       	if(toastMessage != null && toastMessage.length() > 0)
       	{
       		showToast(toastMessage);
       	}
    }

    /**
     * SHUFFLE keeps the current icon and takes the highlight tint. SEQUENTIAL resets the icon and
     * takes the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        int tint;
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    // change icon to the toolbar tint color
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = tintColor;
                    break;
                case SHUFFLE:
                    // change icon to themed highlight color
                    tint = highlightColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and takes the highlight tint. OFF and ALL_TRACKS
     * use the plain repeat icon, with the inactive and highlight tints respectively.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        int tint;
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            switch (mode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = tintColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = highlightColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = highlightColor;
                    break;
                 default:
                     indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                     indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both indicators are redrawn from the stored modes, not from the playlist fields.
     */
    private void updateAllIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode() );
    }

    /**
     * Stores the top fully visible row, with -1 becoming 0, in the per-activity preferences. With
     * a playlist it also stores its playback state name and current index. Nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == -1)
            {
                topPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null)
                    {
                        editor.putString("playbackState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager saves whatever playlist is its current one, so the field is set right before the
     * service starts.
     */
    private void savePlaylist()
    {
     	Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.action.SAVE", null, this, Audio492645_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492645_playlist.json");
   		Audio492645_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
    }
    
    /**
     * Binds the playlist to the list and restores the saved scroll. Then it serves a pending
     * auto-play or play-first request under the same rule as onServiceConnected. With no service
     * or playlist the request waits for the bind.
     */
    private void refreshList()
    {
    	if(recyclerView != null)
    	{
    		if(recyclerView.getAdapter() == null)
    		{
    			Audio492645 owner = this;
    			// The adapter gets this activity as both its item click and its context menu
    			// listener.
    			recyclerView.setAdapter(new PlaylistAdapter(this, owner, owner, playlist, R.layout.audio_list_row_audio492645));
    		}
    		else
    		{
    			PlaylistAdapter adapt = (PlaylistAdapter)recyclerView.getAdapter();
    			if(adapt != null)
    				adapt.setPlaylist(playlist);
    		}
    		
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // listIndex is the top row that savePlaybackState recorded, defaulting to 0.
                int topPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(topPosition);
                }
            }
            if (playlist != null &&
                audioService != null)
    		{
    			// Auto-play starts only when the service is stopped, or paused on another list.
    			// autoPlayTrack is cleared either way, so it is tried once.
    			if(autoPlayTrack >= 0)
    			{
    				boolean rightList = playlist.isSameAs(audioService.getPlaylist() );
    				if(audioService.isStopped() ||
                       (audioService.isPaused() && !rightList))
    				{
						playTrack(autoPlayTrack);
    				}
    				autoPlayTrack = -1;
    			}
    			else if(playFirstPending)
    			{
    				boolean rightList = playlist.isSameAs(audioService.getPlaylist() );
    				if(audioService.isStopped() ||
                       (audioService.isPaused() && !rightList))
					{
						playTrack(0);
					}
    			}
    			else
    			{
    				// didn't load, nothing to play
                    return;
    			}
    			playFirstPending = false;
    		}
    	}
    }

    /**
     * Expands the refresh action view as a spinner. Before the menu exists, only the request is
     * recorded for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            // start once the refresh action is available
            progressPending = true;
        }
    }

    /**
     * Any pending spinner request is dropped too, so a finished expand does not start one later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
        	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
    	progressPending = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds. The answer
     * returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
		Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.action.LOAD", null, this, Audio492645_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492645_playlist.json");
		intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	startService(intent);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the audio service and registers the three receivers, then refreshes the controls.
     * broadcastManager is already set, since onCreate ran first.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running. bindPending stays true
            // until onStop, so a second start does not bind again.
            Intent serviceIntent = new Intent("com.mivorio.dev588280.app927269.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent. onStop unregisters and clears
        // them, so every start registers exactly one of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }
    
    /**
     * Saves an expandable list unless the manager is still busy with it, and cancels the cache
     * pass. Then it unbinds, unregisters the receivers, drops the cached views and stops the
     * spinner and blinking.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable &&
            !Audio492645_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is unbound too, since bindService was already called with this
        // connection.
        if (serviceBound || bindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        // Views are looked up again after the next start, in case the layout was recreated.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    /**
     * The metadata task is cancelled so its callbacks do not post dialogs to a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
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
    protected void onUserLeaveHint()
    {
    }

    /**
     * The base class calls this to set the layout. audio_main holds the controls stub and the
     * list.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Display rotation at creation.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once,
     * after both the playlist and the service are ready.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Order matters here. broadcastManager must exist before onStart registers receivers. The
     * controls stub is inflated before its buttons are looked up. The list is set up before
     * refreshList can run. Then the playlist comes from the manager, or is built from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio492645_activity_title);
        // The music controls are inflated from the stub before the button lookups below, so
        // findViewById can find them.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton playPreviousButton = (ImageButton)findViewById(R.id.prev);
        if (playPreviousButton != null)
        {
            playPreviousButton.setOnClickListener(this);
        }

        ImageButton playNextButton = (ImageButton)findViewById(R.id.next);
        if (playNextButton != null)
        {
            playNextButton.setOnClickListener( this );
        }
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener( this );
        }
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener( this );
        }

    	// The rest of the class uses recyclerView without null checks, so audio_main must contain
    	// it.
    	recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);

        boolean needRefresh = false;

        // -1 marks appNameResId as unset.
        if (appNameResId == -1)
        {
            appNameResId = AppNames.getIndex(this);
        }

        // Restores the track info dialog, a fetch still in flight, the title and the refresh
        // state. A restored dialog or fetch sets needRefresh, which forces a fresh load below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needRefresh = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                needRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
    	if(intent != null)
    	{
    		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
    	}
    	playFirstPending = false;
		// When the manager is already loading or expanding, no new request starts; that result
		// arrives through the receiver.
		if(!Audio492645_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio492645_track_types, R.array.Audio492645_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
                long maxAge = 86400000L;
                // An open info dialog or a pending fetch loads with max age 0 instead of one day.
                if (showingTrackInfo || needRefresh)
                {
                    maxAge = 0; 
                }
				loadPlaylist(maxAge);
			}
			else
			{
				// A list that does not need expanding is built straight from the four resource
				// arrays, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio492645/playlist_927269_588280_492645";
				expander = expander.fromResources(this, R.array.Audio492645_track_files, R.array.Audio492645_track_titles, R.array.Audio492645_track_descriptions, R.array.Audio492645_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
        else
		{
			// On a first creation while the manager is busy, the expandable flag and the refresh
			// action are still set up for the menu.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio492645_track_types, R.array.Audio492645_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expand already in progress shows the spinner until its broadcast arrives.
			if(Audio492645_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
        
        // Hardware volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();

        // -1 means no explicit color, so the colors come from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * With an explicit color, that color becomes the highlight. With -1, the highlight is the
     * toolbar theme's text color, when the theme attribute resolves. The tint is the theme's
     * inactive form of the highlight. Both are then applied to the controls.
     */
    private void applyToolbarTheme(int color)
    {
        if (color != -1)
        {
            highlightColor = color;
        }
        else
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                highlightColor = color;
            }
        }

        tintColor = highlightColor;
        int toolbarTextTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTextTheme != 0)
        {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTextTheme), highlightColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(highlightColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(highlightColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(highlightColor);
        }

    }

    /**
     * Saves everything onCreate needs to reopen the track info dialog or restart a pending fetch,
     * plus the title and the refresh state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&
            trackInfoView != null)
        {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null)
            {
                // The scroll offset is read from the live dialog view, since the field holds only
                // the last restored value.
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 is the track info view with an OK button. Dialog 3 is an indeterminate progress
     * dialog whose cancel stops the fetch. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                                                                      setView(trackInfoView).
                                                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which)
                                                            {
                                                                // Closing the info dialog in either way clears
                                                                // showingTrackInfo, so a later recreation does not
                                                                // reopen it.
                                                                showingTrackInfo = false;
                                                            }
                                                        }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                showingTrackInfo = false;
            }
        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while a task runs also clears pendingItem, so no info dialog
                        // follows and a recreation does not refetch.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * A background color other than -1 colors the controls bar. The text color becomes the
     * highlight, and -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int text)
    {
        if (bg != -1)
        {
            toolbarColor = bg;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(text);
    }
}
