/*
 * Drives an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls that send intents to AudioService, plus context-menu actions for
 * caching, track info, sharing and setting a track as a ringtone, notification or alarm sound. The
 * playlist is either built straight from resource arrays in onCreate or, when expandable,
 * requested from Audio492668_PlaylistManager with LOAD, EXPAND and SAVE intents whose results come
 * back as local broadcasts. onStart binds to AudioService and registers three local receivers;
 * onStop undoes both, so service callbacks and broadcasts reach the activity only between those
 * two calls. Shuffle and repeat modes live in one SharedPreferences file and are copied onto both
 * this activity's playlist and the service's playlist. Dialog 2 shows track info and dialog 3 is a
 * progress dialog whose preparation starts the metadata fetch that eventually fills dialog 2.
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
 * Acts as its own click, item-click and context-menu listener; refreshPlaylistView passes this
 * instance to PlaylistAdapter for all three roles, so row taps arrive in onItemClick and long
 * presses in the onCreateContextMenu(ContextMenu, int) overload.
 */
public class Audio492668
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this screen; isParentReachable asks it about this
     * activity with the "material" argument.
     */
    private static MivorioActivity.AnalyticsHelper parentChecker = new MivorioActivity.AnalyticsHelper();

    /**
     * Background colour taken from the toolbar swatch; onToolbarSwatchReady stores it only when
     * the reported colour is not -1 and paints the music_controls view with it.
     */
    private int toolbarColor;
    /**
     * Content of the track info dialog (id 2). showTrackInfo or the onTrackInfo callback fills
     * these, onSaveInstanceState stores them and onPrepareDialog reads them; a null or empty
     * string hides that section of the dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog; new info resets it to 0, onSaveInstanceState
     * captures it only while the dialog is showing, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Index used with AppNames to get the app name for share text; -1 means not yet looked up, and
     * onCreate fills it only in that case.
     */
    int appNameResId = -1;

    // Value to store the requested action when asking for permission
    private int permissionRequestCode = -1;
    /**
     * Track index waiting for a permission result, paired with permissionRequestCode. Both hold -1
     * when nothing is pending, and onActivityResult resumes the request only when neither is -1.
     */
    private int permissionTrackIndex = -1;

    /**
     * Assigned from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Playlist shown in the list. Playlist-manager broadcasts replace it, and isSameAs against the
     * service's playlist decides whether the transport controls and service broadcasts apply to
     * it.
     */
    private Playlist playlist;
    /**
     * Single reused Toast so that a new mode message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with R.string.no_track to decide whether later updates may
     * overwrite it.
     */
    private String statusText;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Colour for active controls until applyToolbarColors replaces it with the theme or swatch
     * colour.
     */
    private int iconColor = -536870913;
    /**
     * Colour for inactive indicators (shuffle off, repeat off); applyToolbarColors derives it from
     * iconColor.
     */
    private int iconTint = -536870913;

    // Controls
    protected RecyclerView recyclerView;
    /**
     * Views looked up lazily by their setters; onStop sets seekBar and trackTitleView to null so
     * the next use looks them up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // For binding to services
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null, cache actions fall back to startService intents
     * that carry the same data as extras.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask prefetchTask;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false, serviceBinding = false, cacheBound;
    /**
     * Gate the ringtone, notification and alarm entries in the context menu and the handling of
     * those groups in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
    /**
     * Gates the share entry in the context menu and its handling; shareMenuEnabled separately
     * decides whether the toolbar share action is kept or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current blink phase; the blink runnable shows the time when this is true, hides it
     * otherwise, then flips it.
     */
    private boolean timeTextVisible = false;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (timeTextVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper;
     * used to defer dialog changes until the current dialog callback has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Root view of the info dialog, inflated in onCreateDialog(2) and read by onPrepareDialog and
     * onSaveInstanceState; null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) and cleared when a result
     * arrives or the fetch is cancelled, and it is saved as a parcelable so a recreated activity
     * shows the progress dialog and starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    MetadataTask metadataTask;
    /**
     * Stream URL whose last Shoutcast lookup produced no info. It is volatile because the listener
     * writes it while isNewUrl and onSaveInstanceState read it.
     */
    volatile String lastBadUrl;
    /**
     * Whether the playlist comes from Audio492668_PlaylistManager rather than straight from
     * resources; it decides load, save and expand calls in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. The first place that finds
     * both the service and the playlist consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 when the service and playlist are ready; each place that acts on it
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and reset to false by onPause.
     */
    private boolean configChanging;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when the menu was built without it; showRefreshProgress falls
     * back to progressPending when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the refresh item existed;
     * onCreateOptionsMenu replays it and onSaveInstanceState keeps it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh action; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog (id 2) is meant to be on screen; the dialog's OK and cancel
     * handlers clear it and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private CacheLoader pendingTask;
    /**
     * Display rotation captured in onCreate, -1 when no display was returned.
     */
    private int displayRotation = -1;


    /**
     * Connection for AudioService. On connect it reconciles this screen's playlist with the
     * service's playlist and consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // The binder is a ServiceBinder holding a reference to the service; the reference may
            // yield null, so the later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The seek bar and buttons are refreshed before the playlist reconciliation, from
            // whatever playlist the service has at this moment.
            updatePlaybackUi();

            if (audioService != null) {
                // Resumes the paused-time blink when the service is paused on this screen's
                // playlist.
                if (isPlayingThisPlaylist() && (audioService.getState()) == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist npl = audioService.getPlaylist();

                // If there is no music playing or the playlist is empty use this activity's playlist
                if (npl == null || npl.size() == 0) {
                    // Hands this screen's playlist to an idle service with auto-start off, so
                    // connecting does not by itself start playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(npl)) {
                    playlist = npl;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(npl);
                    }
                }

                // Auto-play starts the requested track only when the service is stopped, or paused
                // on a different playlist, so an ongoing session of this playlist is not
                // restarted. Either way the request is consumed by resetting it to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && ! playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators use the persisted modes, not the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it names the cache data file and requests a
     * merge of this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMerge("Audio492668_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // A lost cache connection also drops any pending cache loader.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Polls the service position once a second while playing. It reschedules itself only when
     * isPlaying is true, so the loop ends by itself on pause or stop; a position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getPosition();

                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Order matters: controls are inflated before their buttons are looked up, the recycler and
     * layout manager exist before refreshPlaylistView or a load result can use them, and saved
     * state is read before choosing how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492668_activity_title);

        // Inflate and setup music controls
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);

        // The stub is found only on the first inflate. setInflatedId(View.NO_ID) leaves the
        // inflated root with the id from its own layout, and a failed inflate hides the stub.
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);

            View vsv = vs.inflate();

            if (vsv == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Play and pause are stored in fields because updatePlayPauseButtons toggles them; the
        // other controls only need a click listener.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        // Set up list adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when item contents change, which
        // happens on every notifyDataSetChanged here.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once, while the field still holds -1.
        if (appNameResId == -1) {
            appNameResId = AppNames.getIndex(this);
        }

        boolean trackInfoPending = false;

        // Restores the keys written by onSaveInstanceState. trackInfoPending becomes true when the
        // info dialog was showing or a fetch was in progress, which later makes a playlist load
        // pass 0 as the maximum age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The key name must match the one used in onSaveInstanceState exactly.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is shown right away, before the service binds; updatePlaybackUi
            // keeps it while no service is connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // While the manager is already loading, no new load is sent. The expandable flags are
        // computed only on a fresh start because a saved bundle already carries them, and if the
        // manager is expanding the refresh progress is shown or recorded as pending.
        if (Audio492668_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio492668_track_types, R.array.Audio492668_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio492668_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        else {
            // Expandable playlists are loaded through the manager with a maximum age of 86400000
            // ms (24 hours), or 0 when the info dialog is showing or pending; the result comes
            // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio492668_track_types, R.array.Audio492668_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // Non-expandable playlists are built here from four parallel resource arrays
                // (files, titles, descriptions, types), with the persisted shuffle and repeat
                // modes and the class name as playlist id, and shown straight away.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Audio492668/playlist_927269_588280_492668";
                Playlist.PlaylistExpander tracksBuilder = playlistBuilder.fromResources(this, R.array.Audio492668_track_files,
                        R.array.Audio492668_track_titles, R.array.Audio492668_track_descriptions,
                        R.array.Audio492668_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once per creation; a null display leaves displayRotation at -1.
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 asks applyToolbarColors to derive the icon colour from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a real colour.
        applyToolbarColors(-1);
    }// /on Create


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }// /on back pressed


    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to analytics, the same string used for the toolbar.
        return getString(R.string.Audio492668_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        // Type label reported to analytics for this screen.
        return "Audio";
    }


    /**
     * Lower-cases the type label and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Binding and receiver registration are repeated on each start because onStop undoes both; the
     * flags and null checks keep a second start from binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action with PLAYER_TYPE 0 goes only to bindService here; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent service = new Intent("com.mivorio.dev588280.app927269.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);

            // Bind so we can communicate with the service
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receiver
        if (audioServiceReceiver == null) {
            // Service broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register broadcast receiver
        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService, either success or error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist-manager results; PLAYLIST_LOADED and PLAYLIST_EXPANDED carry the new
            // playlist through Audio492668_PlaylistManager.getCurrentPlaylist.
            IntentFilter fil = new IntentFilter("com.mivorio.dev588280.app927269.Audio492668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            fil.addAction("com.mivorio.dev588280.app927269.Audio492668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            fil.addAction("com.mivorio.dev588280.app927269.Audio492668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            fil.addAction("com.mivorio.dev588280.app927269.Audio492668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            fil.addAction("com.mivorio.dev588280.app927269.Audio492668.PlaylistManager.broadcast.ERROR");
            fil.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, fil);
            }
        }

        // Refreshes the controls at once; the connection callback refreshes them again once the
        // service is bound.
        updatePlaybackUi();
    }// /on start


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, which would
     * otherwise overlap with this save.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio492668_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }

        // Unbind from audio service
        if (serviceBound || serviceBinding) {
            // A completed or pending bind is undone. Both flags are reset so the next onStart
            // binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister set ringtone receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views may be rebuilt before the next start, so the cached references are dropped and
        // looked up again.
        trackTitleView = null;
        seekBar = null;

        // Progress and blink are stopped because the receivers that would end them are no longer
        // registered.
        hideRefreshProgress();
        stopTimeBlink();
    }// /on stop


    /**
     * Cancels a running metadata fetch and drops the pending track and the service reference
     * before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }// /on destroy


    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 chooses and starts the metadata fetch
     * for pendingTrackItem. Both run each time the dialog is shown, not only when it is created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the info is meant to be showing and the view has been
            // inflated by onCreateDialog(2).
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View artHdg = trackInfoView.findViewById(R.id.artist_heading);
                View artLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider line and text of each section switch together; GONE removes the
                // whole section from the layout, so a track without an artist shows no empty
                // artist row.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artHdg != null) {
                        artHdg.setVisibility(View.VISIBLE);
                    }
                    if (artLine != null) {
                        artLine.setVisibility(View.VISIBLE);
                    }
                    if (artText != null) {
                        artText.setText(trackInfoArtist);
                        artText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artHdg != null) {
                        artHdg.setVisibility(View.GONE);
                    }
                    if (artLine != null) {
                        artLine.setVisibility(View.GONE);
                    }
                    if (artText != null) {
                        artText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albHdg = trackInfoView.findViewById(R.id.album_heading);
                View albLine = trackInfoView.findViewById(R.id.album_line);
                TextView albText = (TextView) trackInfoView.findViewById(R.id.album_text);
                // Same visibility rule as the artist section, for the album.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albHdg != null) {
                        albHdg.setVisibility(View.VISIBLE);
                    }
                    if (albLine != null) {
                        albLine.setVisibility(View.VISIBLE);
                    }
                    if (albText != null) {
                        albText.setText(trackInfoAlbum);
                        albText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albHdg != null) {
                        albHdg.setVisibility(View.GONE);
                    }
                    if (albLine != null) {
                        albLine.setVisibility(View.GONE);
                    }
                    if (albText != null) {
                        albText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHdg = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                // Same visibility rule, for the year.
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHdg != null) {
                        yearHdg.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHdg != null) {
                        yearHdg.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutHdg = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Shoutcast text is set only by showTrackInfo for live streams with info; other
                // paths leave it empty, which hides this section.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutHdg != null) {
                        shoutHdg.setVisibility(View.VISIBLE);
                    }
                    if (shoutLine != null) {
                        shoutLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutText != null) {
                        shoutText.setText(trackInfoShoutcast);
                        shoutText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutHdg != null) {
                        shoutHdg.setVisibility(View.GONE);
                    }
                    if (shoutLine != null) {
                        shoutLine.setVisibility(View.GONE);
                    }
                    if (shoutText != null) {
                        shoutText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descHdg = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Only the description section restores the scroll position, because the scroll
                // view is handled inside this branch.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHdg != null) {
                        descHdg.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0,trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descHdg != null) {
                        descHdg.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Three fetch paths: live streams use ShoutcastInfoTask unless the URL last failed,
            // assets use AssetInfoTask on an opened file descriptor, and anything else uses
            // RemoteInfoTask on the URL. Each path stores its task in metadataTask and returns.
            AudioItem tracksource = pendingTrackItem;

            if (tracksource != null) {
                if (tracksource.type.isLiveStream()) {
                    // isNewUrl is false for a null URL or the URL that last produced no info; such
                    // a stream skips the fetch and goes straight to showTrackInfo with empty info.
                    if (isNewUrl(tracksource.url)) {
                        pendingTrackItem = tracksource;
                        final AudioItem sourceTrack = tracksource;

                        MetadataTask.Listener cb = new MetadataTask.Listener() {
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                // Info is compared by identity with ShoutcastInfo.empty(), so only
                                // a real result clears the failure marker.
                                if (info != null && info != ShoutcastInfo.empty()) {
                                    lastBadUrl = null;
                                }
                                else {
                                    // The URL that produced no info is remembered, and isNewUrl
                                    // then stops the next request for the same stream from
                                    // fetching again.
                                    lastBadUrl = sourceTrack.url;
                                }

                                showTrackInfo(sourceTrack, info);
                            }
                        };

                        ShoutcastInfoTask mt = new ShoutcastInfoTask(cb);
                        metadataTask = mt;
                        // The task receives only the stream URL; the listener above carries the
                        // track through to showTrackInfo.
                        mt.execute(new String[]{tracksource.url});
                        return;
                    }

                    showTrackInfo(tracksource, ShoutcastInfo.empty());
                    return;
                }

                // The pending item stays set during the fetch so that a recreated activity can
                // start it again from the saved bundle.
                pendingTrackItem = tracksource;

                final AudioItem sourceTrack = tracksource;

                MetadataTask.Listener cb = new MetadataTask.Listener() {
                    /**
                     * As its twin Audio492668$17: the file's tags fill artist, album and year
                     * (showTrackInfo would blank them); a null result leaves them blank.
                     */
                    public void onTrackInfo(TrackInfo info) {
                        pendingTrackItem = null;
                        metadataTask = null;
                        // Removing dialog 3 discards it entirely, so the next showDialog(3) goes
                        // through onCreateDialog and onPrepareDialog again and starts a new fetch.
                        removeDialog(3);
                        trackInfoTitle = sourceTrack.title;
                        trackInfoArtist = (info != null) ? info.getArtist() : "";
                        trackInfoAlbum = (info != null) ? info.getAlbum() : "";
                        trackInfoYear = (info != null) ? info.getYear() : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = sourceTrack.description;
                        // Info for a different track starts at the top of the scroll view.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                if (tracksource.isAsset()) {
                    AssetInfoTask at = new AssetInfoTask(cb);
                    metadataTask = at;

                    try {
                        // The URL of an asset track is treated as a path inside the app's assets.
                        String path = tracksource.url;
                        // An asset path is relative to the playlist folder when one is set. For
                        // example, folder "music" and URL "a.mp3" open "music/a.mp3". A null
                        // playlist counts as no folder.
                        if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder)) {
                            path = playlist.folder + "/" + path;
                        }

                        // openFd throws IOException when the asset is missing or stored
                        // compressed; that falls into the catch below, which still shows title and
                        // description.
                        AssetFileDescriptor fd = getAssets().openFd(path);
                        at.execute(new AssetFileDescriptor[] { fd });
                        return;
                    }
                    catch (IOException ioe) {
                        // The pending state is cleared before the post, so an earlier cancel or
                        // save does not see a fetch that has already failed.
                        ioe.printStackTrace();
                        metadataTask = null;

                        pendingTrackItem = null;

                        if (handler != null) {
                            // showTrackInfo is posted, so the dialog swap happens after this
                            // onPrepareDialog call has returned.
                            handler.post(new Runnable() {
                                public void run() {
                                    // As its twin Audio492668$18: title and description only.
                                    showTrackInfo(sourceTrack, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Non-asset, non-stream tracks have their tags read from the remote URL.
                RemoteInfoTask rt = new RemoteInfoTask(cb);
                metadataTask = rt;
                rt.execute(new String[] { tracksource.url });
                return;
            }

            // With no pending item, for example a progress dialog restored without one, the
            // progress dialog is removed after this call returns unless the info dialog is meant
            // to be showing.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        if (! showingTrackInfo) {
                            removeDialog(3);
                        }
                    }
                });
            }
        }
    }// /on prepare dialog


    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates dialogs on first use; afterwards the activity reuses them until removeDialog,
        // and onPrepareDialog refreshes their content on each show.
        switch (id)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear the flag, so a later recreation does not
                            // reopen the dialog.
                            public void onClick(DialogInterface dialog, int which) {

                                showingTrackInfo = false;
                            }}
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }}
                        )
                        .create();

            case 3:
                // Indeterminate because none of the fetch tasks report progress here.
                ProgressDialog dlg = new ProgressDialog(this);

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg)
                    {
                        // Cancelling stops the fetch and clears pending state only while a task is
                        // running; otherwise the cancel simply dismisses the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return dlg;
        }

        return super.onCreateDialog(id);
    }// /on create dialog


    /**
     * Group id encodes the action and item id carries the track index. For example, a long press
     * on row 3 with ringtones allowed adds group 1, id 3, and selecting it makes
     * onContextItemSelected start the ringtone flow for track 3.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int idx)
    {
        // An invalid index or a missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(idx)) {
            AudioItem item = playlist.getItem(idx);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise the header falls back
                // to a generic title.
                menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, so tablets without a phone radio do not
            // offer it.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, idx, 0, R.string.audio_context_menu_share);
            }
        }
    }// /on create context menu


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index placed there by onCreateContextMenu; an id of -1 goes
        // straight to the superclass.
        int idx = item.getItemId();

        if (idx != -1) {
            AudioItem t = null;
            boolean logEvent = false;

            switch (item.getGroupId()) {
                // Groups 1 to 3 first need permission to write system settings. If it is missing,
                // the request is stored and the user is sent to the settings screen, and
                // onActivityResult resumes it; otherwise startSetAsSound continues with the
                // storage permission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startSetAsSound(1, idx);
                        }
                        else {
                            requestWriteSettingsPermission(1, idx);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            startSetAsSound(2, idx);
                        }
                        else {
                            requestWriteSettingsPermission(2, idx);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            startSetAsSound(3, idx);
                        }
                        else {
                            requestWriteSettingsPermission(3, idx);
                        }
                    }
                    break;

                // Shares the same now-playing text used for the toolbar share, falling back to the
                // listening_to string with the app name when that text is empty.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            t = playlist.getItem(idx);

                            if (t != null) {
                                String url = getNowPlayingText(t);
                                if (url.length() == 0) {
                                    url = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Both branches record the track and show the progress dialog; onPrepareDialog(3)
                // then picks the fetch from the item's type.
                case 6: // Track info
                    if (playlist != null) {
                        t = playlist.getItem(idx);

                        if (t != null) {
                            if (t.type.isLiveStream()) {
                                pendingTrackItem = t;
                                showDialog(3);
                            }
                            else {
                                pendingTrackItem = t;
                                showDialog(3);
                            }
                        }
                    }
                    break;

                // Builds a PLAY PendingIntent for the service carrying track index, playlist id,
                // manager prefix, title and a nested PendingIntent that loads the saved playlist.
                // It is passed to the cache service to fire for autoplay. Separate request codes
                // from IdGenerator keep each PendingIntent distinct, since with flags 0 a matching
                // existing PendingIntent would be returned with its old extras.
                case 11:    // Cache/Play
                    if (playlist != null) {
                        t = playlist.getItem(idx);

                        if (t != null && t.isCacheable() && !t.type.isLiveStream()) {
                            int requestId = IdGenerator.next();
                            Playlist pl = playlist;

                            String trackTitle = t.title;
                            Intent actionIntent = new Intent("com.mivorio.dev588280.app927269.audio.action.PLAY", null, this, AudioService.class);
                            actionIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", idx);
                            actionIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                actionIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID", pl.id);
                            }
                            actionIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX", Audio492668_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && ! trackTitle.isEmpty()) {
                                actionIntent.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", trackTitle);
                            }
                            Intent managerIntent = Audio492668_PlaylistManager.createLoadIntent(this, "Audio492668_playlist.json");
                            actionIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestId, actionIntent, 0);

                            if (pi != null) {
                                // When bound, the cache service is called directly; otherwise a
                                // DOWNLOAD intent carrying the same URL, autoplay flag and
                                // PendingIntent goes through startService.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(t.url, false, true, pi);
                                }
                                else {
                                    Intent cache_intent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cache_intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", t.url);
                                    cache_intent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true);
                                    cache_intent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT", pi);
                                    startService(cache_intent);
                                }
                                logEvent = true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same download as Cache/Play but with autoplay off and no PendingIntent.
                case 12:    // Cache
                    if (playlist != null) {
                        t = playlist.getItem(idx);

                        if (t != null && t.isCacheable() && ! t.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(t.url);
                            }
                            else {
                                Intent cache_intent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cache_intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", t.url);
                                cache_intent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                                startService(cache_intent);
                            }
                        }
                    }
                    break;

                case 13:    // Cancel Download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        t = playlist.getItem(idx);

                        if (t != null) {
                            audioCacheService.cancelDownload(t.url);
                        }
                    }
                    break;

                case 14:    // Play
                // Play and resume both go through playTrack, which starts the chosen index.
                case 15:    // Resume
                    playTrack(idx);
                    logEvent = true;
                    break;

                case 16:    // Pause
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen row is its current track; any other row is ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(idx)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:    // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(idx)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:    // Reset
                    if (audioService != null && playlist != null) {
                        boolean needTrackUi = false;

                        // For the current track, playback seeks to 0 and the cached progress
                        // resets; for any other track only the cached progress resets, and only
                        // when the cache service is bound. The list refreshes in either case so
                        // the row shows the reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(idx), 0);
                            }
                            needTrackUi = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(idx), 0);
                            needTrackUi = true;
                        }

                        if (needTrackUi) {
                            RecyclerView.Adapter ra = recyclerView.getAdapter();
                            if (ra != null)  {
                                ra.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:    // Delete
                    if (playlist != null) {
                        t = playlist.getItem(idx);

                        // Deletes the cached file directly when bound, or through a DELETE intent
                        // otherwise.
                        if (t != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(t.url);
                            }
                            else {
                                Intent delIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", t.url);
                                startService(delIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            if (logEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }

            // Handled groups return true even when a guard skipped the action, so the superclass
            // does not see them.
            return true;
        }

        return super.onContextItemSelected(item);
    }// /on context item selected


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // Decided by the shared helper using this activity and "material".
        return parentChecker.isParentReachable(this,  "material");
    }


    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected void setContentView() {
        // Layout for this screen, containing the recycler, music controls stub and content ad
        // area.
        setContentView(R.layout.audio_main);
    }


    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device without a
     * phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for ringtones (type 1). Each failure shows a toast; success starts
     * SetRingtoneService with the item, the playlist folder and the type (1, 2 or 4), and its
     * result arrives at SetRingtoneReceiver.
     */
    private void setItemAsSound(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    boolean err = false;
                    String message = null;

                    // can't set streamed ringtone
                    if (item.type.isLiveStream()) {
                        err = true;
                        message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    }
                    else if (! hasTelephony() && type == 1) {
                        err = true;
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    }

                    if (!err)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // SDCard not found
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }// /set item as sound


    /**
     * Maps the sound types used by setItemAsSound; every caller in this class passes 1, 2 or 4,
     * and any other value throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }


    /**
     * statusText is stored even when the view is missing, so it is still saved and restored for
     * the next layout.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    /**
     * Looks the view up on first use and writes only when it exists.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    /**
     * Same lazy lookup, for the total-time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    /**
     * A negative index, such as a row whose position is no longer known, is ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }// /on click listener


    /**
     * Sets the playlist's current index first, then reads the item through the adapter. Playback
     * starts only when both the item and the service exist: the playlist goes to the service with
     * auto-start off, and a PLAY intent carries the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem t = null;
        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();

        if (pa != null) {
            t = pa.getItem(index);
        }

        if (t != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);

            // Dropping the cached title view makes later title updates look it up again.
            trackTitleView = null;
            startService(intent);

            // If the service is not yet bound, the same PLAY intent is used to bind; the
            // connection callback refreshes the UI when it arrives.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }// /play track


    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();

        // Play hands this playlist to the service and starts at its current index, or 0 when there
        // is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }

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
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this playlist, previous goes to the service; otherwise
            // only the playlist's cursor moves and the list redraws, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Same split as previous: the service handles next while it plays this playlist,
            // otherwise the cursor advances with reason MANUAL.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode rm = getRepeatMode();

            switch (rm)
            {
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
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
            Playlist.ShuffleMode sm = getShuffleMode();

            if (sm == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
    }// /on click


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed when sharing from the
        // menu is disabled.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; a progress request made before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }// /on create options menu


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu items that match the persisted shuffle and repeat modes, so the menu
        // reflects changes made with the control buttons.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

        if (shuffle != null)
        {
            SubMenu sub = shuffle.getSubMenu();

            if (sub != null)
            {
                Playlist.ShuffleMode sm = getShuffleMode();
                MenuItem shuffleMode = sub.findItem(sm == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleMode != null)
                {
                    shuffleMode.setChecked(true);
                }
            }
        }

        // Turn on the correct repeat mode in the menu
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu sub = repeat.getSubMenu();

            if (sub != null)
            {
                Playlist.RepeatMode rm = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;

                switch (rm) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatMode = sub.findItem(repeatId);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }// /on prepare options menu


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // intercepted decides whether the superclass also handles the item; shuffle choices and
        // repeat choices without a playlist fall through to it.
        boolean intercepted = true;

        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                intercepted = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                intercepted = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    intercepted = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    intercepted = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    intercepted = false;
                }
                break;

            case R.id.refresh:
                // The list scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Builds share text from the service's now-playing text (the no_track placeholder is
            // left out) plus the URL for remote items. For example, "Song" with a remote URL U
            // gives the listening_to text for "Song", a space, then U. Without a service track the
            // playlist's current item is used, and with nothing at all the app name.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText +=  " ";
                        }
                        shareText += currentItem.url;
                    }
                }
                else if (playlist != null) {
                    int idx = playlist.getCurrentIndex();

                    if (idx != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = getNowPlayingText(currentItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);

                break;

            default:
                intercepted = false;
                break;
        }

        return intercepted ? true : super.onOptionsItemSelected(item);
    }// /on options item selecteds


    /**
     * The mode is applied to this playlist and to the service's. The service playlist is
     * reshuffled only when its order differs from this one, so when both fields hold the same
     * instance it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
    {
        // Set the current playlist to shuffle
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also set the mode on the service's playlist
        if (audioService != null)
        {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                pl.shuffleMode = newMode;

                if (
                        (newMode == Playlist.ShuffleMode.SHUFFLE)  &&  ((playlist != null) ? (! pl.hasSameOrder(playlist)) : true)   ) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new mode right after
                // this call.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }// /set shuffle mode


    /**
     * Repeat mode goes to the service through its own setter and to this playlist directly, then
     * is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }// /on set repeat mode


    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * colour, and ALL_TRACKS the repeat icon in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode rm) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            int color;

            switch (rm) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTint;
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }// /set repeat mode


    /**
     * SHUFFLE keeps whatever drawable is set and colours it active; SEQUENTIAL resets the shuffle
     * icon and colours it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode sm)
    {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (ib != null) {
            int color;

            switch (sm) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTint;
                    break;

                case SHUFFLE:
                    color = iconColor;
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }// /set shuffle


    /**
     * Null or empty messages are ignored; the single Toast is created once and its text replaced
     * on each call.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio492668.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }

        }
    }// /show toast


    @Override
    protected void onPause() {
        // Scroll position and playback state are saved on every pause.
        super.onPause();

        savePlaylistState();

        configChanging = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }// /on resume


    @Override
    protected void onRestart() {
        // For expandable playlists the manager's saved status decides the action: EXPANDED expands
        // again, SAVED loads with a maximum age of 86400000 ms (24 hours), and any other status
        // does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio492668_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }// /on restart


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change before the instance is torn down; the next onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Writes the keys that onCreate reads back. The scroll offset is captured only while the info
     * dialog is showing; otherwise it is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Service broadcasts are ignored unless the service's playlist is this screen's playlist, so
     * playback started from another screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action))
            {
                // Get the state info from the service
                String stateString = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE");
                intent.getIntExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for null or
                // unknown names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch(state)
                {
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        // Playing runs a full UI refresh, which also restarts the once-a-second
                        // progress updater.
                        updatePlaybackUi();

                        // Set the play/pause buttons
                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        break;

                    // Preparing shows the new title, the pause button and a position of zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Set the play/pause buttons
                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    // Stopped resets position and buttons, and blanks the title unless it already
                    // shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }

                // Rows redraw after every state change so their play indicators follow the
                // service.
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null)  {
                    ra.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while the seek bar reference is null, for example
                // between onStop and the next refresh.
                if (seekBar != null) {
                    int currentPos = intent.getIntExtra("com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
            }
            else if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows the no_track placeholder. Non-empty text is blanked when the
                // service is stopped and the title does not already show the placeholder, which
                // matches how the Stopped state clears the title.
                String  msg = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
                String  tempText = "";

                if (msg != null && msg.length() != 0) {
                    tempText = msg;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        tempText = "";
                    }
                }
                else {
                    tempText = getString(R.string.no_track);
                }

                setTrackTitle(tempText);
            }
            else if ("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String errMsg = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");

                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }// /audio service receiver


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }// /audio cache service receiver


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
    }// /set ringtone receiver


    private boolean isPlayingThisPlaylist() {
        // True only when a service is connected, a playlist exists and the two playlists are the
        // same by isSameAs; every control path uses it to decide whether the service acts on this
        // playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * From Android M (API 23) writing system settings needs a separate grant checked with
     * Settings.System.canWrite; earlier versions grant it with the manifest.
     */
    private boolean canWriteSettings() {
        boolean allowed = false;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        else {
            allowed = true;
        }

        return allowed;
    }


    /**
     * Stores the request, then checks the storage permission. The permission request code equals
     * the menu group (1, 2 or 3), so onRequestPermissionsResult can tell which sound was asked
     * for. When already granted it proceeds at once, mapping group 3 to type 4 (alarm), and clears
     * the pending request.
     */
    private void startSetAsSound(int ringtoneType, int trackIndex) {
        this.permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Explain why the permission is needed before asking again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // The rationale dialog requests the permission only on OK; cancel or dismissal
                // drops the pending request.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio492668.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio492668.this.permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        Audio492668.this.permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted

            switch (ringtoneType) {
                case 1:
                    setItemAsSound(trackIndex, 1);
                    break;

                case 2:
                    setItemAsSound(trackIndex, 2);
                    break;

                case 3:
                    setItemAsSound(trackIndex, 4);
                    break;
            }

            this.permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }

    }// /start set as sound


    /**
     * Maps the request code back to a sound type (1 to 1, 2 to 2, 3 to 4) and proceeds only when
     * the first result is granted. The pending request is cleared afterwards in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(permissionTrackIndex, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(permissionTrackIndex, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(permissionTrackIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }// /on request permission result


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the settings screen opened by requestWriteSettingsPermission. The
        // write permission is checked again on return, and the stored request resumes through
        // startSetAsSound or is dropped.
        switch(requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        startSetAsSound(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }// /on activity result


    /**
     * Stores the request before the dialog so that onActivityResult can resume it after the user
     * returns from the system settings screen for this package.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev588280.app927269"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio492668.this.permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {
                Audio492668.this.permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }// /request write settings permission


    /**
     * OK and cancel share one listener that tells them apart by the which argument; dismissing the
     * dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener responseListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);

        b.setMessage(message);
        b.setPositiveButton(android.R.string.ok, responseListener);
        b.setNegativeButton(android.R.string.cancel, responseListener);
        b.setOnCancelListener(cancelListener);

        b.create().show();
    }// /show confirm dialog


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }// /on delayed ad load


    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * so onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress() {
        boolean pendingTemp = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pendingTemp = false;
        }

        progressPending = pendingTemp;
    }// /show refresh progress


    /**
     * Collapses the action view if present and clears any pending request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }// /hide refresh progress


    /**
     * Reconciles cache records with files on disk and with the service's playback. The activity
     * field must be set before execute because doInBackground dereferences it. The result is a
     * Boolean that is true when a flag or status changed, and onPostExecute then redraws the list.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio492668 activity;


        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            Playlist taskPlaylist = activity.playlist;

            if (taskPlaylist != null && activity.audioCacheService != null) {
                // Storage availability and auto download are read once per run and applied to
                // every item.
                boolean haveDirectory = CacheSettings.isStorageAvailable();
                boolean autoRetry = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Playing status is applied only when the service's playlist is this one;
                    // otherwise AudioItem.empty() stands in for the current item.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem ai = activity.playlist.getItem(i);

                        if (ai != null) {
                            String url = ai.url;

                            boolean currentTrack = ai.matches(currentItem);

                            if (activity.audioCacheService.isLoaded(url)) {
                                CacheItem ci = activity.audioCacheService.getItem(url);

                                // A record marked cached whose file is missing, or whose storage
                                // or file name is unavailable, loses the flag.
                                if (ci.cached) {
                                    // Cache/play checked
                                    // Check download file exists
                                    boolean hasFile =
                                            haveDirectory && activity.audioCacheService != null &&
                                                    ci.fileName != null && ci.fileName.length() > 0 &&
                                                    (new File(activity.audioCacheService.getFilePath(ci.fileName))).exists();

                                    if (!hasFile) {
                                        // File is missing, uncheck checkbox
                                        activity.audioCacheService.setFlag(url, false);
                                        result = true;
                                    }
                                } else {
                                    // Cache/play not checked
                                    // Check download status
                                    if (ci.status == CacheItem.CacheState.DOWNLOADED) {
                                        // Check download file exists
                                        boolean hasFile =
                                                haveDirectory && activity.audioCacheService != null &&
                                                        ci.fileName != null && ci.fileName.length() > 0 &&
                                                        (new File(activity.audioCacheService.getFilePath(ci.fileName))).exists();

                                        if (hasFile) {
                                            // File exists, indicate cache/play checkbox
                                            activity.audioCacheService.setFlag(url, true);
                                        } else {
                                            // File is missing, set status back to NONE
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        result = true;
                                    }
                                }

                                CacheItem.CacheState cs = ci.status;

                                // Queued items restart their download when auto download is on,
                                // but only if cacheable and not a live stream.
                                if (autoRetry && cs == CacheItem.CacheState.QUEUED) {
                                    // Item is queued and auto retry queued is enabled, try to restart the download
                                    if (ai.isCacheable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.download(ai.url);
                                    }
                                } else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !currentTrack) {
                                        // Not the track being played, so it can no longer be playing
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; continue skips items that needed
                    // no change, so result becomes true only after a write.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem ai = activity.playlist.getItem(i);

                        if (ai != null) {
                            String url = ai.url;

                            if (activity.audioCacheService.isLoaded(url)) {
                                CacheItem ci = activity.audioCacheService.getItem(url);

                                if (ci.cached) {
                                    // Cache/play checked
                                    // Check download file exists
                                    boolean hasFile =
                                            haveDirectory && activity.audioCacheService != null &&
                                                    ci.fileName != null &&
                                                    ci.fileName.length() > 0 &&
                                                    (new File(activity.audioCacheService.getFilePath(ci.fileName))).exists();

                                    if (!hasFile) {
                                        // File is missing, uncheck checkbox
                                        activity.audioCacheService.setFlag(url, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    // Cache/play not checked

                                    // Check download status
                                    if (ci.status == CacheItem.CacheState.DOWNLOADED) {
                                        // Check download file exists
                                        boolean hasFile =
                                                haveDirectory && activity.audioCacheService != null &&
                                                        ci.fileName != null &&
                                                        ci.fileName.length() > 0 &&
                                                        (new File(activity.audioCacheService.getFilePath(ci.fileName))).exists();

                                        if (hasFile) {
                                            // File exists, indicate cache/play checkbox
                                            activity.audioCacheService.setFlag(url, true);
                                        } else {
                                            // File is missing, set status back to NONE
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }

                                result = true;
                            }// /cache item is loaded
                        }// /get ListItem
                    }// /for all items
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed because the raw AsyncTask passes its result as an Object.
            return new Boolean(result);
        }// /doInBackground


        @Override
        protected final void onCancelled() { }


        @Override
        protected final void onPostExecute(Object result) {
            // Only update the listview if doInBackground did not cancel the task
            if (! isCancelled()) {
                boolean needDataSetChange = (result != null) ? (Boolean)result : false;

                if (needDataSetChange && activity.recyclerView != null) {
                    RecyclerView.Adapter ra = activity.recyclerView.getAdapter();

                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                }
            }
        }// /on post execute
    }// /cache update task


    /**
     * With no service or a different playlist, the controls are disabled and reset; the no_track
     * title is shown only when a service exists or no status text is held, so restored text
     * survives until the service binds.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || ! isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                if (audioService != null || statusText == null) {
                    setTrackTitle(getString(R.string.no_track));
                }

                stopTimeBlink();

                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
            else {
                // There is an audio service and the playlist matches the service playlist
                seekBar.setEnabled(true);

                // With a track loaded, the seek bar range is the duration and the title is taken
                // from the service only when none is shown yet or it is the placeholder, so text
                // already set by a broadcast stays. Positions or durations of -1 show "0:00".
                if (audioService.hasTrack()) {
                    // Get max time for seekbar
                    seekBar.setMax(audioService.getDuration());

                    // Get song name, it may already be there from the broadcast
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set current time
                    String timeStr = "0:00";
                    int curPos = audioService.getPosition();
                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        timeStr = TimeFormatter.format(curPos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeStr);

                    int duration = audioService.getDuration();
                    timeStr = "0:00";
                    if (duration != -1)
                    {
                        timeStr = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(timeStr);

                    // Starts the once-a-second progress loop; it stops by itself once the service
                    // stops playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh. Only user drags seek, and only while
                // the service still plays this playlist; the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()){
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Set the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }// /refresh ui


    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while the service is playing this playlist; in every other
        // case the play button shows, so exactly one of the two is visible.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }// /update play pause buttons


    private void stopTimeBlink() {
        // Does nothing until the current-time view has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }// /stop time blink


    /**
     * Formats the title with album, artist and year in brackets, skipping empty parts. For
     * example, title "T", album "A", empty artist and year "2001" give "T (A, 2001)". Remote items
     * add a space and the URL, an item without a title uses its URL or "", and the result goes
     * into the listening_to string, a null item included.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String  nowPlayingText = "";
        if (item != null) {
            boolean showingAlbum, showingArtist, showingYear;

            String titl = item.title;

            if (titl != null && titl.length() > 0) {
                // Show title, then album, artist and year
                String album, artist, year;

                album = item.album;
                artist = item.artist;
                year = item.year;

                showingAlbum = (album != null && album.length() > 0);
                showingArtist = (artist != null && artist.length() > 0);
                showingYear = (year != null && year.length() > 0);

                if (showingAlbum || showingArtist || showingYear) {
                    titl += " (";
                    if (showingAlbum) {
                        titl += album;
                        if (showingArtist) {
                            titl += ", " + artist;
                        }
                        if (showingYear) {
                            titl += ", " + year;
                        }
                    }
                    else if (showingArtist) {
                        titl += artist;
                        if (showingYear) {
                            titl += ", " + year;
                        }
                    }
                    else if (showingYear) {
                        titl += year;
                    }
                    titl += ")";
                }

                if (item.isRemote()) {
                    if (titl.length() > 0) {
                        titl += " ";
                    }
                    titl += item.url;
                }
            }
            else {
                titl = item.url;
                if (titl != null && titl.length() > 0) {
                    titl = item.url;
                }
                else {
                    titl = "";
                }
            }

            nowPlayingText = titl;
        }

        return getString(R.string.listening_to, nowPlayingText);
    }// /get audio item text


    private boolean isNewUrl(String url) {
        // False for a null URL or the stream URL whose last Shoutcast lookup failed.
        return url != null && ! url.equals(lastBadUrl);
    }// /is new url


    /**
     * Clears the pending fetch at once, then posts the dialog swap. For stream info the text lists
     * status, current and unique listeners, peak, maximum and bitrate, one per line; the song
     * title follows the track title after a blank line. Artist, album and year are blanked.
     */
    private void showTrackInfo(final AudioItem infoItem, final ShoutcastInfo info) {
        pendingTrackItem = null;
        metadataTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String shoutcastText = "";
                    String trackTitle = "";
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String delimiter = System.getProperty("line.separator");
                        String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        String cListenersStr = getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        String pListenersStr = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        String mListenersStr = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        String bitrateStr = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

                        if (info.getSongTitle().length() > 0) {
                            trackTitle = infoItem.title + delimiter + delimiter + info.getSongTitle();
                        } else {
                            trackTitle = infoItem.title;
                        }

                        shoutcastText = status + delimiter +
                                cListenersStr + delimiter +
                                pListenersStr + delimiter +
                                mListenersStr + delimiter +
                                bitrateStr;
                    } else {
                        trackTitle = infoItem.title;
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = infoItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                    isNewUrl(infoItem.url);
                }
            });
        }
    }// /show track item


    /**
     * The stored name wins and OFF is the default; valueOf throws for an unknown stored name. The
     * playlist and service fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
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
    }// /get repeat mode


    /**
     * Same lookup for shuffle under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
    }// /get shuffle mode


    private SharedPreferences getPrefs() {
        // A named file used by the shuffle and repeat modes; the list scroll position goes instead
        // to getPreferences, the file named after this activity.
        return getSharedPreferences("com.mivorio.dev588280.app927269.AudioActivity", Context.MODE_PRIVATE);
    }// /get prefs


    /**
     * Play, pause, previous, next and the time and title texts take iconColor; shuffle and repeat
     * take iconTint, the inactive shade derived from iconColor. The indicator update methods later
     * recolour those two according to their mode.
     */
    private void applyToolbarColors(int accentColor) {
        // The parameter is a colour; this method does not change the appNameResId field. If the
        // toolbar theme cannot be resolved, iconColor keeps its earlier value.
        if (accentColor == -1) {
            // No accent color set, derive one from the toolbar theme
            int idleToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (idleToolbarTheme != 0) {
                Context idleBackground = ThemeUtils.getThemedContext(this, idleToolbarTheme);
                accentColor = ThemeUtils.getTextColor(idleBackground);
                iconColor = accentColor;
            }
        }
        else {
            iconColor = accentColor;
        }

        iconTint = iconColor;
        int idleToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (idleToolbarTheme != 0) {
            Context idleBackground = ThemeUtils.getThemedContext(this, idleToolbarTheme);
            iconTint = ThemeUtils.getInactiveColor(idleBackground, iconColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);

        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }// /set toolbar colors


    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        // A back colour of -1 leaves the controls background unchanged; the text colour goes to
        // applyToolbarColors, where -1 again means derive from the theme.
        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout detailPadding = (LinearLayout) findViewById(R.id.music_controls);

            if (detailPadding != null) {
                detailPadding.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }// /on toolbar swatch ready


    /**
     * Asks the manager to load the saved playlist file no older than the given age; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492668.PlaylistManager.action.LOAD", null, this, Audio492668_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492668_playlist.json");
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }// /load playlist


    /**
     * Builds a base playlist with path, expand mode, modes and id, and hands it to the manager
     * through its static current-playlist slot. The resource array ids travel as extras, and
     * SAVE_AFTER_EXPANDING asks the manager to store the result. PLAYLIST_EXPANDED then delivers
     * it and hides the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492668.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492668_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Audio492668/playlist_927269_588280_492668";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = getClass().getName();

        Playlist pl = playlistBuilder.build();

        Audio492668_PlaylistManager.setCurrentPlaylist(pl);

        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492668_track_files);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492668_track_titles);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492668_track_descriptions);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492668_track_types);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492668_playlist.json");
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }// /expand playlist


    /**
     * The playlist to save is handed over through the manager's static slot, so it must be set
     * before the intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492668.PlaylistManager.action.SAVE", null, this, Audio492668_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492668_playlist.json");
        Audio492668_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }// /save playlist


    /**
     * Creates the adapter once and later only swaps its playlist. It then restores the saved
     * scroll position and applies the same auto-play rule as the service connection: start only
     * when the service is stopped, or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492668));
        }
        else {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The index written by savePlaylistState, or 0 when none has been saved.
            int idx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && ! samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && ! samePlaylist)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }// /refresh playlist view


    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state and current index; readers of those keys are elsewhere.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                // no fully visible items, so set position to 0
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }// /save playlist state


    // Keeps the service's current track and state on a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is not equal to this screen's and is not the same list as
        // the new one, the method returns without handing it over. Otherwise the service's current
        // track is located in the new playlist, first by item and then by URL, and marked current
        // there.
        if (audioService != null && newPlaylist != null) {
            Playlist npl = audioService.getPlaylist();

            if (npl != null) {
                Playlist.prepare();
                if (!npl.isEqualTo(playlist)) {
                    if (!npl.isSameAs(newPlaylist)) {
                        return;
                    }

                    int idx = npl.getCurrentIndex();
                    // The service's index is kept only while it still points at the service's
                    // current item; otherwise the item is searched for, and a missing current item
                    // gives -1, which isValidIndex rejects.
                    if (idx == -1 || !(AudioItem.areSame(npl.getItem(idx), audioService.getCurrentItem()))) {
                        // The current track is not where it should be, find the correct one
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            idx = newPlaylist.indexOf(curItem);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUrl(curItem.url);
                            }
                        } else {
                            idx = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }

                // The new playlist also takes over the service's playback state before it is
                // handed to the service.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }// /sync service playlist


    /**
     * Applies playlist-manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with the persisted modes, NOT_LOADED falls back to expanding, and ERROR_EXPANDING ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev588280.app927269.Audio492668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because the check compares the service's
                // playlist with the old one. A service without a playlist counts as matching; no
                // service counts as not matching.
                boolean playlistMatchesAudioService = (audioService != null) && (
                        (audioService.getPlaylist() != null) ? audioService.getPlaylist().isSameAs(playlist) : true);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist plist = Audio492668_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The adopted playlist goes back to the manager through a SAVE request.
                    savePlaylist();

                    // Services that were following the old playlist receive the new one.
                    if (playlistMatchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        // Restores the paused-time blink when the service is paused on the new
                        // playlist.
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev588280.app927269.Audio492668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt by expansion, which shows refresh
                // progress.
                expandPlaylist();
            }
            else if ("com.mivorio.dev588280.app927269.Audio492668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistMatchesAudioService = (audioService != null) && (
                        (audioService.getPlaylist() != null) ? audioService.getPlaylist().isSameAs(playlist) : true);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist plist = Audio492668_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress ends even when the manager had no playlist to deliver.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev588280.app927269.Audio492668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev588280.app927269.Audio492668.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must hold a PlaylistStatus name; only an expand error
                    // changes the UI, by ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }// /expand receiver
}
