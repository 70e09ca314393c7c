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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import com.mivorio.dev588280.app927269.Playlist.AdvanceReason;
import com.mivorio.dev588280.app927269.Playlist.ExpandMode;
import com.mivorio.dev588280.app927269.Playlist.PlaylistExpander;
import com.mivorio.dev588280.app927269.Playlist.RepeatMode;
import com.mivorio.dev588280.app927269.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons, and refreshList passes it three times
 * to the PlaylistAdapter constructor, so row taps reach onItemClick and row long-presses reach
 * onCreateContextMenu(ContextMenu, int).
 */
public class Audio492670 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Shared by every instance; isParentReachable only delegates to it with the "material" key.
     */
    private static MivorioActivity.AnalyticsHelper parentChecker = new MivorioActivity.AnalyticsHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, where -1 means none.
     * Whichever of onServiceConnected and refreshList first sees both a playlist and a service
     * consumes it and resets it to -1, so the track starts at most once per launch.
     */
    private int autoPlayTrack = -1;

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Set true only in onServiceConnected and cleared in onServiceDisconnected and onStop.
     * playTrack checks it to decide between binding again and redrawing.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives. onStart therefore does
     * not bind twice while a connection is pending, and onStop still unbinds a request that never
     * connected.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;

    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private CacheLoader pendingBinding;

    /**
     * Background color of the music control strip, taken from the toolbar swatch when one is
     * supplied.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved in instance state and compared against
     * the no_track string to decide whether later updates may overwrite or blank the title.
     */
    private String statusText;

    /**
     * Set only when onCreateOptionsMenu keeps the refresh item (refreshNeeded true) and null
     * otherwise, so showRefreshAction and hideRefreshAction must null-check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was requested before the menu item existed.
     * onCreateOptionsMenu applies it later, and it survives recreation through
     * KEY_START_PROGRESS_WHEN_ACTION_READY.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh item stays in the options menu. It is true only for expandable
     * playlists, which are rebuilt through the playlist manager.
     */
    private boolean refreshNeeded;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of creating another toast.
     */
    private Toast toast = null;

    /**
     * Index from AppNames.getIndex, resolved once in onCreate and used to name the app in share
     * text when no track text is available.
     */
    int appNameResId = -1;

    /**
     * These flags decide which context-menu entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting on the matching category.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled on each blinker tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created during field initialisation on the thread that builds the activity, so every
     * Runnable posted to it runs on that thread. The metadata callbacks use it to touch dialogs
     * and views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Instance-state keys. KEY_GETTING_TRACK_INFO holds the AudioItem whose metadata is being
     * fetched as a Parcelable, and the others hold the track-info dialog fields and refresh flags
     * restored in onCreate.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_URL = "LastBad7Html";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Name of the private SharedPreferences file for repeat and shuffle modes. It is separate from
     * getPreferences(MODE_PRIVATE), which holds the list scroll position and playback state.
     */
    private static final String PREFS_CALLER = "com.mivorio.dev588280.app927269.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Request codes 1 to 3 do three jobs: they are the sound-type selector in
     * checkPermissionAndSetSound, the pending code remembered across the write-settings round
     * trip, and the runtime-permission request code that onRequestPermissionsResult switches on.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * resuming the pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_PERMISSION = 50;

    /**
     * Display rotation recorded in onCreate, left at -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Group ids for row context-menu entries. The item id of each entry carries the row position,
     * and onContextItemSelected decodes both.
     */
    private static final int CONTEXT_MENU_CATEGORY_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_CATEGORY_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_CATEGORY_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_CATEGORY_SHARE = 4;
    private static final int CONTEXT_MENU_CATEGORY_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_CATEGORY_CACHE_START = 11;
    private static final int CONTEXT_MENU_CATEGORY_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CATEGORY_CACHE_STOP = 13;
    private static final int CONTEXT_MENU_CATEGORY_PLAY = 14;
    private static final int CONTEXT_MENU_CATEGORY_PLAYBACK_START = 15;
    private static final int CONTEXT_MENU_CATEGORY_PAUSE = 16;
    private static final int CONTEXT_MENU_CATEGORY_STOP = 17;
    private static final int CONTEXT_MENU_CATEGORY_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_CATEGORY_DELETE = 19;

    /**
     * Ids for the managed dialogs shown with showDialog: a progress dialog while metadata is
     * fetched and the dialog that displays the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Vertical scroll offset of the track-info dialog. It is captured in onSaveInstanceState,
     * restored in onCreate and applied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    /**
     * URL of the last live stream whose lookup returned empty info. It is volatile, so a write
     * made on one thread is seen by reads on another.
     */
    volatile String lastBadUrl;
    /**
     * The background lookup now running, if any. The progress dialog's cancel listener and
     * onDestroy cancel it, and the metadata listeners clear it when a result arrives.
     */
    MetadataTask metadataTask;
    /**
     * True while the track-info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState saves it so the dialog flow resumes after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Track whose metadata is requested. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose and start
     * a lookup; when it is null, onPrepareDialog shows an error toast instead.
     */
    AudioItem pendingItem;
    /**
     * Values shown in the track-info dialog. showTrackInfo or the onTrackInfo callback fill them,
     * onSaveInstanceState saves them, and onPrepareDialog hides each optional section whose value
     * is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Despite its name, this holds the playlist position of the track to use as a sound, not a
     * sound type. Together with pendingRequestCode it records the request waiting on the
     * write-settings screen or the storage permission, and -1 in either field means nothing is
     * pending.
     */
    private int pendingSoundType = -1;
    private int pendingRequestCode = -1;

    /**
     * True when Playlist.isExpandable reports the track resources need the playlist manager. It
     * decides whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * When true, the next refreshList or onServiceConnected starts track 0. onCreate resets it to
     * false.
     */
    private boolean playlistNeedsRefresh;

    /**
     * Starting tint values, replaced by applyToolbarTheme from onCreate and from
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * A swatch color of -1 leaves the control strip's background unchanged; a text color of -1
     * makes applyToolbarTheme fall back to the toolbar theme's text color. The control strip is
     * found by the music_controls id, which the inflated layout keeps because onCreate inflates it
     * with no replacement id.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if(swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * primaryColor comes from textColor, or from the toolbar theme's text color when textColor is
     * -1; if the theme attribute then resolves to 0, primaryColor keeps its earlier value.
     * accentColor is the theme's inactive variant of primaryColor, or primaryColor itself when
     * there is no theme. Primary tints the play, pause, skip buttons and the title and time
     * labels; accent tints the shuffle and repeat indicators, which updateShuffleIndicator and
     * updateRepeatIndicator later retint for each mode.
     */
    private void applyToolbarTheme(int textColor) {
        if(textColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = textColor;
            }
        }
        else {
            primaryColor = textColor;
        }

        // Starts equal to primaryColor, so the indicators still get a usable tint when the toolbar
        // theme attribute does not resolve.
        accentColor = primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeRes != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if(playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if(pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if(prevImageView != null) {
            prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if(nextImageView != null) {
            nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleImageView != null) {
            // The shuffle and repeat indicators start at the accent color, which both indicator
            // updaters use for their off state.
            shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatImageView != null) {
            repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class's onCreate runs first, so its content view exists before any findViewById
        // below.
        super.onCreate(savedInstanceState);

        // The same LocalBroadcastManager instance registers and unregisters all receivers in
        // onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492670_activity_title);

        // The stub is inflated in place. An inflated id of -1 (View.NO_ID) lets the inflated root
        // keep the id from its own layout, which onToolbarSwatchReady then looks up as a
        // LinearLayout.
        ViewStub controlViewStub = (ViewStub) findViewById(R.id.music_controls);
        if(controlViewStub != null) {
            controlViewStub.setLayoutResource(R.layout.music_controls);
            controlViewStub.setInflatedId(-1);
            View inflated = controlViewStub.inflate();
            if(inflated == null) {
                controlViewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility on every state change and looks them up again only while the fields are
        // null.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; this and many later handlers use recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1) {
            appNameResId = AppNames.getIndex(this);
        }

        // Becomes true when a track-info dialog was showing or being fetched before recreation; it
        // then forces a fresh playlist load with a max age of 0.
        boolean gettingTrackInfo = false;

        // Restores the track-info dialog state, the last title text and the refresh flags, so the
        // dialog and spinner come back after a configuration change.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_URL);
            // A non-null pending item means the metadata fetch was interrupted. onPrepareDialog
            // starts the fetch again for it when the managed progress dialog is restored.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if(pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored title is shown at once, before the service connects and
            // refreshPlaybackUi may replace it.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent dataIntent = getIntent();

        if(dataIntent != null) {
            // Extras read from the launch intent; an AutoPlayTrack value of -1 means no automatic
            // start.
            autoPlayTrack = dataIntent.getIntExtra("AutoPlayTrack", -1);
            dataIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so an automatic start of track 0 happens only when a later step
        // sets it again.
        playlistNeedsRefresh = false;

        // While the manager is already expanding, no second load or expansion is started here; the
        // list arrives later through PlaylistManagerReceiver. Expandability is recomputed only on
        // a fresh start, because a recreated activity restored it from the bundle.
        if(Audio492670_PlaylistManager.isExpanding(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio492670_track_types, R.array.Audio492670_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Puts the refresh spinner up, or marks it pending when the menu does not exist yet,
            // while a load or expansion is still running.
            if(Audio492670_PlaylistManager.isLoadingOrExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // Expandable playlists are loaded through the manager, and the result comes back as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; other playlists are built inline from the
            // four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio492670_track_types, R.array.Audio492670_track_files);
            if(playlistExpandable) {
                refreshNeeded = true;
                // The max age passed as MAX_AGE_MILLISECS is 0 when a track-info dialog was
                // showing or being fetched, and 86400000 ms (24 hours) otherwise.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            }
            else {
                // Inline build: the expander takes files, titles, descriptions and types from
                // parallel resource arrays under the playlist path, with shuffle and repeat modes
                // read from preferences.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Audio492670/playlist_927269_588280_492670";
                expander = expander.fromResources(this, R.array.Audio492670_track_files, R.array.Audio492670_track_titles, R.array.Audio492670_track_descriptions, R.array.Audio492670_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                // expandPlaylist uses the same path, modes and class-name id. Keep the two
                // builders in step.
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                // Attaches the adapter, restores the saved scroll position and, when the service
                // is already known, handles automatic playback.
                refreshList();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Records the current display rotation in displayRotation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // This runs last because it tints views that exist only after the control stub above has
        // been inflated.
        applyToolbarTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows share as an action icon or removes it, and keeps the refresh item only for expandable
     * playlists. Keeping a reference to the refresh item lets showRefreshAction and
     * hideRefreshAction expand and collapse it later, and a spinner requested before the menu
     * existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuVisible) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // A refresh spinner may have been requested before the menu existed; refreshInProgress
        // carries that request and showRefreshAction applies it now.
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if(shuffleMode != null) {
            final SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if(shuffleSubMenu != null) {
                ShuffleMode mode = getShuffleMode();

                final MenuItem shuffleItem = shuffleSubMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if(repeatMode != null) {
            final SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if(repeatSubMenu != null) {
                RepeatMode mode = getRepeatMode();
                // OFF and any other unlisted repeat mode fall through to the default and check the
                // off entry.
                int resId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                final MenuItem repeatItem = repeatSubMenu.findItem(resId);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A selection counts as handled only when one of these cases sets handled; otherwise the base
     * class gets the item and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            // Share text comes from the service when it has a track, and from the playlist's
            // current item otherwise. For example, a now-playing text "Song" on a remote item with
            // URL U becomes listening_to("Song") followed by " " and U.
            case R.id.share: {

                String text = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no_track text is skipped so it never appears as the shared
                    // song name.
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    final AudioItem item2 = audioService.getCurrentItem();
                    if(item2 != null && item2.isRemote()) {
                        if(text.length() > 0) {
                            text += " ";
                        }
                        text += item2.url;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = getNowPlayingText(item2);
                }
                // When neither source gives any text, the share text names the app instead of a
                // track.
                if(text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Stop is sent as an intent to the bound service's class, and nothing is sent while no
            // service is bound.
            case R.id.stop: {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            // handled stays false for both shuffle entries, so after the mode is applied the item
            // still goes to the base class, whose result is returned.
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat changes from the menu apply only when a playlist exists, and pass no toast
            // text.
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Saves scroll position and playback state, then asks the manager to rebuild the
            // playlist; the spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
            // arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, title T, artist
     * A, no album and year Y give "T (A, Y)", and a remote item then gets " " and its URL
     * appended. With no title the URL alone is used, whether or not the item is remote. The result
     * is always wrapped in listening_to, even when the text is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if(item != null) {
            String title = item.title;

            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Only when at least one of artist, album and year is present are the parentheses
                // added; the nested branches place commas only between parts that exist.
                if(hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if(hasArtist) {
                        title += artist;
                        if(hasAlbum) {
                            title += ", " + album;
                        }

                        if(hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if(hasAlbum) {
                            title += album;
                            if(hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if(hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                // Remote items get their URL appended after the formatted title, separated by a
                // single space.
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                text = title;
            }
            else {
                String url = item.url;
                if(url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Binds to AudioService and registers three local receivers. Each step is guarded, so repeated
     * onStart calls without an onStop in between do not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bindService call while the first connection is still
        // pending.
        if(!serviceBound) {
            if(!bindRequested) {
                bindRequested = true;
                // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent intent = new Intent("com.mivorio.dev588280.app927269.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The receiver fields double as registration markers: non-null means registered, and
        // onStop unregisters and nulls them.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.Audio492670.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492670.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492670.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is not cleared in onStop, so on a restart this draws from the reference
        // kept from the last connection until onServiceConnected replaces it.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Expandable playlists are written back on every stop, except while the manager is already
        // saving or expanding.
        if(playlistExpandable && !Audio492670_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop syncing cache status with playlist...
        if(cacheSyncTask != null) {
            // Cancelling with true lets the running loop in doInBackground stop at its next
            // isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind...
        if(serviceBound || bindRequested) {
            // A request that never connected is released as well, and both flags are reset so the
            // next onStart binds again.
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister audio receiver...
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister ringtone receiver...
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager receiver...
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and refreshPlaybackUi look them up again
        // after the restart.
        titleView = null;
        seekBar = null;
        // Collapses the spinner and clears refreshInProgress, then stops the pause blink and shows
        // the time label again.
        hideRefreshAction();
        resetProgressBlink();
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the caller's max age in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxLoadAge) {
        // Kick off playlist load...
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492670.PlaylistManager.action.LOAD", null, this, Audio492670_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492670_playlist.json");
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, not through the
     * intent, which carries only the file name; so it is stored before the SAVE intent is sent.
     */
    private void savePlaylist() {
        // Kick off playlist save...
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492670.PlaylistManager.action.SAVE", null, this, Audio492670_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492670_playlist.json");
        Audio492670_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the list in the manager. The expander seeded here carries the path, modes and id
     * but no tracks; the track resources travel as extras.
     */
    private void expandPlaylist() {
        // Kick off playlist expansion...
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492670.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492670_PlaylistManager.class);
        // The seed expander has no tracks, and it is stored in the manager's static slot before
        // the intent starts. SAVE_AFTER_EXPANDING makes the manager also write the result to the
        // same JSON file that loadPlaylist reads.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio492670/playlist_927269_588280_492670";
        expander.expandMode = ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio492670_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492670_track_files);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492670_track_titles);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492670_track_descriptions);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492670_track_types);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492670_playlist.json");
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner right away, or marks it pending when the menu does not exist yet.
        showRefreshAction();
    }

    /**
     * For expandable playlists, an EXPANDED status from the manager leads to a new expansion and a
     * SAVED status to a load with a 24-hour max age; any other status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio492670_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves scroll position and playback state each time the activity leaves the foreground, so
     * refreshList can scroll back to the saved row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Sets retainingConfig when the framework asks for a non-configuration instance; onPause
     * clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only when non-null. The scroll offset is written only while the
     * info dialog is showing and its scroll view exists, and onCreate reads it back with a default
     * of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD_URL, lastBadUrl);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live view at save time, because trackInfoScrollY is
        // otherwise updated only when a dialog is filled.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492670_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns whatever the shared AnalyticsHelper reports for this activity with the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Every call opens the same named private file, so mode changes made in setRepeatMode and
     * setShuffleMode are seen by the getters and by every instance of this screen.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_CALLER, MODE_PRIVATE);
    }

    /**
     * Reads the name stored under REPEAT_MODE, with OFF when nothing is stored. The playlist and
     * then the service are consulted only if the preferences object is null. A stored string that
     * is not a RepeatMode constant name makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        final RepeatMode repeatMode = prefs != null ? RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name())) : null;
        if(repeatMode != null) {
            return repeatMode;
        }
        else {
            if(playlist != null) {
                return playlist.repeatMode;
            }
            else if(audioService != null) {
                return audioService.getRepeatMode();
            }
        }
        return RepeatMode.OFF;
    }

    /**
     * Works like getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default. A stored name
     * that is not a ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        final ShuffleMode shuffleMode = prefs != null ? ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name())) : null;
        if(shuffleMode != null) {
            return shuffleMode;
        }
        else {
            if(playlist != null) {
                return playlist.shuffleMode;
            }
            else if(audioService != null) {
                return audioService.getShuffleMode();
            }
        }
        return ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when no row is fully visible
     * (for example an empty list), plus the playlist's playback state and current index when a
     * playlist exists. commit writes synchronously, so the values are on disk before the activity
     * may be stopped.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == -1) {
                pos = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Play hands this playlist to the service and starts the current index. Prev and next go to
     * the service only when it is playing this playlist; otherwise they just move the playlist's
     * cursor and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent, so TRACK_INDEX
                    // refers to positions in this list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex can be -1 (other code compares it with -1), and that value
                    // is sent unchanged as TRACK_INDEX.
                    final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if(id == R.id.prev) {
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if(id == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if(id == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if(position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds entries only for a valid row. Each entry's group id is its action category and its
     * item id the row position, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row's item exists; a missing item falls back
                // to the generic menu title.
                menu.add(CONTEXT_MENU_CATEGORY_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices whose TelephonyManager reports a phone type,
            // besides the ringtoneAllowed flag.
            if(ringtoneAllowed && hasPhone()) {
                menu.add(CONTEXT_MENU_CATEGORY_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed) {
                menu.add(CONTEXT_MENU_CATEGORY_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed) {
                menu.add(CONTEXT_MENU_CATEGORY_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed) {
                menu.add(CONTEXT_MENU_CATEGORY_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes to the base class. Any category that reaches the break returns true at
     * the end, and unknown categories go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if(index != -1) {
            int category = item.getGroupId();
            switch(category) {
                // pendingItem must be set before showDialog, because onPrepareDialog for the
                // progress dialog reads it to start the right lookup.
                case CONTEXT_MENU_CATEGORY_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingItem = trackItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_CATEGORY_SET_RINGTONE: {

                    // Without permission to write system settings, the request detours through the
                    // system screen and resumes in onActivityResult; either way the selection is
                    // consumed.
                    if(ringtoneAllowed) {
                        final boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            checkPermissionAndSetSound(REQUEST_CODE_SET_RINGTONE, index);
                            return true;
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
                            return true;
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_CATEGORY_SET_NOTIFICATION_SOUND: {
                    if(notificationAllowed) {
                        final boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            checkPermissionAndSetSound(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                            return true;
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                            return true;
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_CATEGORY_SET_ALARM_SOUND: {
                    if(alarmAllowed) {
                        final boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            checkPermissionAndSetSound(REQUEST_CODE_SET_ALARM_SOUND, index);
                            return true;
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, index);
                            return true;
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_CATEGORY_SHARE: {
                    if(shareAllowed) {
                        if(playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if(trackItem != null) {
                                String title = getNowPlayingText(trackItem);
                                if(title.length() == 0) {
                                    title = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                                }

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                                startActivity(intent);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Both play categories start the chosen row through playTrack.
                case CONTEXT_MENU_CATEGORY_PLAY:
                case CONTEXT_MENU_CATEGORY_PLAYBACK_START: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause is sent only when the service holds this playlist and the chosen row is
                // its current track; otherwise nothing is sent.
                case CONTEXT_MENU_CATEGORY_PAUSE: {
                    if (audioService != null && playlist != null) {
                        final boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (sameAsCurrent && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_CATEGORY_STOP: {
                    if (audioService != null && playlist != null) {
                        final boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (sameAsCurrent && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }

                    break;
                }

                // For the row the service is playing now, the track is sought to 0 and its cached
                // progress reset. For any other row, only the cached progress is reset, and only
                // when the cache service is bound. Rows are redrawn only when a reset happened.
                case CONTEXT_MENU_CATEGORY_RESET_POSITION: {
                    boolean startOver = false;

                    if (audioService != null && playlist != null) {
                        final boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (sameAsCurrent && playlist.isCurrentIndex(index)) {

                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                            }
                            startOver = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                                startOver = true;
                            }
                        }

                        if(startOver) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;
                }

                // Deletes through the bound cache service when there is one; otherwise a DELETE
                // intent starts AudioCacheService with the item URL.
                case CONTEXT_MENU_CATEGORY_DELETE: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.url);
                            }
                            else {
                                final Intent intent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item2.url);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                }

                // Starts a download with autoplay for cacheable, non-live tracks. A PLAY intent
                // for this row, carrying the playlist id, manager prefix, optional title and a
                // PendingIntent for the manager's load intent, is wrapped in a PendingIntent and
                // passed to the cache service directly or as AUTOPLAY_INTENT.
                case CONTEXT_MENU_CATEGORY_CACHE_START: {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {

                            if (item2.isCacheable() && !item2.type.isLiveStream()) {

                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // so it is not matched with an earlier PendingIntent built from an
                                // equal intent.
                                final int requestId = IdGenerator.next();

                                final Playlist playlist1 = playlist;
                                final String title = item2.title;

                                final Intent playIntent = new Intent("com.mivorio.dev588280.app927269.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);

                                if (playlist1 != null) {
                                    playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID", playlist1.id);
                                }
                                playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX", Audio492670_PlaylistManager.getActionPrefix());

                                if(title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio492670_PlaylistManager.createLoadIntent(this, "Audio492670_playlist.json");
                                playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(item2.url, false, true, pendingIntent);
                                    }
                                    else {
                                        final Intent intent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item2.url);
                                        intent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    break;
                }

                // Queues a download without autoplay, through the bound cache service or through a
                // DOWNLOAD intent with AUTOPLAY false. Live streams and items that cannot be
                // cached are skipped.
                case CONTEXT_MENU_CATEGORY_QUEUE_DOWNLOAD: {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {

                            if (item2.isCacheable() && !item2.type.isLiveStream()) {
                                if(cacheService != null) {
                                    cacheService.download(item2.url);
                                    return true;
                                }
                                else {
                                    final Intent intent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item2.url);
                                    intent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                                    startService(intent);
                                    return true;
                                }
                            }
                        }
                    }

                    break;
                }

                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case CONTEXT_MENU_CATEGORY_CACHE_STOP: {

                    if (playlist != null && cacheService != null) {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.url);
                            return true;
                        }
                    }

                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * True when the service's playlist is this one according to Playlist.isSameAs. UI updates, the
     * seek listener and AudioServiceReceiver all check it before acting.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean handled = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return handled;
    }

    /**
     * Asks the cache service for the file path of a cached name and checks that the file exists on
     * disk; a null or empty name gives false.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The seek bar and time labels are live only when the service is playing this playlist. Max
     * comes from the duration, a position of -1 shows 0:00, and polling starts one second later
     * while playing. Otherwise the controls are disabled and reset, the play button shows, the
     * blink stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text was set, or the text is the no_track placeholder. So an
                    // error message set by the ERROR broadcast stays visible.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();
                    if (position != -1) {

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {

                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself every second for as long as the service
                        // reports it is playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh. Drags seek the service only while
                // it plays this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            final boolean sameAsCurrent = isPlayingCurrentPlaylist();
                            if (sameAsCurrent) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // The no_track placeholder is shown when a service is bound, or when no title text
                // has been set yet.
                if (audioService != null || statusText == null) {
                    setTrackTitle(getString(R.string.no_track));
                }
                resetProgressBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for a null URL and for the URL last recorded in lastBadUrl, so those lookups skip
     * straight to empty info.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Stops the blink and leaves the time label visible, so the label is never stuck in its hidden
     * phase.
     */
    private void resetProgressBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the current-time label and flips titleBlinkOn, making the label
     * blink while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });


    /**
     * Polls the service once a second for the position. The chain stops itself when the service
     * stops playing or the seek bar has been released in onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On connect, the UI is drawn from the service, a paused playback of this list starts the
     * blink, and the playlists are reconciled. An empty service list receives this one. A service
     * list that isSameAs this one replaces this activity's instance, so its current index and
     * state carry over. A different non-empty list is left alone. Automatic playback then runs,
     * and the indicators are redrawn.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder exposes the service through serviceRef; the result of get() is
            // null-checked before use below.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;


            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if(playlist != null && audioService != null) {

                final Playlist playlist1 = audioService.getPlaylist();

                if(playlist1 == null || playlist1.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {

                    // Adopting the service's instance makes the adapter and the service share one
                    // Playlist object, so cursor moves made by either show in the other.
                    if (playlist.isSameAs(playlist1)) {
                        playlist = playlist1;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playlist1);
                        }
                    }
                }

                if(autoPlayTrack >= 0) {

                    // Auto-play starts when the service is stopped, or when it is paused on a
                    // different playlist; it never interrupts a track that is playing.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playlistNeedsRefresh = false;
                }
                else {

                    // Without a requested track, track 0 starts only when playlistNeedsRefresh was
                    // set; the flag is then cleared.
                    if (playlistNeedsRefresh) {

                        playTrack(0);
                        playlistNeedsRefresh = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());


            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is given audio_cache.dat as its current file and a merge of
     * this screen's cache file is requested.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMerge("Audio492670_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            cacheBound = false;
            pendingBinding = null;
        }
    };

    /**
     * Every broadcast is ignored while the service is on another playlist. STATE_CHANGED requires
     * a STATE extra holding a PlaybackState constant name, since valueOf fails on null or on an
     * unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final boolean sameAsCurrent = isPlayingCurrentPlaylist();
            if (!sameAsCurrent) return;

            if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action)) {

                final String playbackState = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE");
                intent.getIntExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(playbackState)) {

                    // Preparing shows the pause button, stops the blink and resets the seek bar
                    // and current time to the start.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // Playing goes through refreshPlaybackUi, which sets the duration and restarts
                    // the one-second progress polling.
                    case Playing:

                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        resetProgressBlink();

                        break;

                    // Paused swaps the buttons back and starts the blink that resetProgressBlink
                    // stops again.
                    case Paused:

                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    // The seek bar is looked up again here because onStop may have dropped the
                    // cached reference.
                    case Stopped:

                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetProgressBlink();

                        // A real track title is blanked on stop, while the no_track placeholder is
                        // left in place.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so they show the current track's status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    final int progress = intent.getIntExtra("com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            else if("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if("com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Playlist manager results. Both the LOADED and EXPANDED branches work out whether the service
     * was on the old playlist before the playlist field is replaced, because afterwards the
     * comparison would be made against the new list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev588280.app927269.Audio492670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service counts as on this list when its playlist is null or isSameAs the
                // current field, which is checked before the field is reassigned.
                boolean sameAsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio492670_PlaylistManager.getCurrentPlaylist();

                if(loadedList != null) {

                    playlist = loadedList;

                    // Modes stored in preferences override the ones in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list, with the preference modes applied, back through the
                    // manager.
                    savePlaylist();

                    // A service that was on the old list, or had none, gets the new list. This
                    // repeats the hand-off setPlaylistFromService makes whenever a service is
                    // bound.
                    if (sameAsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if("com.mivorio.dev588280.app927269.Audio492670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved playlist leads to a full expansion, whose result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if("com.mivorio.dev588280.app927269.Audio492670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like the LOADED branch, but without a save (the manager was asked to save
                // after expanding) and without a playback UI refresh. The spinner is hidden even
                // when no list arrived.
                final boolean sameAsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedList = Audio492670_PlaylistManager.getCurrentPlaylist();

                if(loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());

                    updateRepeatIndicator(getRepeatMode());

                    if (sameAsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }

            else if("com.mivorio.dev588280.app927269.Audio492670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if("com.mivorio.dev588280.app927269.Audio492670.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner. A status that is not a PlaylistStatus
                // constant name makes valueOf throw.
                final String status = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");
                if(status != null) {
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view. When the menu item does not exist yet,
     * refreshInProgress is set so onCreateOptionsMenu expands it later. For example, an onCreate
     * during a running expansion sets the flag, and the menu built afterwards shows the spinner.
     */
    private void showRefreshAction() {
        boolean haveRefreshItem = refreshMenuItem != null;
        if(haveRefreshItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshInProgress = !haveRefreshItem;
    }

    /**
     * Collapses the action view when it exists and always clears the pending flag, so a later menu
     * rebuild does not show the spinner again.
     */
    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case the play button shows. Exactly one of the two is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean show = playing && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SEQUENTIAL restores the plain icon with the accent tint, and SHUFFLE keeps the current icon
     * with the primary tint. Any other value gets the plain icon with the accent tint and returns
     * early.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            int color = accentColor;
            Drawable drawable;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    Resources res = getResources();
                    drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleView.setImageDrawable(drawable);
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon with the accent tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon. The final tint for both active modes is primaryColor, applied
     * after the switch.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            int color = primaryColor;
            switch(repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, redraws the indicator and stores the mode
     * name in preferences. The toast shows only for non-empty text, so menu callers pass null to
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE reorders this playlist at once. Switching to SEQUENTIAL only records the mode; the
     * current order is not restored here. The mode is then copied to the service's playlist,
     * redrawn and stored in preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {

        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServiceList = audioService != null ? audioService.getPlaylist() : null;
        if(audioServiceList != null) {
            audioServiceList.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE) {
                // Only shuffle the service's playlist when it differs from ours,
                // since ours has just been shuffled...
                final boolean shufflePlaylist = playlist != null ? !audioServiceList.hasSameOrder(playlist) : true;
                if(shufflePlaylist) {
                    audioServiceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * releases are asked through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if(android.os.Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * One listener handles both buttons and tells them apart by the button constant it receives; a
     * back-press cancel goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the request code and row so onActivityResult can resume them. OK opens the system
     * write-settings screen for this package; Cancel or back clears both fields so a stale request
     * cannot resume later.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingSoundType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev588280.app927269"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * After the settings screen returns, canWrite is checked again. When it is granted, the stored
     * request resumes, but only if both pending fields still hold values other than -1; otherwise
     * both are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_WRITE_PERMISSION) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    checkPermissionAndSetSound(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        // The base class still receives every result, including the write-settings one handled
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the pending request first, because the rationale dialog and the permission callback
     * read it back. With storage permission already granted, the sound is set at once and the
     * pending fields are cleared. Otherwise a rationale dialog or a direct request follows, and
     * its request code matches the sound type.
     */
    private void checkPermissionAndSetSound(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingSoundType = index;

        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            final boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The permission request reuses pendingRequestCode as its code, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio492670.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_SET_ALARM_SOUND: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Sets the sound for the row stored in pendingSoundType when the first grant result is
     * PERMISSION_GRANTED. The pending fields are cleared after every result, including codes
     * passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case REQUEST_CODE_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_CODE_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone when the type is a ringtone. Each failure shows its own toast. On
     * success the item, the playlist folder and the type go to SetRingtoneService, whose result
     * broadcasts reach SetRingtoneReceiver.
     */
    private void setAsSound(final int index, final int type) {
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            if (playlist != null) {

                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value; the callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Lower-cases the fixed prefix, giving "audio_event".
     */
    private static String getEventName() {
        final String classNameLc = "Audio".toLowerCase();
        return classNameLc + "_event";
    }

    /**
     * Moves the playlist cursor first, so the service receives the list with the index already
     * set. The row's item comes from the adapter; nothing is sent when the adapter has no item at
     * that index or no service is known.
     */
    private void playTrack(final int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if(audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // TRACK_INDEX tells the service which row of the playlist just handed to it should
            // play.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);

            startService(intent);

            // Forget the cached title view so it gets looked up again...
            titleView = null;

            // When not bound, the same PLAY intent is reused as the bind intent, and the
            // connection callback redraws the UI later; when bound, the UI is redrawn now.
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. Cancelling the
     * progress dialog cancels and forgets the running lookup, but only when a task is recorded.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before every showDialog. For the info dialog, it fills the title (with a fallback text)
     * and shows each optional section only when its value is non-empty. For the progress dialog,
     * it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows track_has_no_title instead of a blank
                        // line.
                        titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted Runnable so it runs
                            // after the text has been laid out and the scroll range is known.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Live streams get listener info through ShoutcastInfoTask, assets get tag data read
            // from an asset file descriptor, and other items get RemoteInfoTask on their URL. With
            // no pending item, the dialog is removed and a toast explains that no info is
            // available.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {

                    if (trackItem.type.isLiveStream()) {
                        // lastBadUrl holds the URL of the last stream whose lookup came back empty.
                        // A repeat request for that URL skips the fetch and shows empty info at
                        // once. lastBadUrl survives rotation through the saved state.
                        if (isNewUrl(trackItem.url)) {
                            pendingItem = trackItem;

                            final MetadataTask.Listener listener = new MetadataTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo result) {
                                    final ShoutcastInfo info = result instanceof ShoutcastInfo ? (ShoutcastInfo) result : ShoutcastInfo.empty();
                                    // Only a result that is the ShoutcastInfo.empty() reference
                                    // records the URL in lastBadUrl.
                                    if (info == ShoutcastInfo.empty()) {
                                        lastBadUrl = trackItem.url;
                                    }
                                    showTrackInfo(trackItem, info);
                                }
                            };

                            // The task is recorded before it starts, so the progress dialog's
                            // cancel listener and onDestroy can cancel it.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{trackItem.url});
                            return;
                        }
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = trackItem;

                    final MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            metadataTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // The metadata title is used only when it is non-empty,
                                        // otherwise the item title. A null result leaves artist,
                                        // album and year empty, and values that are null are
                                        // hidden by onPrepareDialog the same way as empty ones.
                                        trackTitle = metadata != null && metadata.getTitle() != null && metadata.getTitle().length() > 0 ? metadata.getTitle() : trackItem.title;
                                        trackArtist = metadata != null ? metadata.getArtist() : "";
                                        trackAlbum = metadata != null ? metadata.getAlbum() : "";
                                        trackYear = metadata != null ? metadata.getYear() : "";
                                        trackShoutcast = "";
                                        trackDescription = trackItem.description;
                                        // Each new result starts the dialog scrolled to the top.
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are resolved relative to the playlist folder when one is set;
                    // for example, folder f and URL a.mp3 open f/a.mp3.
                    if(trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String path = trackItem.url;
                            String filePath = playlist != null ? playlist.folder : null;
                            if(filePath != null && !"".equals(filePath)) {
                                path = filePath + "/" + path;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor; the handler below then shows empty info
                            // instead of leaving the progress dialog up.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }

                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    metadataTask = task;
                    task.execute(new String[]{trackItem.url});
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // As its twin Audio492670$19, the toast tells why no info shows.
                                Toast.makeText(Audio492670.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }

    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference before the
     * base class tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Clears the lookup state, then fills the info fields on the UI thread and shows the dialog.
     * Real stream info puts the song title under the item title, separated by two line breaks (for
     * example "Radio", a blank line, then "S"), and builds a five-line description: online status,
     * current and unique listeners, peak, max and bitrate. Empty info shows only the item title
     * and description.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingItem = null;

        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String crLf = System.getProperty("line.separator");
                    final String title;
                    final String description;

                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as no info.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        title = item.title;

                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackTitle = title + crLf + crLf + shoutcastInfo.getSongTitle();
                        } else {
                            trackTitle = title;
                        }

                        // An online value of 0 selects the offline text; any other value selects
                        // online.
                        description = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crLf
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + crLf
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + crLf
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + crLf
                                + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
                    } else {
                        title = item.title;
                        description = "";

                        trackTitle = title;
                    }

                    trackShoutcast = description;
                    // Artist, album and year do not apply to stream info and are cleared so
                    // onPrepareDialog hides their sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Loads the content ad again into the same layout once the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Null or empty messages are ignored. The reused toast gets the new text and is shown again.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * listIndex. With a known service, a pending AutoPlayTrack or playlistNeedsRefresh starts
     * playback under the same rule as onServiceConnected.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492670));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                final boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Returns without touching playlistNeedsRefresh, so the flag stays set for
                // onServiceConnected.
                if(!playlistNeedsRefresh) {
                    return;
                }
                final boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsPlaying) {
                    playTrack(0);
                }
            }

            playlistNeedsRefresh = false;
        }
    }

    /**
     * Lines the loaded list's current index up with what the service is playing, copies the
     * service's playback state onto it and hands it to the service. Both callers set the playlist
     * field to loadedList first, so playlist and loadedList are the same object here. When the
     * service's list is neither equal to it nor the same playlist, nothing is handed over.
     */
    private void setPlaylistFromService(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(loadedList)) {
                        return;
                    }
                    // The service's own current index is trusted only when its item matches the
                    // service's current item. Otherwise the current item is searched in the loaded
                    // list, first as an item and then by URL, and -1 means not found.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedList.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedList.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded list's cursor
                    // unchanged.
                    if (loadedList.isValidIndex(index)) {
                        loadedList.setCurrentIndex(index);
                    }
                }
                loadedList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles the cache service's records for every playlist row with the files on disk and
     * with live playback, stopping early when cancelled. onPostExecute redraws the rows only when
     * something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio492670 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current item, and the later checks also test samePlaylist, so no row is
                    // marked playing or paused.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.isLoaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A row flagged as cached loses the flag when storage is
                                // unavailable or its file is gone. A DOWNLOADED row gains the flag
                                // when the file exists, and otherwise drops back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // Queued rows start downloading only when automatic download is
                                // enabled and the item can be cached and is not a live stream.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-flag and file checks run; playback
                    // statuses are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isLoaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed because AsyncTask passes the result to onPostExecute as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
