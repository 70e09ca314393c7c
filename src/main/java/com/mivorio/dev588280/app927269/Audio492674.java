/*
 * Shows one playlist of audio tracks, keeps it in step with a bound playback service, and mirrors
 * that service's state in the seek bar, time labels, title and play/pause buttons. When the
 * playlist is expandable it is built by a separate playlist manager service: load, expand and save
 * requests go out as intents, and results come back as local broadcasts that
 * PlaylistManagerReceiver uses to replace the playlist field. onStart binds the playback service
 * and registers the receivers, and onStop undoes both. onServiceConnected decides whether the
 * activity adopts the service's list or hands its own list to the service. Context menu actions
 * send intents to the playback, cache and ringtone services, or start a track-info fetch whose
 * result is shown through two dialogs.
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
 * Acts as click listener for the transport buttons and as item-click and context-menu listener for
 * the PlaylistAdapter. The playlist, audioService and cacheService fields are shared by the UI
 * callbacks, the two ServiceConnections, the broadcast receivers and the background CacheSyncTask.
 */
public class Audio492674 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog id passed to showDialog, onCreateDialog and onPrepareDialog for the finished
     * track-info dialog. Its view is kept in trackInfoView so its scroll position can be saved.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog. Preparing it starts the metadata fetch, and
     * cancelling it cancels pendingTask.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean initialized = true;
    /**
     * Shared static helper, used only by isParentReachable with the "material" key.
     */
    private static MivorioActivity.AnalyticsHelper parentChecker = new MivorioActivity.AnalyticsHelper();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", and its equality with the no_track string decides whether the title may
     * be overwritten or cleared.
     */
    private String statusText;
    /**
     * The list shown in the RecyclerView. It can be replaced by the service's own list in
     * onServiceConnected, or by the manager's loaded list in PlaylistManagerReceiver, so code
     * should not hold an old reference to it.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Background colour of the music controls, set only when onToolbarSwatchReady gets a swatch
     * other than -1.
     */
    private int toolbarColor;

    /**
     * -1 means the app-name index has not been looked up yet. onCreate fills it once, and the
     * share paths use it for the fallback "listening to <app name>" text.
     */
    int appNameResId = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) kept while a permission prompt is
     * open; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist index of the chosen track, paired with
     * pendingRequestCode; -1 means nothing is pending. Both are cleared together on every decline,
     * cancel or completion path.
     */
    private int pendingRingtoneType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * last one instead of stacking new toasts.
     */
    private Toast toast = null;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader statusUpdater;
    /**
     * Background cache reconciliation task. onStop cancels it so it does not go on reading
     * activity fields after the activity stops.
     */
    private CacheSyncTask cacheTask;
    private TextView trackTitleView;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Vertical scroll of the track-info text. onSaveInstanceState reads it from the live dialog,
     * and onPrepareDialog posts a scroll back to it.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by showTrackInfo, read by onPrepareDialog, and carried
     * across recreation through the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onCreate treats a restored non-null value as a visible
     * track-info flow, and onPrepareDialog reads it to start the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task (Shoutcast, asset or remote). It is cancelled in onDestroy or when the
     * progress dialog is cancelled, and set to null by showTrackInfo once a result arrives.
     */
    MetadataTask pendingTask;
    /**
     * Compared with a track URL in isNewUrl: a live item whose URL equals it gets empty track
     * info without a fetch. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * True when the track list comes through the playlist manager instead of being built directly
     * from resource arrays. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Both colours start at the same placeholder value and are replaced by applyToolbarTheme. The
     * active colour tints enabled controls, and the inactive colour tints the shuffle and repeat
     * indicators when their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound means connected; serviceBinding means bindService was called but no connection
     * has arrived yet. onStart binds only when both are false, which avoids a second bind, and
     * onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Reference obtained in onServiceConnected. It is not cleared on unbind, only in onDestroy, so
     * most callers still check it for null.
     */
    private AudioService audioService;
    /**
     * When true and no specific autoPlayTrack is set, track 0 is played once both the service and
     * the playlist exist. It is cleared after one use.
     */
    private boolean autoPlayPending;
    /**
     * Together with the next three flags, this decides which context-menu entries are added and
     * whether the matching handler acts.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the options menu exists or when refresh is not
     * offered. showRefreshItem falls back to progressRequested while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu existed. onCreateOptionsMenu
     * then shows it, and the value is saved across recreation.
     */
    private boolean progressRequested;
    /**
     * Whether the refresh item stays in the options menu. It is set in onCreate for expandable
     * playlists and saved under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be visible. It is saved so a recreated activity
     * shows the same content, and it forces a zero max age on the first load.
     */
    boolean showingTrackInfo;

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper.
     * showTrackInfo and the fetch callbacks use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It is consumed, then reset to -1,
     * by whichever of onServiceConnected or refreshList first has both a service and a playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs on connection to AudioService. It takes the service object from the binder, reconciles
     * playlists, handles any pending auto-play, and refreshes the controls and indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() can yield null, which is why the following steps check audioService
            // again before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            bindPlaybackUi();

            // If the service is paused on this activity's list, the time label starts blinking at
            // once so a reconnect shows the paused state.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciliation. If the service already has a non-empty list that isSameAs ours, the
            // activity adopts the service's copy, keeping its current index and state, and points
            // the adapter at it. If the service's list is null or empty, the service gets ours. In
            // both cases autostart is turned off so the handover does not start playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // take over the service's copy of the list
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // the service has no list yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Auto-play plays only when the service is stopped, or paused on a different list.
                // For example, autoPlayTrack 2 with the service paused on this same list does not
                // restart anything, but the request is still consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are drawn from the stored preferences, since the service's list may now
            // carry different modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService stays set, so later calls still reach the old
            // object until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service is told which file is current before this activity's own
     * cache file is queued for merging into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // request a merge of our cache data into the accumulated, common cache data
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMerge("Audio492674_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The status updater belongs to the lost connection, so it is dropped.
            statusUpdater = null;
        }
    };

    private boolean blinkVisible = false;

    // toggles the current time display while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. It is posted through the seek bar,
     * so it runs on the UI thread, and it stops rescheduling as soon as isPlaying is false.
     */
    private Runnable progressUpdater = new Runnable () {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means none is known. The bar gets -1 as its progress and the
                // label shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setTimeCurrent("0:00");
                }

                // if still playing, call again one second later
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Background pass that makes the cache service's keep flags and play states match current
     * settings and playback. Its activity field must be set before execute, because doInBackground
     * reads activity fields from a worker thread. The Boolean result says whether any cache entry
     * changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio492674 activity;

        /**
         * Cancellation needs no UI work, since onPostExecute checks isCancelled.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // need to check against the keep in cache setting
                boolean keepInCache = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a playback service, each item is reconciled for both keep flags and play
                // state. Without one, only keep flags are reconciled.
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, a placeholder item stands in for
                    // "current", and the playingCurrentPlaylist guard below keeps it from marking
                    // anything as current.
                    AudioItem current = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        // Cancellation is checked per item, so onStop's cancel ends the loop after
                        // at most one more item.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean check = item.matches(current);
                            if (activity.cacheService.isLoaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An entry already marked as kept loses the flag unless
                                // keep-in-cache is on and its file still exists on disk.
                                if (cacheItem.cached) {
                                    // check whether settings have changed
                                    if (!(keepInCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // remove keep flag
                                        activity.cacheService.setFlag(url, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepInCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // add keep flag
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.status;
                                // With auto-download on, queued entries start downloading, except
                                // items that are not cacheable and live streams.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                }
                                else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                    // An entry shown as playing or streaming that is not the
                                    // service's current item of this list is set to STOPPED.
                                    if (!playingCurrentPlaylist || !check) {
                                        // this item is not the one currently playing
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // check whether a track has become current
                            if (playingCurrentPlaylist && check) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // just go through the playlist, adding and removing the keep flag as needed
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isLoaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (keepInCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // remove keep flag
                                    activity.cacheService.setFlag(url, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepInCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }
            // The return type is Object, so the flag is boxed as a Boolean for onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it tests
     * for the file at the path the cache service resolves for that name.
     */
    private boolean isCachedFilePresent(String filename) {
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Inflates the controls, wires listeners, restores saved state, then gets a playlist in one of
     * three ways: asks the manager to load an expandable list, builds a fixed list from resource
     * arrays, or, if the manager is already busy, waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio492674_activity_title);

        // The control bar is inflated from a stub. Passing NO_ID keeps the inflated root's own id,
        // and the bar is hidden if inflation returns nothing.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            int layoutId = R.layout.music_controls;
            controlStub.setLayoutResource(layoutId);
            controlStub.setInflatedId(View.NO_ID);
            View treeView = controlStub.inflate();

            if (treeView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // need to bind buttons to handler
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView must exist in audio_main, since it is used without a null check here and in
        // many handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);   // optimization
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNames.getIndex(this);
        }

        // The local flag also becomes true when a fetch was pending. The field keeps only the
        // saved flag, and both feed the load age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // check for a task in progress
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means onPrepareDialog will start the fetch again when the
            // progress dialog is restored.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }

            // restore track info data
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle also stores it in statusText and pushes it
            // into the view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // if not present, it will be -1
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Only when the manager is neither loading nor expanding does a new request start here.
        // Otherwise a broadcast already on its way will deliver the list.
        if (!Audio492674_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio492674_track_types, R.array.Audio492674_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is 24*60*60*1000 = 86,400,000 ms on a plain start, so a saved list
                // up to one day old is reused. It is 0 when track info is showing, so any saved
                // list qualifies for the load.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // For a non-expandable list the playlist is built synchronously from the four
                // resource arrays with the stored shuffle and repeat modes. The class name serves
                // as its id, and refreshList shows it right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio492674/playlist_927269_588280_492674";
                expander = expander.fromResources(this, R.array.Audio492674_track_files, R.array.Audio492674_track_titles, R.array.Audio492674_track_descriptions, R.array.Audio492674_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // The expandable flags are worked out only on a fresh start, because a recreated
            // activity has already restored them from the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio492674_track_types, R.array.Audio492674_track_files);
            }
            if (Audio492674_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // track display rotation state
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means there is no palette swatch yet, so the theme's toolbar text colour is used.
        applyToolbarTheme(-1);
    }

    /**
     * Share is pinned to the toolbar with its icon when enabled and removed otherwise. The refresh
     * item is kept only when refreshNeeded is true, and a spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // remove share item
            menu.removeItem(R.id.share);
        }

        // Keeping refreshMenuItem only in this branch lets showRefreshItem and hideRefreshItem act
        // on a real item or fall back to the flag.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into the same layout after a delayed-ad callback.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns true for handled items. The shuffle cases leave handled false, so the item is also
     * passed to the superclass after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through an intent to the service's own class with its stop
                    // action instead of a direct call.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text is chosen in order: the service's now-playing text plus the URL for a
                // remote item; then the playlist's current item; then "listening to" the app name.
                String listeningTo = "";

                if (audioService != null && audioService.hasTrack()) {
                    // get the shareable text for the current track
                    String nowPlayingText = audioService.getNowPlayingText();
                    // Empty text and the no_track placeholder are skipped. For example, "Song A"
                    // on a remote item becomes the listening_to string for "Song A", followed by a
                    // space and the item's URL.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlayingText);
                    }

                    // add in the link itself, but only for remote items
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.url;
                    }
                }
                else {
                    // nothing playing, so get a text from the playlist state
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem selected = playlist.getCurrentItem();
                            listeningTo = buildListeningText(selected);
                        }
                    }
                }

                // if the string is still empty, then we just say listening to the app
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes. For repeat, OFF and
     * any other value map to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the current state of the checkable/radio items depending on the current state
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int stateId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleMenu.findItem(stateId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int stateId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        stateId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        stateId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(stateId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Transport buttons. Play hands this activity's list to the service first, so the play intent
     * always refers to the list on screen.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track index is the playlist's current index, or 0 without a playlist.
                    // The player type is 0.
                    serviceIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to the service. Otherwise
                // they only move the local cursor and redraw, so the highlighted track changes
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, then
                // ONE_TRACK, then ALL_TRACKS, then back to OFF, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retain is in progress. onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll position and playback state are persisted on every pause.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled so its callback cannot reach a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * pendingTrackItem is stored only when non-null. The scroll position is read from the live
     * dialog only when track info is showing; otherwise the key is left out and onCreate's default
     * of 0 applies.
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
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRequested);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds the playback service, registers receivers for the
     * three groups of local broadcasts, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates the
        // service if it is not running, and the result arrives in playbackConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev588280.app927269.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop sets the field back
        // to null, so start and stop stay paired.
        if (audioReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev588280.app927269.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, stateFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev588280.app927269.Audio492674.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev588280.app927269.Audio492674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev588280.app927269.Audio492674.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev588280.app927269.Audio492674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev588280.app927269.Audio492674.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls with whatever service reference is still held. It runs before the
        // new connection may have arrived.
        bindPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which avoids two writes to the same file.
        if (playlistExpandable && !Audio492674_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while a bind is still pending, so a connection cannot arrive after stop.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and found again by the setters and bindPlaybackUi after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
        resetTimeDisplay();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492674_activity_title);
    }

    /**
     * Negative positions are ignored. Any other position plays that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the track index, and the group id picks the action in
     * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int selection) {
        if (playlist == null || !playlist.isValidIndex(selection)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(selection);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, selection, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a device with telephony, as isCellularPhone decides.
        if (ringtoneAllowed && isCellularPhone()) {
            menu.add(1, selection, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, selection, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, selection, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, selection, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the track index. Every listed group ends
     * by returning true. The handled variable is read only inside group 18, where it decides
     * whether the list is redrawn.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // get the menu category and make a branch per group
        int itemId = item.getItemId();
        // An item id of -1 is not a track index, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // the item id is the index of the selected track
        boolean handled = true;
        Intent actionIntent = null;
        AudioItem selectedItem;
        Intent insideIntent;
        Intent requestIntent;
        PendingIntent pendingPlay;
        int requestCode;
        Playlist cacheList;
        AudioItem cacheItem;

        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            // Groups 1 to 3 first need permission to write system settings. If it is missing, the
            // request is stored and the user is sent to the system screen.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startSetRingtone(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startSetRingtone(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startSetRingtone(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String listeningTo = buildListeningText(selected);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                            }
                            actionIntent = new Intent(Intent.ACTION_SEND);
                            actionIntent.setType("text/plain");
                            actionIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (actionIntent != null) {
                        startActivity(actionIntent);
                        handled = true;
                    }
                }
                break;
            // Track info: storing the item and showing the progress dialog is enough, because
            // onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download then play: builds a PLAY intent for this track, with the playlist id,
            // manager prefix, title and a pending reload of the saved playlist, and hands it to
            // the cache download as a PendingIntent. IdGenerator gives each PendingIntent a fresh
            // request code so earlier ones are not reused.
            case 11:
                // cache post download play
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            requestCode = IdGenerator.next();
                            cacheList = playlist;
                            cacheItem = selectedItem;

                            insideIntent = new Intent("com.mivorio.dev588280.app927269.audio.action.PLAY", null, this, AudioService.class);
                            insideIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", itemId);
                            insideIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);

                            // pass in the playlist id
                            if (cacheList != null) {
                                insideIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID", cacheList.id);
                            }
                            // pass in the prefix
                            insideIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX", Audio492674_PlaylistManager.getActionPrefix());
                            String title = cacheItem.title;
                            if (title != null && !title.isEmpty()) {
                                insideIntent.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio492674_PlaylistManager.createLoadIntent(this, "Audio492674_playlist.json");
                            insideIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            requestIntent = insideIntent;
                            pendingPlay = PendingIntent.getService(this, requestCode, requestIntent, 0);
                            if (pendingPlay != null) {
                                // The bound cache service is called directly when available.
                                // Otherwise an explicit DOWNLOAD intent carries the URL, the
                                // autoplay flag and the same PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(cacheItem.url, false, true, pendingPlay);
                                }
                                else {
                                    // go through the explicit service call
                                    actionIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    actionIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", cacheItem.url);
                                    actionIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true);
                                    actionIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(actionIntent);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case 12:
                // cache download
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Plain download, for cacheable non-live items only, with autoplay off on
                        // the intent path.
                        if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url);
                            }
                            else {
                                // go through the explicit service call
                                actionIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", selectedItem.url);
                                actionIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                                startService(actionIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // cache terminate download
                if (playlist != null && cacheService != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                // this is the play case
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // cache pause
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    handled = false;
                }
                break;
            case 17:
                // cache stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    handled = false;
                }
                break;
            case 18:
                // cache reset
                handled = false;
                // Reset: for the current track of the service's list it also seeks playback to 0.
                // Any other track only has its stored cache progress set to 0, and that needs the
                // cache service.
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (same && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        handled = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(itemId), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // cache delete
                handled = false;
                // Delete uses the bound cache service when present, else an explicit DELETE intent
                // with the URL.
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.url);
                            handled = true;
                        }
                        else {
                            // go through the explicit service call
                            actionIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", selectedItem.url);
                            startService(actionIntent);
                            handled = true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The positive and negative buttons share one listener that switches on which. The cancel
     * listener covers dismissal without pressing a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second permission step for groups 1 to 3: external storage. If it is already granted, the
     * ringtone is set at once; otherwise it is requested, and onRequestPermissionsResult continues
     * with the same request code.
     */
    private void startSetRingtone(final int requestCode, final int itemId) {
        // save off the request so we can restart after permission granted
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // the result is handled in onRequestPermissionsResult()
                                ActivityCompat.requestPermissions(Audio492674.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // for execution if dismissed without an answer
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // the result is handled in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to ringtone types 1, 2 and 4. For example, alarm request 3 calls
            // setRingtone(itemId, 4).
            switch (requestCode) {
                case 1:
                    setRingtone(itemId, 1);
                    break;
                case 2:
                    setRingtone(itemId, 2);
                    break;
                case 3:
                    setRingtone(itemId, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Finishes a storage permission request. Codes 1 to 3 set the stored track as ringtone type 1,
     * 2 or 4 when the first result is granted. Stored request data is cleared after the switch for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Check if we are allowed to modify system settings.
     *
     * @return true if this app is allowed to modify system settings, false otherwise.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23. Older systems grant the right at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, then offers to open the system write-settings screen. The stored pair is
     * cleared on decline or cancel.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemId) {
        // save off the request so we can restart after permission granted
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // open the system screen for the write settings permission; the result comes back in onActivityResult()
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev588280.app927269"));
                        // Request code 50 routes the return to onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            // for execution if dismissed without an answer
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // if a request has been stored and we now have permission, resume it
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    startSetRingtone(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and for ringtone type 1 that the device has telephony. Only then does it
     * start SetRingtoneService with the item, the playlist folder and the type, and the outcome
     * returns by broadcast.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem t = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (t != null) {
                    if (t.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularPhone() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", t);
                        intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        // errors come back through a broadcast
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE is treated as no
     * telephony.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns the event name used for analytics reporting.
     */
    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dialogs are managed. Once created they are reused until removeDialog, so per-show content is
     * filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog while a task exists cancels the task, clears the
                // pending item, and removes the dialog so the next show builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            case DIALOG_TRACK_INFO:
                // The inflated view is stored in trackInfoView, because onPrepareDialog fills it
                // and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog does
                                // not come back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Called before each display, so content changes here take effect even though the dialog
     * object is reused.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills five sections. The title falls back to track_has_no_title, and each other
                // section's heading, line and text are hidden when its value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView txt = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (txt != null) {
                        txt.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (txt != null) {
                            txt.setText(trackInfoArtist);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (txt != null) {
                            txt.setText(trackInfoAlbum);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (txt != null) {
                            txt.setText(trackInfoYear);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (txt != null) {
                            txt.setText(trackInfoShoutcast);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (txt != null) {
                            txt.setText(trackInfoDescription);
                            txt.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // content, when a scroll offset can take effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the metadata fetch for pendingTrackItem each time the progress dialog is
            // prepared, including after recreation. The kind of task depends on the item: live
            // stream, bundled asset, or remote file.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem finalTrackItem = pendingTrackItem;
                if (finalTrackItem != null) {
                    if (finalTrackItem.type.isLiveStream()) {
                        // A live item whose URL equals lastBadUrl gets empty track info at once
                        // instead of a new metadata fetch.
                        if (isNewUrl(finalTrackItem.url)) {
                            pendingTrackItem = finalTrackItem;
                            // The result comes back through Audio492674$16, which is built with
                            // this activity and the item. The task gets the stream URL.
                            Audio492674$16 callback = new Audio492674$16(this, finalTrackItem);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            this.pendingTask = task;
                            task.execute(new String[]{finalTrackItem.url});
                        }
                        else {
                            // A repeated URL skips the network and shows the dialog with the empty
                            // info value.
                            showTrackInfo(finalTrackItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = finalTrackItem;

                        // One Audio492674$17 callback serves both the asset and the remote task.
                        Audio492674$17 callback = new Audio492674$17(this, finalTrackItem);
                        if (finalTrackItem.isAsset()) {
                            String track = finalTrackItem.url;
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                // A null playlist counts as no folder. A non-empty folder is
                                // prefixed, so folder "tracks" and url "a.mp3" open
                                // "tracks/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    track = folder + "/" + track;
                                }
                                // openFd can throw IOException, for example when the asset is
                                // missing. The fetch state is then cleared and Audio492674$18 is
                                // posted for this item.
                                AssetFileDescriptor afd = getAssets().openFd(track);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio492674$18(this, finalTrackItem));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{finalTrackItem.url});
                        }
                    }
                }
                else {
                    // With no pending item, Audio492674$19 is posted instead of starting a task.
                    if (handler != null) {
                        handler.post(new Audio492674$19(this));
                    }
                }
                break;
        }
    }

    private boolean isNewUrl(String url) {
        // False for null and for a value equal to lastBadUrl.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Builds the share text for one item. For example, title "Song", album "LP", no artist, year
     * "1999" gives "Song (LP, 1999)". A remote item then gets a space and its URL. With no title
     * the URL alone is used, and a null item gives an empty description inside the listening_to
     * format.
     */
    private String buildListeningText(AudioItem item) {
        String desc = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // there's a title, so add in description parts that exist
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    // form parenthesis part
                    desc = title + " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                else {
                    desc = title;
                }
                // for remote items, append a space and then the url
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.url;
                }
            }
            else if (item.url != null && item.url.length() > 0) {
                desc = item.url;
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Receives a fetch result. The pending fields are cleared at once, while all dialog and field
     * changes are posted to the handler so they run on its thread.
     */
    void showTrackInfo(final AudioItem finalTrackItem, final ShoutcastInfo tinfo) {
        final ShoutcastInfo finalTinfo = tinfo;

        this.pendingTask = null;
        this.pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo;
                    // The check is by identity against ShoutcastInfo.empty(), so only that exact
                    // object counts as "no data".
                    if (finalTinfo != null && finalTinfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is added after two line separators, for example
                        // the item title, a blank line, then the song playing on the stream.
                        trackInfoTitle = finalTinfo.getSongTitle().length() > 0
                                ? finalTrackItem.title + newline + newline + finalTinfo.getSongTitle()
                                : finalTrackItem.title;
                        // Five lines: online or offline status, current and unique listeners,
                        // peak, max listeners, and bitrate.
                        shoutcastInfo = getString(finalTinfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, finalTinfo.currentListeners, finalTinfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, finalTinfo.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, finalTinfo.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, finalTinfo.bitrate);
                    } else {
                        trackInfoTitle = finalTrackItem.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections. The description comes from the item, and the scroll starts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalTrackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(finalTrackItem.url);
                }
            });
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the shared helper with the "material" key.
        boolean reachable = parentChecker.isParentReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets activeColor from a swatch, or for -1 from the toolbar theme's text colour when that
     * theme attribute resolves; if it does not, activeColor keeps its previous value.
     * inactiveColor is derived from it through the theme. Transport controls and time labels get
     * the active colour, and both indicators get the inactive one.
     */
    private void applyToolbarTheme(int swatchIn) {
        if (swatchIn == -1) {
            // default where there was no palette swatch
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatchIn = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                activeColor = swatchIn;
            }
        }
        else {
            activeColor = swatchIn;
        }

        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // the indicator views are set to the inactive color here
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchIn, int swatched) {
        // Only a real swatch changes the control-bar background. The theme colours are applied in
        // both cases.
        if (swatchIn != -1) {
            toolbarColor = swatchIn;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatched);
    }

    /**
     * Sets the mode on the local list and shuffles it when turning shuffle on. The service's list
     * gets the same mode and is reshuffled only if its order differs from ours. The mode is then
     * persisted under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // set the shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlay = null;
        if (audioService != null) {
            audioPlay = audioService.getPlaylist();
        }
        if (audioPlay != null) {
            audioPlay.shuffleMode = shuffleMode;

            // reshuffle the service playlist unless it is equivalent to ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlay.hasSameOrder(playlist))) {
                audioPlay.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode right after reads the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local list, redraws the indicator, and
     * persists it under "REPEAT_MODE" with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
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

    /**
     * SHUFFLE tints with the active colour and leaves the icon as it is. SEQUENTIAL and any other
     * value reset the shuffle icon and use the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, ALL_TRACKS shows the repeat icon, and both use the
     * active colour at the end. OFF shows the repeat icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color = activeColor;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case OFF:
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Finds the seek bar again, since onStop drops it. If the service holds this list, it sets
     * range, position, times and title from the service and starts polling while playing.
     * Otherwise it disables and zeroes the controls and shows no_track.
     */
    private void bindPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The title is replaced only when the view is not yet cached, no title was
                    // set, or the title is the no_track placeholder, so an error text or cleared
                    // title already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String pos_total;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        pos_total = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        pos_total = "0:00";
                    }
                    setTimeCurrent(pos_total);

                    int duration = audioService.getDuration();
                    setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second progressUpdater loop. It stops itself once playback
                    // ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list. The
                        // current-time label follows the drag in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                // no_track is shown when a service exists or when no title was ever set, so a
                // restored title survives while no service is known.
                if (audioService != null || statusText == null) {
                    setTrackTitle(getString(R.string.no_track));
                }
                resetTimeDisplay();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
     * the service holds this list.
     */
    private void updatePlayPauseButtons(boolean itemsPlaying) {
        // show pause only while this playlist is the one playing
        boolean showPause = itemsPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even if the title view is missing, so later checks see the intended
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(String pos_total) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(pos_total);
        }
    }

    private void setTimeTotal(String pos_total) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(pos_total);
        }
    }

    /**
     * Does nothing until the time label has been found, which leaves the blink timer running in
     * that case.
     */
    void resetTimeDisplay() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when both the service and the playlist exist and isSameAs reports the service's
     * list as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                playing = true;
            }
        }

        return playing;
    }

    // brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before any comparison.
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // find the playing item in the new playlist
                    int songFound = servicePlaylist.getCurrentIndex();
                    if (songFound == -1 || !AudioItem.areSame(servicePlaylist.getItem(songFound), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            songFound = newPlaylist.indexOf(item);
                            if (songFound == -1) {
                                songFound = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            songFound = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(songFound)) {
                        newPlaylist.setCurrentIndex(songFound);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Marks the track as current locally, then asks the service to play that index with this list.
     * It binds if not yet bound, otherwise it refreshes the controls. If the adapter has no item
     * or there is no service, only the local index changes.
     */
    private void playTrack(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = adapter != null ? adapter.getItem(itemId) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // we need to pass the index of the track to play
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", itemId);
            startService(serviceIntent);
            // The title view is dropped so the next setTrackTitle finds it again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                bindPlaybackUi();
            }
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names. Any other value, for example 3, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        String name;
        switch (ringtoneType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        name = getString(id);
        return name;
    }

    /**
     * Creates the adapter once and later only swaps its playlist. It scrolls back to the saved
     * "listIndex" and then consumes any pending auto-play with the same rule as
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492674);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // original scroll position
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int item = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(item);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A private preferences file holds the shuffle and repeat modes, separate from the
        // per-activity preferences used for list position.
        return getSharedPreferences("com.mivorio.dev588280.app927269.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant. The playlist, service
     * and OFF fallbacks are reached only when preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for shuffle, with the default SEQUENTIAL under "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, where -1 for none becomes 0, together with the playback
     * state name and current track index into the activity's own preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) pos = 0;
            SharedPreferences prefs;
            prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
    protected void onUserLeaveHint() {
    }

    /**
     * On return to an expandable playlist the ad is refreshed, and the manager's last status
     * decides whether to expand again or reload the saved file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio492674_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file if it is not older than maxAgeMillis. The
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent managerIntent = new Intent("com.mivorio.dev588280.app927269.Audio492674.PlaylistManager.action.LOAD", null, this, Audio492674_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492674_playlist.json");
        managerIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Seeds the manager with a playlist built from the expander settings and the stored modes,
     * passes the four resource array ids, and asks it to save after expanding. The result arrives
     * as PLAYLIST_EXPANDED, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev588280.app927269.Audio492674.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492674_PlaylistManager.class);

        Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.path = "Audio492674/playlist_927269_588280_492674";
        expanderBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expanderBuilder.shuffleMode = getShuffleMode();
        expanderBuilder.repeatMode = getRepeatMode();
        expanderBuilder.playlistId = getClass().getName();
        Audio492674_PlaylistManager.setLoadedPlaylist(expanderBuilder.build());
        managerIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492674_track_files);
        managerIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492674_track_titles);
        managerIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492674_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492674_track_types);

        managerIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492674_playlist.json");
        managerIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        showRefreshItem();
    }

    private void savePlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev588280.app927269.Audio492674.PlaylistManager.action.SAVE", null, this, Audio492674_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492674_playlist.json");

        // The list travels through the manager's static holder, not the intent, so the holder must
        // be set before the service starts.
        Audio492674_PlaylistManager.setLoadedPlaylist(playlist);

        startService(managerIntent);
    }

    /**
     * If the menu item exists, its action view is expanded. Otherwise the request is remembered
     * until onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        // if the menu is not ready yet, remember to show progress once it is
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRequested = false;
        }
        else {
            progressRequested = true;
        }
    }

    private void hideRefreshItem() {
        // Clearing progressRequested stops a spinner request still waiting for the menu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }

    /**
     * Playback broadcasts are ignored unless the service holds this activity's list, so another
     * list's playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Paused starts blinking. Playing rebuilds the controls, which restarts
                        // the progress loop, and stops blinking. Preparing shows the new title and
                        // zeroes time. Stopped zeroes time and clears a real title.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Playing:
                            bindPlaybackUi();
                            updatePlayPauseButtons(true);
                            resetTimeDisplay();
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetTimeDisplay();

                            // change the seek bar back to the beginning and zero time
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            // change the seek bar back to the beginning and zero time
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);

                            resetTimeDisplay();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so row markers follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int pos = intent.getIntExtra("com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    }
                }
                else if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped and a real title
                    // was shown, the new text is replaced by an empty string so the title stays
                    // cleared.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // keep the title cleared while stopped
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
                    // An error message replaces the title. A null message is ignored.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes playlists from the manager's static holder when a load or expand finishes, and reacts
     * to a failed load and to manager errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev588280.app927269.Audio492674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // whether the service is free to take over the new playlist
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio492674_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The stored repeat and shuffle modes override those in the loaded file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    // Now that we have a playlist, update indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // After a load the list is saved again and the controls are rebuilt, and
                    // blinking resumes if the service is paused on this list.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev588280.app927269.Audio492674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved list exists, the list is expanded instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev588280.app927269.Audio492674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // whether the service is free to take over the new playlist
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio492674_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    // Now that we have a playlist, update indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Unlike a load, an expand neither saves here, since the manager was asked to
                    // save after expanding, nor rebuilds the controls. It ends the refresh
                    // spinner.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.mivorio.dev588280.app927269.Audio492674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev588280.app927269.Audio492674.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the field of the same name, so the title is untouched. Only
                // ERROR_EXPANDING causes an action, hiding the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // remove the running indicator
                            hideRefreshItem();
                            break;
                        default:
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
}
