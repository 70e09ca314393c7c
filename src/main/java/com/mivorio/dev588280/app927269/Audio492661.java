/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, keeping the
 * controls bar in step with the local broadcasts that service sends. onCreate either builds the
 * playlist straight from resource arrays or asks the Audio492661_PlaylistManager service to load
 * or expand it; that service hands the result back through its static shared playlist plus a
 * broadcast. onStart binds the audio service and registers three receivers, and onStop saves,
 * unbinds and unregisters them, so the UI only reacts between those two calls. Shuffle and repeat
 * modes live in SharedPreferences and are copied onto both this playlist and the service's
 * playlist whenever either changes. Per-track context actions cover a track info dialog, setting a
 * track as a system sound through a chain of permission steps, sharing, and cache downloads.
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
 * Activity that owns the playlist screen; as click listener it handles the transport buttons, and
 * as the adapter's item and context-menu listener it plays tapped rows and builds the per-track
 * menu whose group id encodes the action and whose item id carries the track position.
 */
public class Audio492661 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by every instance because it is static; used only by isParentReachable with the
	 * "material" key.
	 */
	private static MivorioActivity.AnalyticsHelper navigationHelper = new MivorioActivity.AnalyticsHelper();

	private final static String DISPLAY_NAME = "Audio";
	
	/**
	 * Saved across recreation; when true the playlist comes from the manager service (load or
	 * expand) and is saved again in onStop, otherwise onCreate builds it directly from the
	 * resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the playlist and the bound service exist;
	 * onServiceConnected and refreshPlaylistView clear it after one attempt so playback is never
	 * started twice.
	 */
	private boolean shouldAutoPlay;

	/**
	 * Becomes true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;

    /**
     * -1 means not yet resolved; onCreate fills it from AppNames.getIndex and the share actions
     * pass it to AppNames.getName when no track text is available.
     */
    int appNameRes = -1;
    
	protected RecyclerView recyclerView;
	
    /**
     * Together with pendingTrackIndex, holds one set-as-sound request (1 ringtone, 2 notification,
     * 3 alarm, per requestPermissionAndSetSound) while permission dialogs or the settings screen
     * are up; -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private int toolbarColor;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 leaves the controls bar colour unchanged; the text colour goes to
     * applyToolbarTheme, where -1 means the colour is taken from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        LinearLayout view;
        if (background != -1) {
            toolbarColor = background;
            view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(text);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Created lazily by showToast and reused, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Both colours keep these initial values only until applyToolbarTheme runs, which onCreate
     * calls as its last step; updateRepeatIcon and updateShuffleIcon read them to mark active
     * modes (accent) versus inactive ones (tint).
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Reacts to the audio service's broadcasts, but returns at once unless the service is playing
     * this activity's playlist, so playback started from another screen never moves this seek bar
     * or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE");
                intent.getIntExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                // valueOf needs the state extra to name a PlaybackState constant exactly; each
                // branch resets or refreshes the seek bar, time text, buttons and blinking to
                // match.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // The seek bar is looked up again here because onStop drops the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clears the title only when it is not already the "no track" string; the
                        // NOW_PLAYING_TEXT_CHANGED branch below relies on this empty title to
                        // recognise a stop in progress.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused is the only state that starts the blinker; every other branch
                        // calls stopBlinking so the time text is left visible.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Every state change refreshes all rows so the adapter's play and pause markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, moving the bar back to the start.
                    int position = intent.getIntExtra("com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the "no track" string; a real title arriving while
                // the service is stopped and the title is already blank is swallowed so the stop
                // does not show a stale title.
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // On stopping, we temporarily set the title text to empty.  But if this message
                    // is in the queue when we change that temporary stopped title text, we want to ignore it
                    // unless the standard "No track" message is being set.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        track = "";
                    }
                }
                setTrackTitle(track);
            } else if ("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's outcomes; loaded and expanded playlists are taken from the
     * manager's static shared playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
    	public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing;
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist: true when the service has no playlist yet or is playing the same one.
                playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Modes come from preferences and are written onto the loaded playlist, so the
                // user's saved settings win over whatever the playlist file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio492661_PlaylistManager.getSharedPlaylist();
                // A null shared playlist leaves the current playlist and UI untouched.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded playlist straight back through the manager, which
                    // reads it from the shared slot that savePlaylist fills.
                    savePlaylist();
                    // The service only switches to the new instance when it was idle or already on
                    // this playlist, and startIndex is reset to 0 alongside it.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // After a load, a paused service playing this playlist makes the time text
                    // blink again.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing;
                playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio492661_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();

            } else if ("com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding failure stops the spinner; saving and loading failures change
                // nothing on screen.
                String statusName = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
	
	/**
	 * Registered in onStart and unregistered in onStop alongside the other receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR".equals(action)) {
            }
        }
	}
	
	/**
	 * Inflated view of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
    /**
     * These fields hold what the track info dialog shows; they are saved in onSaveInstanceState
     * and read back in onCreate so the dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null only between choosing "track info" and
     * showTrackInfo (or a failed asset open), and saved so the fetch restarts after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch; cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    MetadataTask infoTask;
    /**
     * Compared by isNewUrl to decide whether a live stream's metadata is fetched; volatile so a
     * read on any thread sees the latest write. Saved under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * listeners clear it.
     */
    boolean showingTrackInfo;
    

    /**
     * From API 23 on, setting a system sound needs the separate write-settings grant, so the
     * system is asked; older versions always report true.
     */
    private boolean canWriteSettings() {
    	if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
	/**
	 * A missing telephony service is treated as having telephony; only a phone type of NONE
	 * reports false, which hides the ringtone option and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * bindingPending is set as soon as bindService is called, before any connection arrives, so
     * onStart does not bind twice and onStop still unbinds; onStop clears both flags together.
     */
    private boolean serviceBound;
    private boolean bindingPending;
    private AudioService audioService;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is read from the binder's serviceRef, so audioService may still
            // be null and every use below checks for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Update the controls to match the playback state of the audio service.
            updatePlayerUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles playlists: an empty service gets this playlist without autostart; a
            // service already holding the same playlist is kept and this activity adopts its
            // instance (and points the adapter at it) so both share one current index and state; a
            // service playing some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested track plays only if the service is stopped, or paused on a different
                // playlist, so a track already playing here is not restarted; either way the
                // request is consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private CacheLoader cacheServiceHolder;
    /**
     * On connect, the cache service is told its current file is "audio_cache.dat" and asked to
     * merge "Audio492661_cache.dat" into it; disconnecting drops the bound flag and
     * cacheServiceHolder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMerge("Audio492661_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            cacheServiceHolder = null;
        }
    };

    // Blinks the current time text while playback is paused.
    private boolean blinkVisible;
    /**
     * Each tick flips the time text between visible and invisible; blinkVisible only changes while
     * currentTimeView exists.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Means "the refresh spinner should be running"; startRefreshSpinner leaves it true only when
     * the menu item does not exist yet, and onCreateOptionsMenu starts the spinner once the item
     * appears.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;

    private MenuItem refreshItem;
    
    /**
     * Context-menu switches: nothing in this class changes them, so with these values only the
     * share entry (and track info) is offered.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean shareMenuVisible = true;

    private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Mirrors the last title passed to setTrackTitle even when the title view is missing; saved
     * across recreation and compared with the "no track" string to decide when a new title may
     * overwrite it.
     */
    private String statusText;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second; it re-posts itself through the seek bar only while
     * the service reports playing, so pausing or stopping ends the loop. A position of -1 resets
     * the time text to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no automatic
     * playback was requested.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492661_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds share text: the title plus an artist, album, year suffix, plus the URL for remote
     * items. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; if
     * remote, " " and the URL follow. With no title only the URL is used, and the whole result
     * goes into the listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {           // If we get here, we necessarily have a year.
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                text = title;

            } else {
                if (item.url != null && item.url.length() > 0) {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * The pending fields are stored first because the permission answer arrives later in
     * onRequestPermissionsResult, which uses the request type as its request code to know which
     * sound to set.
     */
    private void requestPermissionAndSetSound(int requestType, int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale is due, the explanation dialog is shown first
                // and the real request happens only on its positive button; any other button or a
                // cancel clears the pending request.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio492661.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {
            // Permission already granted: 1 maps to ringtone, 2 to notification and 3 to alarm;
            // any other type sets nothing, and the pending request is cleared in every case.
            switch (requestType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons, so it has to switch on the button id it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Managed dialogs: id 2 is the track info dialog, built once and refilled by onPrepareDialog
     * on every show; id 3 is the indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case 2 : {
                // Inflated without a parent because the dialog's builder attaches it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }

            case 3 : {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops it, forgets the track and removes
                        // dialog 3 so the next showDialog(3) builds and prepares a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default :
                return super.onCreateDialog(id);
        }

    }

    /**
     * Runs on every showDialog, so both dialogs are refreshed from the current fields rather than
     * from what they held when first created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2 : {
                // Each of the five optional sections (artist, album, year, stream status,
                // description) shows heading, divider and text together, or hides all three when
                // its value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        text.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable so it runs after layout,
                            // and only when there is a description to scroll to.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;

            case 3 : {
                // Preparing the progress dialog is what starts the fetch, so it restarts whenever
                // dialog 3 is shown again, including after recreation with pendingTrack restored
                // from the saved state.
                if (pendingTrack != null) {
                    if (pendingTrack.type.isLiveStream()) {
                        // Because some currently playing shoutcast streams may contain invalid UTF-8, which is not
                        // handled correctly by the library, we just have to assume any failure is a bad stream.
                        if (isNewUrl(pendingTrack.url)) {
                            AudioItem item = pendingTrack;
                            pendingTrack = item;
                            ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(new AudioActivityItemCallback(this, item));
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(pendingTrack, ShoutcastInfo.empty());
                        }

                    } else {
                        AudioItem item = pendingTrack;
                        pendingTrack = item;
                        AudioActivityInfoCallback callback = new AudioActivityInfoCallback(this, item);
                        // Asset tracks are opened from the app's assets, with the playlist folder
                        // prefixed when non-empty: folder "music" and url "a.mp3" open
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String name = item.url;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    name = playlist.folder + "/" + name;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(name);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new AudioActivityInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other track's info is fetched from its URL by RemoteInfoTask.
                            RemoteInfoTask htmlTask = new RemoteInfoTask(callback);
                            infoTask = htmlTask;
                            htmlTask.execute(new String[]{item.url});
                        }
                    }

                } else {
                    // With no track to fetch for, a toast runnable is posted instead of starting
                    // any task.
                    if (handler != null) {
                        handler.post(new AudioActivityToastRunnable(this));
                    }
                }
            }
        }
    }

    /**
     * True when the url is present and differs from lastBadUrl; null always gives false.
     */
    private boolean isNewUrl(String url) {
        boolean isNew = url != null && !url.equals(lastBadUrl);
        return isNew;
    }

    /**
     * Ends a fetch: clears the task and pending track at once, then on the handler removes the
     * progress dialog, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status = "";
                    // ShoutcastInfo.empty() is compared by identity, so only that shared instance
                    // means no metadata.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        // With no stream metadata only the title and the item's description are
                        // shown.
                        trackInfoTitle = item.title;
                        status = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        // Appends the stream's current song after a blank line: title "Radio X"
                        // and song "Track Y" give "Radio X", an empty line, then "Track Y"; an
                        // empty song title leaves the title alone.
                        trackInfoTitle = description.length() > 0 ?
                                item.title + separator + separator + info.getSongTitle() :
                                item.title;
                        // Builds the status section line by line: online or offline (any non-zero
                        // online counts as online), current and unique listeners, peak, maximum
                        // and bitrate.
                        status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = status;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Order matters here: the controls are inflated before their buttons are looked up, and the
     * recycler and layout manager exist before any playlist code runs, because refreshPlaylistView
     * needs both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492661_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout, which
            // onToolbarSwatchReady looks up later.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNames.getIndex(this);
        }
        boolean hasSavedState = savedInstanceState != null;
        boolean gotTrackInfo = false;
        // Restores the dialog and title state that onSaveInstanceState wrote; gotTrackInfo is true
        // when a track info fetch was interrupted by the recreation.
        if (hasSavedState) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gotTrackInfo = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = false;

        // Only when the manager is not already busy: an expandable playlist gets the refresh item
        // and a load request, otherwise the playlist is built synchronously from the four resource
        // arrays.
        if (!Audio492661_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio492661_track_types, R.array.Audio492661_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The load's maximum age is 86400000 ms, one day (24 × 60 × 60 × 1000), unless
                // track info is showing or being fetched, in which case 0 is passed.
                long maxAge = !showingTrackInfo && !gotTrackInfo ? 86400000L : 0L;
                loadPlaylistIfStale(maxAge);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio492661/playlist_927269_588280_492661";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio492661_track_files,
                        R.array.Audio492661_track_titles,
                        R.array.Audio492661_track_descriptions,
                        R.array.Audio492661_track_types);
                // The resource-built playlist takes the saved shuffle and repeat modes and uses
                // the class name as its id.
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is still working from an earlier instance; its broadcast will arrive
            // through the receiver registered in onStart, so only the expandable flags (on a fresh
            // start) and the spinner are set here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio492661_track_types, R.array.Audio492661_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio492661_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Run last so all controls it colours are already inflated.
        applyToolbarTheme(-1);
    }

    // A text color of -1 means the colors are taken from the toolbar theme.
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            // If the theme attribute does not resolve (id 0), accentColor keeps its previous
            // value.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                textColor = ThemeUtils.getTextColor(themedContext);
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }

        tintColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            tintColor = ThemeUtils.getInactiveColor(themedContext, accentColor);
        }


        ImageView image;

        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Stops any info fetch and drops the service reference so no late callback uses it after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Keys written here are the ones onCreate reads back; the dialog's scroll position is only
     * captured while it is actually showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only saved while track info is being fetched.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters every receiver, and drops the cached title view and seek
     * bar so the next updatePlayerUi looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio492661_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindingPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
        stopBlinking();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persists list scroll position, player state and current index each time the activity
        // leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * A named file separate from getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev588280.app927269.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the mode from preferences with OFF as default; since valueOf returns a constant or
     * throws, the playlist, service and OFF fallbacks run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String code = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(code);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the preference default and final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String code = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(code);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent =
                new Intent(Audio492661.this, Audio492661_PlaylistManager.class)
                        .setAction("com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.action.LOAD")
                        .putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492661_playlist.json")
                        .putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent =
                new Intent(Audio492661.this, Audio492661_PlaylistManager.class)
                        .setAction("com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.action.SAVE")
                        .putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492661_playlist.json");
        // The manager reads the playlist to save from its static slot, so the slot must be filled
        // before the service is started.
        Audio492661_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's shared slot with a playlist built from the expander settings, then
     * passes the resource array ids and asks it to save after expanding; the spinner runs until
     * PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(getApplicationContext(), Audio492661_PlaylistManager.class)
                        .setAction("com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.action.EXPAND");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio492661/playlist_927269_588280_492661";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio492661_PlaylistManager.setSharedPlaylist(expander.build());
        intent  .putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492661_track_files)
                .putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492661_track_titles)
                .putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492661_track_descriptions)
                .putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492661_track_types)
                .putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492661_playlist.json")
                .putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist loaded) {
        // Callers assign the playlist field to loaded first, so playlist and loaded are the same
        // object here. If the service's playlist equals it, only the playback state is copied; if
        // it is a different playlist altogether, nothing changes; otherwise the service's current
        // track is located in loaded.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is kept only if it still points at the service's
                    // current item; otherwise the item is searched in loaded, first by identity
                    // and then by URL, and -1 leaves loaded's index unchanged.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use and swaps the playlist on later calls, scrolls to the
     * position savePlaybackState stored, then applies any pending autoplay with the same stopped
     * or paused-elsewhere rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492661));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            LinearLayoutManager manager = layoutManager;
            if (manager != null) {
            	manager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;

            } else if (shouldAutoPlay) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                shouldAutoPlay = false;
            }
        }
    }

	/**
	 * Created in onCreate; savePlaybackState reads the first fully visible row from it.
	 */
	protected LinearLayoutManager layoutManager;

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
     * stored as 0; commit writes synchronously before the activity goes further into the
     * background.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listScrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listScrollPosition == -1) {
                listScrollPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listScrollPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here: an EXPANDED status expands again, a SAVED
        // status reloads the file if older than one day, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio492661_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
        // type 0 ride along in the bind intent.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent startIntent = new Intent("com.mivorio.dev588280.app927269.audio.action.START", null,
                    this, AudioService.class)
                    .putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls them, so every
        // start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
             IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
                    filter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    setRingtoneReceiver = new SetRingtoneReceiver();
             if (setRingtoneReceiver != null) {
                 broadcastManager.registerReceiver(setRingtoneReceiver, filter);
             }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492661.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Run even before the service connects, so the controls show the idle state until
        // onServiceConnected refreshes them.
        updatePlayerUi();

    }

    /**
     * Non-null only between onStart and onStop; onStop uses the null check to unregister each
     * receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the radio items that match the stored modes: SEQUENTIAL checks "off" and anything
        // else checks "on"; repeat maps OFF, ONE_TRACK and ALL_TRACKS to their three items.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem m = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: itemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                }
                MenuItem m = repeatMenu.findItem(itemId);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is either pinned to the toolbar with its icon or removed; the refresh
        // item is kept only when needRefreshAction is set.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        refreshItem = null;
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // The menu item now exists, so a spinner requested earlier can start.
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expanding the refresh item's action view is the spinner; with no item yet, refreshSpinning
     * stays true so onCreateOptionsMenu can start it later.
     */
    private void startRefreshSpinner() {
        boolean spin = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            spin = false;
        }
        refreshSpinning = spin;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

        	case 50 : {
                // Code 50 is the write-settings screen opened by requestWriteSettingsThenSet; if
                // the grant now holds, the pending request continues to the storage permission
                // step, otherwise it is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestPermissionAndSetSound(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }

            default : {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it.
     */
    private static boolean isCachedFile(Audio492661 activity, String filename) {
        return activity.audioCacheService != null && filename != null && filename.length() > 0
                && new File(activity.audioCacheService.getFilePath(filename)).exists();
    }

    private CacheSyncTask cacheTask;
    /**
     * Reconciles cache entries with the files on disk and the service's playback in the
     * background: cached entries whose file is gone lose the flag, DOWNLOADED entries become
     * cached or drop to NONE, entries marked PLAYING or STREAMING that aren't the current track
     * become STOPPED, and the current track is marked PLAYING, STREAMING or PAUSED. activity must
     * be set before execute.
     */
    private static class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio492661 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changedCacheStatus = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When this playlist isn't the service's, the service's current item is not
                    // consulted, and isCurrent false keeps the current-track marking below from
                    // running.
                    AudioItem currentItem =
                            isCurrent ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.url;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (activity.audioCacheService.isLoaded(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    // Storage being unavailable counts as the file being
                                    // inaccessible, so every cached flag is cleared in that case.
                                    boolean fileAccessible = keepCached && Audio492661.isCachedFile(activity, cacheItem.fileName);
                                    if (!fileAccessible) {
                                        activity.audioCacheService.setFlag(key, false);
                                        changedCacheStatus = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAccessible = keepCached && Audio492661.isCachedFile(activity, cacheItem.fileName);
                                    if (fileAccessible) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changedCacheStatus = true;
                                }
                                // Auto-download only queues cacheable, non-live items whose entry
                                // was QUEUED when fetched above.
                                CacheItem.CacheState origStatus = cacheItem.status;
                                if (autoDownload && origStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (origStatus == CacheItem.CacheState.PLAYING ||
                                           origStatus == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changedCacheStatus = true;
                                    }
                                }
                            }
                            if (isCurrent) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(key,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(key,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        changedCacheStatus = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.PAUSED);
                                        changedCacheStatus = true;
                                    }
                                }
                            }
                        }
                    }


                } else {
                    // Without a bound audio service only the file checks run; playing states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.url;
                            if (activity.audioCacheService.isLoaded(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean fileAccessible = keepCached && Audio492661.isCachedFile(activity, cacheItem.fileName);
                                    if (!fileAccessible) {
                                        activity.audioCacheService.setFlag(key, false);
                                        changedCacheStatus = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    changedCacheStatus = true;
                                    boolean fileAccessible = keepCached && Audio492661.isCachedFile(activity, cacheItem.fileName);
                                    if (fileAccessible) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // True when any entry changed, so onPostExecute refreshes the list only when needed.
            return new Boolean(changedCacheStatus);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean changeMade) {
            if (!isCancelled() && changeMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions (such as a row with no adapter position) are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current, hands this playlist to the service, then sends the play action with
     * the index through startService so the service keeps running beyond the binding; if not yet
     * bound, the same intent is used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                            .putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the title view forces updatePlayerUi to look it up and take the new track's
            // title.
            trackTitleView = null;

            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

            } else {
                updatePlayerUi();
            }
        }
    }
	
    private void updatePlayerUi() {
        // Looked up afresh on every call because onStop drops it; layouts without a seek bar skip
        // the whole update.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            // The "no track" title is only set once the service is known or no title exists, so a
            // title restored from saved state survives until the service connects.
            if (audioService != null || statusText == null) {
                setTrackTitle(getString(R.string.no_track));
            }
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        } else {
            seekBar.setEnabled(true);
            // The bar's maximum is the track duration; -1 position or duration shows 0:00, and
            // polling starts only while playing.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view was dropped or shows nothing or the "no
                // track" string, so a message already on screen is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while this playlist is on the service; the
                    // time text follows the thumb in either case.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playerActive = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playerActive ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playerActive ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title is remembered for saving
     * and later comparisons.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Forces the text visible when stopping, so a blink caught mid-cycle never leaves the time
     * hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, stores it for
     * getRepeatMode, and shows the message unless it is null or empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon in the inactive tint; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffling both playlists could shuffle one object twice, so the service's playlist is
     * shuffled only if its order differs from this one; when onServiceConnected made them the same
     * instance it already has the new order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only recolours, keeping the current drawable; SEQUENTIAL and unknown modes reset the
     * icon and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * DISPLAY_NAME "Audio" lower-cased plus "_event" gives "audio_event".
     */
    private static String getEventName() {
        return DISPLAY_NAME.toLowerCase() + "_event";
    }
    
    /**
     * Transport buttons: play sends the playlist's current index (0 without a playlist); prev and
     * next go through the service when it holds this playlist, otherwise they only move the
     * selection locally and refresh the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                                .putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX",
                                        playlist != null ? playlist.getCurrentIndex() : 0)
                                .putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.repeat_mode_off: {
                // Repeat items count as handled only with a playlist; without one they fall
                // through to the base class, as the shuffle items always do after being applied.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }
            case R.id.share: {
                String intentText = "";

                // Share text prefers the service's now-playing title (unless it is the "no track"
                // string) plus a remote URL, then the playlist's current item, and finally the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        intentText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (intentText.length() > 0) {
                            intentText += " ";
                        }
                        intentText += currentItem.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    intentText = buildListeningText(currentItem);
                }
                if (intentText.length() == 0) {
                    intentText = getString(R.string.listening_to, AppNames.getName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, intentText);
                startActivity(intent);

                return true;
            }

            default: {
                break;
            }
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }


    /**
     * Menu entries use the group id as the action and the track position as the item id, which
     * onContextItemSelected decodes; the info entry needs a real item and the ringtone entry also
     * needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackPos) {
        if (playlist == null || !playlist.isValidIndex(trackPos)) {
            return;
        }
        AudioItem item = playlist.getItem(trackPos);
        if (item != null) {
            String title = item.title;
            menu.setHeaderTitle(title);
            menu.add(6, trackPos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneOption && hasTelephony()) {
            menu.add(1, trackPos, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, trackPos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, trackPos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, trackPos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for ringtones; each failure shows its own toast before SetRingtoneService is
     * started with the item, folder and type.
     */
    private void setAsSound(int trackPos, int type) {

    	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }

    	if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackPos) ? playlist.getItem(trackPos) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                	String typeName = getSoundTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class)
                        .putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", item)
                        .putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                        .putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();

        // An item id of -1 carries no track position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {

            case 1 : {
                // Sound items first make sure the write-settings grant holds, then go on to the
                // storage permission step.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetSound(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            }

            case 2 : {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetSound(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            }

            case 3 : {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetSound(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            }

            case 4: {
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNames.getName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            
            // Only records the track and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (track.type.isLiveStream()) {
                            // Because some currently playing shoutcast streams may contain invalid UTF-8, which is not
                            // handled correctly by the library, we just have to assume any failure is a bad stream.
                            if (true) {
                                pendingTrack = track;
                                showDialog(3);
                            }
                        } else {
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                }
                return true;
            }

            case 12: { // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Downloads through the bound cache service when available, otherwise by
                        // starting it with a DOWNLOAD intent that does not autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent intent =
                                    new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class)
                                            .putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", audioItem.url)
                                            .putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            case 11: { // play when downloaded
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestId = IdGenerator.next();

                        Playlist playlist = this.playlist;

                        String title = audioItem.title;
                        // Builds the play request that should run after the download, carrying the
                        // track index, playlist id, manager prefix and title when present.
                        Intent playIntent =
                                new Intent("com.mivorio.dev588280.app927269.audio.action.PLAY", null, Audio492661.this, AudioService.class)
                                        .putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", itemId)
                                        .putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio492661_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", title);
                        }

                        // The service receives an intent that loads this playlist before playing.
                        String filename = "Audio492661_playlist.json";
                        Intent loadIntent = Audio492661_PlaylistManager.createLoadIntent(Audio492661.this, filename);

                        // Convert the load intent into a pending intent
                        int requestCode = IdGenerator.next();
                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(Audio492661.this,
                                        requestCode, loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Attach the playIntent as the autoplay intent to be sent after the download.
                        PendingIntent pendingIntent = PendingIntent.getService(Audio492661.this, requestId, playIntent, 0);
                        // The wrapped play intent goes to the cache service as the action to fire
                        // after the download, directly or through a DOWNLOAD intent with AUTOPLAY
                        // set.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class)
                                                .putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", audioItem.url)
                                                .putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true)
                                                .putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            case 13: { // undo download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Cancelling needs the bound cache service; without it the item falls out
                        // of the switch.
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            }

            case 19: { // delete file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DELETE", null,
                                            getApplicationContext(),
                                            AudioCacheService.class)
                                            .putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            }

            case 14: { // play
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 15: { // play
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: { // pause
                // The start index is reset so the service keeps the current track.
                if (audioService != null && playlist != null) {
                    // Pause, stop and clear-progress act on the service only when it holds this
                    // playlist and the chosen row is the current track.
                    boolean isPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio492661.this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case 17: { // stop
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio492661.this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case 18: { // clear progress
                boolean refreshNeeded = false;
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    // Clearing progress on the current track also seeks to 0; any other track only
                    // has its stored progress reset, which needs the bound cache service.
                    if (isPlaying && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        refreshNeeded = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            refreshNeeded = true;
                        }
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Cases that break out of the switch also end here, so the item counts as handled even
        // when nothing was done.
        return true;
    }


    /**
     * Stores the request, then explains and opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles; declining or cancelling clears
     * the request.
     */
    private void requestWriteSettingsThenSet(int trackType, final int trackPos) {
        pendingRequestType = trackType;
        pendingTrackIndex = trackPos;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev588280.app927269"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * The request code is the sound type chosen in requestPermissionAndSetSound; a grant sets that
     * sound on the pending track, and the pending fields are cleared afterwards for every code,
     * including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout onCreate used.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

}
