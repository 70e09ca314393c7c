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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as its own click listener for the music control buttons and as the listeners
 * PlaylistAdapter takes; refreshList passes this for three of the adapter's constructor arguments.
 */
public class Audio492659 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Returned as the analytics activity type and turned into the event name by
     * analyticsEventName: "Audio" lowercased plus "_event" gives "audio_event".
     */
    static final String ANALYTICS_EVENT_TYPE = "Audio";
    /**
     * Joined with "playlist_927269_588280_492659" in onCreate to form the expander path
     * "Audio492659/playlist_927269_588280_492659", the same path that expandPlaylist writes as one
     * literal, so both ways of building the list use one key.
     */
    static final String PLAYLIST_KEY_PREFIX = "Audio492659/";
    private static boolean enabled = true;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Layout set by the setContentView() override further down.
     */
    private static final int CONTENT_LAYOUT_ID = R.layout.audio_main;
    /**
     * Context menu group ids. onContextItemSelected switches on the group id to pick the action,
     * and the item id carries the playlist position. onCreateContextMenu here adds groups 1, 2, 3,
     * 4 and 6; the other groups are handled when a menu item carrying them reaches
     * onContextItemSelected.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_START_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY_IMMEDIATELY_STREAM = 14;
    private static final int CONTEXT_GROUP_PLAY_IMMEDIATELY_DOWNLOAD = 15;
    private static final int CONTEXT_GROUP_AUDIO_PAUSE = 16;
    private static final int CONTEXT_GROUP_AUDIO_STOP = 17;
    private static final int CONTEXT_GROUP_RESET = 18;
    private static final int CONTEXT_GROUP_DELETE_FILE = 19;
    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day. It is sent as the MAX_AGE_MILLISECS extra when
     * the saved playlist file is loaded; onCreate sends 0 instead when it is restoring track-info
     * state.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 1 * 86400000;  // 1 day
    /**
     * Storage permission request codes, one per sound type. The same values are kept in
     * pendingRequestCode and switched on in handleStoragePermission and onRequestPermissionsResult
     * to pick the sound type.
     */
    private static final int REQUEST_CODE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * The sound types equal RingtoneManager's TYPE_ constants, so setAsSound can pass them
     * straight to SetRingtoneService as RINGTONE_TYPE and soundTypeName can switch on the
     * RingtoneManager values.
     */
    private static final int FLAG_SET_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int FLAG_SET_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int FLAG_SET_ALARM = RingtoneManager.TYPE_ALARM;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when this code comes back.
     */
    private static final int REQUEST_SETTINGS_CAN_WRITE = 50;
    /**
     * Static, so one helper serves all instances; isParentReachable asks it whether the parent
     * activity can be reached.
     */
    private static MivorioActivity.AnalyticsHelper parentReachability = new MivorioActivity.AnalyticsHelper();

    /**
     * -1 means not yet looked up. onCreate fills it from AppNames.getIndex, and both share actions
     * use it for the fallback "listening to" text carrying the app's name.
     */
    int appTitleId = -1;
    /**
     * Both fields are -1 when no sound request is waiting. The permission helpers set them before
     * asking, and the grant, denial and cancel paths reset them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast, reused by showToast, so repeated shuffle and repeat messages change the text of a
     * single Toast object.
     */
    private Toast toast = null;
    /**
     * Last toolbar swatch color, used as the music controls background.
     */
    private int toolbarColor;
    /**
     * Default control tints until applyToolbarTheme replaces them; it runs at the end of onCreate
     * and again from onToolbarSwatchReady. accentColor tints active controls and indicatorColor
     * the inactive shuffle and repeat states.
     */
    private int accentColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * Obtained in onCreate, before onStart uses it to register the receivers; onStop uses it to
     * unregister them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it when
     * the field is null, and onStop unregisters it and sets it back to null, so repeated
     * start/stop cycles do not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null before the first
     * connection and after onDestroy, so uses of it are guarded by null checks.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate both the context menu entries for setting a sound and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * shareAllowed gates the per-track share entry; shareMenuVisible decides in
     * onCreateOptionsMenu whether the toolbar share item is kept.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Looked up again on each refreshPlaybackUi and cleared in onStop, so a view from an earlier
     * layout is not kept.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText and setTotalTimeText on first use, then cached.
     */
    private TextView currentTimeView, totalTimeView;
    /**
     * Cleared in onStop and in playTrackAt; refreshPlaybackUi treats a null value as a reason to
     * rewrite the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is kept even while the view is missing and is saved in
     * the instance state; comparing it with the no_track string tells whether a real title is
     * showing.
     */
    private String statusText;
    private ImageButton playButton, pauseButton;
    /**
     * Visibility phase of the blinking time view; titleBlinker flips it on each tick while the
     * view exists.
     */
    private boolean titleVisibleToggle = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from metadata callbacks run
     * on the thread where dialogs can be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read near the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected and refreshList first finds both the playlist and the service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Updates the seek bar and current time once a second while the service plays. It reads
     * getPosition and reposts itself with a 1000 ms delay only while isPlaying is true, so pausing
     * or stopping ends the loop until refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int when;
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            when = audioService.getPosition();
            // -1 from getPosition is shown as 0:00 in the time text.
            if (when != -1) {
                seekBar.setProgress(when);
                setCurrentTimeText(TimeFormatter.format(when));
            }
            else {
                seekBar.setProgress(when);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };
    /**
     * Binding callbacks for AudioService: on connect it refreshes the controls and reconciles the
     * activity's playlist with the one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Playlist servicePlaylist;
            ServiceBinder binder = (ServiceBinder)service;
            // The null checks below allow for serviceRef yielding null.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist checks, so the controls reflect the list the service holds
            // at connect time.
            refreshPlaybackUi();
            // If the service is paused on this activity's list, the time display starts blinking,
            // as it does after a Paused broadcast.
            if (audioService != null)
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                        if (titleBlinker != null)
                            titleBlinker.start();
                }
            // Reconciles the lists. A non-empty service list that isSameAs this one replaces the
            // activity's copy, so both sides share one object with the service's current index and
            // state. A missing or empty service list is replaced with this one. A different
            // non-empty list in the service is left alone.
            if (playlist != null)
                if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // The list is handed over with startIndex 0 and auto start turned off;
                            // playback is then started by playTrackAt below or by the user.
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    // A track requested by the launching intent starts only when the service is
                    // stopped, or paused on another list; if the service is paused on this list,
                    // it keeps its paused track. Example: autoPlayTrack 3 with the service stopped
                    // plays track 3, and the field then returns to -1 so a later reconnect does
                    // not replay it.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                            playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        playlistLoadPending = false;
                    }
                    else if (playlistLoadPending) {
                        playTrackAt(0);
                        playlistLoadPending = false;
                    }
                }
            // Indicators are redrawn from the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Cache service instance and its bound flag, set by cacheConnection. CacheSyncTask and the
     * download, reset, cancel and delete actions call it directly when non-null; the download and
     * delete actions fall back to service intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background pass over the cache; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * On connect it sets the cache service's current file and then requests a merge of this
     * activity's cache file; on disconnect it drops the bound flag and cacheCallback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMerge("Audio492659_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheCallback = null;
        }
    };
    /**
     * Blinks the current-time text, not the title, by toggling its visibility on each tick. It is
     * started when playback is paused on this list and stopped by stopTitleBlink, which restores
     * VISIBLE.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                titleVisibleToggle = ! titleVisibleToggle;
            }
        }
    });
    /**
     * View of the track-info dialog (id 2). It is inflated in onCreateDialog and filled in
     * onPrepareDialog, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. It is saved across recreation and reapplied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for fresh info.
     */
    int trackInfoScrollY;
    /**
     * Item whose details the progress dialog (id 3) is fetching. It is saved as a Parcelable so it
     * survives recreation, and it is cleared when the result arrives, when the dialog is cancelled
     * or when the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * Lookup in progress for pendingItem; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    MetadataTask metadataTask;
    /**
     * True while the track-info dialog is meant to be shown. Its OK button and cancel clear it,
     * and it is saved in the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Last stream URL whose lookup failed with error -1 or -3. isNewUrl returns false for it, so
     * onPrepareDialog skips a second network lookup. volatile makes a write from another thread
     * visible to the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe an expandable list. It decides whether onCreate loads
     * through the playlist manager, whether onStop saves, and whether onRestart fetches the list
     * again.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are present;
     * onServiceConnected or refreshList consumes it.
     */
    private boolean playlistLoadPending;
    /**
     * Set while the activity hands over a non-configuration instance, and cleared in onPause.
     */
    private boolean isRetaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh toolbar item while the menu exists. refreshSpinning records a spin requested before
     * the menu was built, and refreshAvailable decides whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshAvailable;
    /**
     * The activity's playlist. It is built from resources in onCreate, replaced by lists coming
     * from the playlist manager, or replaced on connect by the service's matching list.
     */
    private Playlist playlist;
    private CacheLoader cacheCallback;

    private static String analyticsEventName() {
        return ANALYTICS_EVENT_TYPE.toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Stops the blinker and forces the time view back to VISIBLE, because a tick may have left it
     * INVISIBLE. It does nothing until currentTimeView has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null)
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                // Track info is offered only when the row has an item; otherwise a generic header
                // is used.
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony; hasTelephony counts a missing
            // TelephonyManager as present.
            if (ringtoneAllowed)
                if (hasTelephony())
                    menu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationSoundAllowed)
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed)
                menu.add(CONTEXT_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * position is the playlist index chosen in the context menu, which
     * setAsSound takes as its first argument. Both values are stored in fields first because the
     * permission answer arrives later, in onRequestPermissionsResult or through the rationale
     * dialog.
     */
    private void handleStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        // When WRITE_EXTERNAL_STORAGE is already granted, the else branch acts at once. Otherwise
        // permission is requested, with an explanation dialog first when the platform says one
        // should be shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter because this
                                        // listener runs after the method has returned; the answer
                                        // arrives in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio492659.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
        else {
            // Permission already held: the request code is mapped to its sound type and the sound
            // is set, then the pending pair is cleared because no callback will follow. An unknown
            // code does nothing.
            switch (requestCode) {
                case REQUEST_CODE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(position, FLAG_SET_RINGTONE);
                    break;
                case REQUEST_CODE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    setAsSound(position, FLAG_SET_NOTIFICATION);
                    break;
                case REQUEST_CODE_EXTERNAL_STORAGE_ALARM_SOUND:
                    setAsSound(position, FLAG_SET_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with the given maximum
     * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistFromService(long maxAgeMillis) {
        Intent intent;

        intent = new Intent("com.mivorio.dev588280.app927269.Audio492659.PlaylistManager.action.LOAD", null, this, Audio492659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492659_playlist.json");
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the "listening to" text for an item: the title, then its non-empty album, artist and
     * year in parentheses, then the URL for remote items; an item without a title uses its URL.
     * Example: title "Song", no album, artist "Band", year "1999", local item gives "Song (Band,
     * 1999)". That text is inserted into the listening_to format, so even an empty text yields the
     * template.
     */
    private String formatNowPlaying(AudioItem item) {
        String retv;

        retv = "";
        if (item != null) {
            boolean hasTitle = (item.title != null && item.title.length() > 0);
            boolean hasAlbum = (item.album != null && item.album.length() > 0);
            boolean hasArtist = (item.artist != null && item.artist.length() > 0);
            boolean hasYear = (item.year != null && item.year.length() > 0);
            if (hasTitle) {
                retv = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    retv += " ";
                    retv += "(";
                    // Album comes first, then artist and year, each added after ", " only when
                    // present.
                    if (hasAlbum) {
                        retv += item.album;
                        if (hasArtist)
                            retv += ", " + item.artist;
                        if (hasYear)
                            retv += ", " + item.year;
                    }
                    else if (hasArtist) {
                        retv += item.artist;
                        if (hasYear)
                            retv += ", " + item.year;
                    }
                    else if (hasYear)
                        retv += item.year;
                    retv += ")";
                }
                // Remote items append their URL after a space, so the shared text carries the
                // stream address.
                if (item.isRemote()) {
                    if (retv.length() > 0)
                        retv += " ";
                    retv += item.url;
                }
            }
            else {
                if (item.url != null && item.url.length() > 0)
                    retv = item.url;
            }
        }
        return(getString(R.string.listening_to, retv));
    }

    /**
     * Posts the work to the UI handler. There the progress dialog (id 3) is removed and the
     * track-info dialog (id 2) is shown, with fields filled from the item and any stream data.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {
        // Cleared first, so the progress dialog's cancel listener finds no task to cancel and
        // onSaveInstanceState stops saving the finished item.
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    StringBuilder shoutcastLabels;
                    String endl = System.getProperty("line.separator");

                    // Drops the managed progress dialog, so a later showDialog(3) creates a fresh
                    // one.
                    removeDialog(3);
                    shoutcastLabels = new StringBuilder();
                    // Null, or the ShoutcastInfo.empty() object compared by reference, means no
                    // stream data. The title is then the item's own, and the stream block stays
                    // empty, so onPrepareDialog hides it.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastLabels.append("");
                    }
                    else {
                        // With a current song title, the dialog title becomes the item title, a
                        // blank line, then the song. Example: "Radio X" and "Tune" give "Radio X",
                        // two line separators, then "Tune".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + endl + endl + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners,
                        // and bitrate.
                        shoutcastLabels
                                .append(getString(info.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online))
                                .append(endl)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(endl)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(endl)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(endl)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));
                    }
                    trackInfoShoutcast = shoutcastLabels.toString();
                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // sections after a fresh lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    // Set before showDialog, so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
    }

    /**
     * True when url is non-null and differs from lastBadUrl. Example: with lastBadUrl null, any
     * non-null URL is new; once a lookup of U fails with -1 or -3, U is no longer new.
     */
    private boolean isNewUrl(String url) {
        boolean retv = (url != null && ! url.equals(lastBadUrl));

        return retv;
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * for a file at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Prepares a newly loaded or expanded list before it replaces the activity's one. If the
     * service holds a list that is not equal to the old activity list but isSameAs the new one,
     * the new list's current index is moved to the service's track. The service's playback state
     * is then copied over and the new list is handed to the service. A service list unrelated to
     * both lists is left in place by the early return.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        Playlist serviceList;
        int serviceIndex;
        AudioItem current;

        if (audioService != null && newPlaylist != null) {
            serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (! serviceList.isEqualTo(playlist)) {
                    if (! serviceList.isSameAs(newPlaylist))
                        return;
                    serviceIndex = serviceList.getCurrentIndex();
                    // The service's own index is used only when it points at the item the service
                    // reports as current. Otherwise the current item is searched for in the new
                    // list, first by item and then by URL, giving -1 when neither matches.
                    // Example: a current track re-read as a different object with the same URL is
                    // found by indexOfUrl.
                    if (serviceIndex == -1 || ! AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        current = audioService.getCurrentItem();
                        if (current != null) {
                            serviceIndex = newPlaylist.indexOf(current);
                            if (serviceIndex == -1)
                                serviceIndex = newPlaylist.indexOfUrl(current.url);
                        }
                        else
                            serviceIndex = -1;
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex))
                        newPlaylist.setCurrentIndex(serviceIndex);
                }
                // State is copied even when the index was not remapped, so row indicators in the
                // new list match the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 here, as at the other points in this class that hand a list
            // to the service.
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts playback of one row: it marks the row current, hands the list to the service and
     * sends a play intent with TRACK_INDEX, and startService keeps the service running apart from
     * the binding. Nothing is sent when the adapter has no item at that index or the service is
     * not yet known.
     */
    private void playTrackAt(int index) {
        AudioItem selectedItem;
        Intent serviceIntent;
        PlaylistAdapter adapter;

        if (playlist != null)
            playlist.setCurrentIndex(index);
        // recyclerView is set in onCreate. The item comes from the adapter's list, which
        // refreshList keeps pointing at this playlist.
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        selectedItem = (adapter != null ? adapter.getItem(index) : null);
        if (selectedItem != null)
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Nulling the cached title view makes the next refreshPlaybackUi rewrite the title
                // from the service's now-playing text.
                trackTitleView = null;
                // With no live binding it binds again, and onServiceConnected then refreshes the
                // controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshPlaybackUi();
            }
    }

    /**
     * Asks the user for write-settings access, which onContextItemSelected requires before a sound
     * can be set. OK opens the system screen for this package with REQUEST_SETTINGS_CAN_WRITE, and
     * onActivityResult then continues into handleStoragePermission with the saved request. Cancel
     * or back clears the pending pair.
     */
    private void handleSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent changeSetting = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names this app's package, so the settings screen opens
                                // on its own entry.
                                changeSetting.setData(Uri.parse("package:com.mivorio.dev588280.app927269"));
                                startActivityForResult(changeSetting, REQUEST_SETTINGS_CAN_WRITE);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows a message with OK and Cancel. Both buttons call the same listener, which tells them
     * apart by the which argument; dismissing with back calls the cancel listener.
     */
    private void showConfirmDialog(String messageText,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows pause when playing is true and the service holds this activity's list, and play
     * otherwise, so one of the two shows. The buttons are looked up lazily. Example: a service
     * playing another screen's list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingUs;

        playingUs = (playing && isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (playingUs)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (playingUs)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Ignores null or empty text. One Toast is created lazily, and its text is replaced for later
     * messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resyncs the seek bar, times, title and play/pause buttons with the service. When the service
     * holds this list, the bar is enabled, sized to the track duration, and the progress loop
     * restarts if playing. Otherwise the bar is disabled, both times read 0:00, the buttons show
     * play and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        int when;
        String info;
        int duration;

        // Looked up on each call because onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the service's duration, so progress, seekTo and
                    // getPosition share the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when the view was dropped, when nothing was shown
                    // yet, or when the no_track text is showing; a title set by a broadcast is
                    // otherwise kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    when = audioService.getPosition();
                    // -1 from getPosition or getDuration is shown as 0:00.
                    if (when != -1) {
                        seekBar.setProgress(when);
                        info = TimeFormatter.format(when);
                    }
                    else {
                        seekBar.setProgress(0);
                        info = "0:00";
                    }
                    setCurrentTimeText(info);
                    duration = audioService.getDuration();
                    if (duration != -1)
                        info = TimeFormatter.format(duration);
                    else
                        info = "0:00";
                    setTotalTimeText(info);
                    // Starts the one-second progress loop, which stops itself when playback ends.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                // Replaced on each refresh. Only user drags act, and they seek only while the
                // service holds this list; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        if (!fromUser)
                            return;
                        if (audioService == null)
                            return;
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // The no_track title is shown once the service is known, or when nothing was
                // restored, so a title restored from saved state stays until the service connects.
                if (audioService != null || statusText == null)
                    setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // Rows are redrawn so none keeps a playing indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True when the service holds a list that isSameAs this activity's one, whatever its playback
     * state. It decides whether service broadcasts and transport controls apply to this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean retv;

        retv = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return retv;
    }

    private void setTotalTimeText(String totalTime) {
        // Looks the view up once and caches it; a missing view is ignored.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTimeText(String currentTime) {
        // Looks the view up once and caches it; a missing view is ignored.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Sets the track at index as the sound of the given type. It needs mounted external storage, a
     * playlist, a valid index, a non-live track and, for a ringtone, telephony, and it shows a
     * toast for the first check that fails. When all pass, SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setAsSound(int index,
                            int type) {
        int externalStorageState;
        Intent intent;

        // 1 marks mounted storage; any other state keeps 0 and ends in the no-storage toast.
        externalStorageState = 0;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            externalStorageState = 1;
        if (externalStorageState == 1) {    // mounted
            if (playlist != null) {
                AudioItem item;

                item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    // Live streams are refused, with the sound type's name in the message.
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its label. Other values throw IllegalArgumentException; the
     * callers here pass the three FLAG_SET_ values.
     */
    private String soundTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw(new IllegalArgumentException("Invalid type: " + type));
        }
        return(getString(id));
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so the text is kept and saved even while
        // the view is missing.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean canWrite;

        switch (requestCode) {
            case REQUEST_SETTINGS_CAN_WRITE:
                canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The system may return an empty grantResults array when the request is interrupted, so
        // the length is checked before index 0. pendingTrackIndex holds the playlist index saved
        // by handleStoragePermission.
        switch (requestCode) {
            case REQUEST_CODE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, FLAG_SET_RINGTONE);
                break;
            case REQUEST_CODE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, FLAG_SET_NOTIFICATION);
                break;
            case REQUEST_CODE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, FLAG_SET_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to super, so a later result
        // cannot reuse a stale track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Settings.System.canWrite exists from API 23; older versions skip the check and return true.
     */
    private boolean canWriteSettings() {
        boolean retv;

        retv = true;
        if (Build.VERSION.SDK_INT >= 23)
            retv = Settings.System.canWrite(this);
        return(retv);
    }

    /**
     * Rebuilds the playlist in the background. The expander is set up with the playlist path, the
     * stored modes and this class's name as id, and placed in the manager's static shared slot.
     * The manager is then sent EXPAND with the track resource arrays, the file to save to and
     * SAVE_AFTER_EXPANDING. The refresh spinner starts here and stops on the PLAYLIST_EXPANDED or
     * expanding-error broadcast.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander expander;

        intent = new Intent("com.mivorio.dev588280.app927269.Audio492659.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492659_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio492659/playlist_927269_588280_492659";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The shared slot is filled before the intent is sent; the result comes back through the
        // same slot in PlaylistManagerReceiver.
        Audio492659_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492659_track_files);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492659_track_titles);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492659_track_descriptions);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492659_track_types);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492659_playlist.json");
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Saves the activity's list to the playlist JSON file through the manager service, passing it
     * through the static shared slot that is set just before the SAVE intent.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev588280.app927269.Audio492659.PlaylistManager.action.SAVE", null, this, Audio492659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492659_playlist.json");
        Audio492659_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index, id;
        Intent intent;
        AudioItem selectedItem;
        String shareExtra;
        RecyclerView.Adapter adapter;

        index = item.getItemId();
        if (index == -1)
            return(super.onContextItemSelected(item));
        id = item.getGroupId();
        switch (id) {
            // Stores the item and opens the progress dialog. onPrepareDialog for id 3 starts the
            // lookup, and showTrackInfo later replaces the progress dialog with the info dialog.
            case CONTEXT_GROUP_TRACK_INFO:
                selectedItem = (playlist != null ? playlist.getItem(index) : null);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(3);
                }
                break;
            // Sound actions need write-settings access first. With it, the flow goes straight to
            // the storage permission step; without it, the user is sent to settings and
            // onActivityResult continues.
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        handleStoragePermission(REQUEST_CODE_EXTERNAL_STORAGE_RINGTONE, index);
                    else
                        handleSettingsPermission(REQUEST_CODE_EXTERNAL_STORAGE_RINGTONE, index);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundAllowed) {
                    if (canWriteSettings())
                        handleStoragePermission(REQUEST_CODE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                    else
                        handleSettingsPermission(REQUEST_CODE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                }
                break;
            case CONTEXT_GROUP_ALARM_SOUND:
                if (alarmSoundAllowed) {
                    if (canWriteSettings())
                        handleStoragePermission(REQUEST_CODE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                    else
                        handleSettingsPermission(REQUEST_CODE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                }
                break;
            // Shares the row's listening-to text as plain text. With no playlist or no item, a
            // toast is shown and no share starts.
            case CONTEXT_GROUP_SHARE:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            shareExtra = formatNowPlaying(selectedItem);
                            if (shareExtra.length() == 0)
                                shareExtra = getString(R.string.listening_to, AppNames.getName(this, appTitleId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareExtra);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Both play-now groups start the row through the service.
            case CONTEXT_GROUP_PLAY_IMMEDIATELY_STREAM:
            case CONTEXT_GROUP_PLAY_IMMEDIATELY_DOWNLOAD:
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is current in the service's list, and only
            // when that list is this one.
            case CONTEXT_GROUP_AUDIO_PAUSE:
                if (audioService != null)
                    if (playlist != null)
                        if (playlist.isSameAs(audioService.getPlaylist()))
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                break;
            case CONTEXT_GROUP_AUDIO_STOP:
                if (audioService != null)
                    if (playlist != null)
                        if (playlist.isSameAs(audioService.getPlaylist()))
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                break;
            // Reset rewinds the row. On the service's current track it seeks to 0 and clears the
            // cached progress. On another row it clears only the cached progress, which needs a
            // bound cache service. Rows are redrawn when something changed.
            case CONTEXT_GROUP_RESET:
                if (audioService != null)
                    if (playlist != null) {
                        boolean refresh;
                        refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUrl(index), 0);
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                break;
            // Downloads a cacheable, non-live track with autoplay. The play request is wrapped in
            // a PendingIntent carrying the track index, playlist id, manager prefix, title and a
            // second PendingIntent that reloads the saved playlist, and this PendingIntent is
            // handed to the cache service with the download.
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                        if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep these PendingIntents from
                            // matching earlier ones; the platform treats PendingIntents with equal
                            // intents and request codes as the same and, with flags 0, keeps the
                            // old extras.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = selectedItem.title;
                            Intent intent2 = new Intent("com.mivorio.dev588280.app927269.audio.action.PLAY", null, this, AudioService.class);

                            intent2.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);
                            intent2.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                intent2.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID", currentPlaylist.id);
                            intent2.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX", Audio492659_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty())
                                intent2.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", itemTitle);
                            Intent loadIntent = Audio492659_PlaylistManager.createLoadIntent(this, "Audio492659_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent2.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent playIntent = PendingIntent.getService(this, requestId, intent2, 0);
                            // getService can return null; a toast is then shown and the choice
                            // still counts as handled.
                            if (playIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent starts the
                            // cache service.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(selectedItem.url, false, true, playIntent);
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                }
                break;
            // Downloads without playing; the intent fallback sets AUTOPLAY false.
            case CONTEXT_GROUP_START_DOWNLOAD:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                        if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(selectedItem.url);
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                }
                break;
            // Cancelling needs a bound cache service; without one the choice falls through to the
            // final return true.
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null)
                    if (audioCacheService != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                            return true;
                        }
                    }
                break;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case CONTEXT_GROUP_DELETE_FILE:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(selectedItem.url);
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", selectedItem.url);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return(super.onContextItemSelected(item));
        }
        return(true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode;
        SubMenu shuffleSubMenu;
        MenuItem shuffleModeItem;
        MenuItem repeatMode;
        SubMenu repeatSubMenu;
        MenuItem repeatModeItem;

        shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                shuffleModeItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }
        repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode theMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (theMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatModeItem = repeatSubMenu.findItem(repeatModeId);
                if (repeatModeItem != null)
                    repeatModeItem.setChecked(true);
            }
        }
        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. It is separate from
     * getPreferences(MODE_PRIVATE), which keeps this activity's list position and player state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences retv;

        retv = getSharedPreferences("com.mivorio.dev588280.app927269.AudioActivity", Context.MODE_PRIVATE);
        return retv;
    }

    /**
     * Reads the stored shuffle mode. The stored default is SEQUENTIAL's name, so a non-null
     * preferences object always yields a mode, and the playlist and service fallbacks run only
     * without one. Example: stored "SHUFFLE" gives SHUFFLE; a name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retv;
        SharedPreferences prefs;
        String modeString;

        retv = Playlist.ShuffleMode.SEQUENTIAL;
        prefs = getPrefs();
        modeString = (prefs != null ? prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()) : null);
        if (modeString != null)
            retv = Playlist.ShuffleMode.valueOf(modeString);
        else if (playlist != null)
            retv = playlist.shuffleMode;
        else
            retv = (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        return retv;
    }

    /**
     * Same lookup for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retv;
        SharedPreferences prefs;
        String modeString;

        retv = Playlist.RepeatMode.OFF;
        prefs = getPrefs();
        modeString = (prefs != null ? prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()) : null);
        if (modeString != null)
            retv = Playlist.RepeatMode.valueOf(modeString);
        else if (playlist != null)
            retv = playlist.repeatMode;
        else
            retv = (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        return retv;
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, shuffling when SHUFFLE
     * is chosen. It then redraws the indicator, stores the mode and shows the message if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        Playlist servicePlaylist;

        servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when its order differs from the activity's list.
            // When both are one object, the first shuffle already changed it, so it is not
            // shuffled twice; a null activity list makes the service list shuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true)
                    servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the repeat mode on the service, on the activity's list, on the indicator and in
     * preferences, then shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with the inactive color; SHUFFLE keeps the
     * icon and tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton;
        int drawable;
        int color;

        shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            drawable = R.drawable.ic_shuffle_black_24dp;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(drawable));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    color = indicatorColor;
                    shuffleButton.setImageDrawable(getResources().getDrawable(drawable));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat indicator: OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one
     * icon in the accent, and ALL_TRACKS the repeat icon in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage;
        int drawable;
        int color;

        repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    drawable = R.drawable.ic_repeat_black_24dp;
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    drawable = R.drawable.ic_repeat_one_black_24dp;
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    drawable = R.drawable.ic_repeat_black_24dp;
                    color = accentColor;
                    repeatImage.setImageDrawable(getResources().getDrawable(drawable));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    drawable = R.drawable.ic_repeat_black_24dp;
                    color = indicatorColor;
                    repeatImage.setImageDrawable(getResources().getDrawable(drawable));
                    repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setImageDrawable(getResources().getDrawable(drawable));
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the first completely visible row as listIndex in this activity's preferences, using 0
     * when the layout manager returns -1 because no row is fully visible. The list's playback
     * state and current index are stored with it, and refreshList scrolls back to listIndex.
     */
    private void savePlaylistPosition() {
        int position;
        int firstVisibleItem;
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            position = (firstVisibleItem != -1 ? firstVisibleItem : 0);
            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before the menu is built it
     * only records the request in refreshSpinning, which onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    /**
     * Collapses the refresh action view if there is one, and drops any recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Binds the playlist to the list view and scrolls to the saved row. If the service is known,
     * it also consumes a requested track or a pending load under the same
     * stopped-or-paused-on-another-list rule as onServiceConnected, which covers a playlist that
     * arrives after the service connected.
     */
    private void refreshList() {
        PlaylistAdapter adapter;
        SharedPreferences preferences;
        int listIndex;
        boolean sameList;

        if (recyclerView == null)
            return;
        // The first call creates the adapter; later calls swap the list into the existing adapter.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492659 ));
        else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // listIndex was stored by savePlaylistPosition; it is 0 when nothing was saved.
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (playlistLoadPending) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList))
                    playTrackAt(0);
            }
            else
                return;
            // Reached only after a requested track or a pending load was handled.
            playlistLoadPending = false;
        }
    }

    /**
     * Sets up the controls and the list and restores dialog and title state. It then picks the
     * playlist source: build it now from resources, ask the manager to load the saved file, or
     * wait for a load or expansion already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        Display display;
        boolean justCreated = false;
        String cacheKey;

        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio492659_activity_title);
        // Inflates the music controls layout into the stub; NO_ID leaves the inflated view with
        // the id from its own layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }
        // Buttons missing from the layout are skipped; the rest send clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must provide the recycler view; this call and later ones use it directly.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appTitleId == -1)
            appTitleId = AppNames.getIndex(this);
        // Restores dialog state. justCreated becomes true when the info dialog was showing or a
        // lookup was pending, and that later makes the playlist load with a maximum age of 0.
        if (savedInstanceState != null) {
            justCreated = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = justCreated;
            // Keys match the ones written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            justCreated = (pendingItem != null ? true : justCreated);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent asks for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistLoadPending = false;
        // With no load in progress, an expandable list is loaded from the manager's saved file,
        // and a fixed list is built from the resource arrays and shown at once.
        if (! Audio492659_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio492659_track_types,
                    R.array.Audio492659_track_files );
            if (playlistExpandable) {
                refreshAvailable = true;
                long maxAgeMillis;
                // A normal start accepts a saved file up to one day old; restoring track-info
                // state asks with a maximum age of 0.
                if (! (showingTrackInfo || justCreated))
                    maxAgeMillis = PLAYLIST_MAX_AGE_MILLISECS;
                else
                    maxAgeMillis = 0;
                loadPlaylistFromService(maxAgeMillis);
            }
            else {
                // Fixed list: built synchronously from the four resource arrays, with the stored
                // modes and this class's name as playlist id.
                cacheKey = PLAYLIST_KEY_PREFIX + "playlist_927269_588280_492659";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = cacheKey;
                expander = expander.fromResources(this,
                        R.array.Audio492659_track_files,
                        R.array.Audio492659_track_titles,
                        R.array.Audio492659_track_descriptions,
                        R.array.Audio492659_track_types );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // A load is already running, so no playlist is requested here; only the refresh flags
            // are set, and the result arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio492659_track_types,
                        R.array.Audio492659_track_files);
                refreshAvailable = playlistExpandable;
            }
            // Resumes the spinner if the running job is an expansion.
            if (Audio492659_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is stored when a display is available.
        if (display != null)
            displayRotation = display.getRotation();
        applyToolbarTheme(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is written only while the dialog is showing; otherwise the restore reads the
        // default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        boolean retv = false;

        return retv;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return parentReachability.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int color,
                                        int primaryDarkColor) {
        LinearLayout musicControls;

        // A color of -1 means no swatch: the background is kept and only the theme colors are
        // reapplied.
        if (color != -1) {
            toolbarColor = color;
            musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(primaryDarkColor);
    }

    /**
     * Derives and applies the control tints. With -1, the accent is the toolbar theme's text color
     * when that theme attribute resolves; otherwise the given color is used. indicatorColor is the
     * theme's inactive shade of the accent, or the accent itself when the attribute does not
     * resolve. The play, pause, previous and next buttons and the title and time texts get the
     * accent; the shuffle and repeat indicators get the inactive color.
     */
    private void applyToolbarTheme(int primaryDarkColor) {
        int toolbarThemeResId;

        if (primaryDarkColor == -1) {
            toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context context;

                context = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                accentColor = ThemeUtils.getTextColor(context);
            }
        }
        else
            accentColor = primaryDarkColor;
        indicatorColor = accentColor;
        toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context context;

            context = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            indicatorColor = ThemeUtils.getInactiveColor(context, accentColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean retv = true;

        return retv;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(CONTENT_LAYOUT_ID);
    }

    /**
     * Inflates the options menu. It keeps share as an always-shown icon when shareMenuVisible is
     * set, and keeps refresh only when refreshAvailable is set, starting the spinner if one was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;
        MenuItem share;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again once the base class's delayed ad load has run.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id;
        Intent intent;
        String shareExtra;
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffleMode;
        boolean consume;

        consume = false;
        id = menuItem.getItemId();
        switch (id) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consume = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    consume = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    consume = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    consume = true;
                }
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text when it has a track,
                // otherwise from the activity's current item, and falls back to the app name.
                // Example: now-playing "Song" on a remote item gives the listening_to text for
                // "Song", a space, then the item URL.
                shareExtra = "";
                if (audioService != null && audioService.hasTrack()) {
                    shareExtra = audioService.getNowPlayingText();
                    // The no_track text is not shared as a title.
                    if (shareExtra != null && shareExtra.length() > 0 && !shareExtra.equals(getString(R.string.no_track)))
                        shareExtra = getString(R.string.listening_to, shareExtra);
                    else
                        shareExtra = "";
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (shareExtra.length() > 0)
                            shareExtra += " ";
                        shareExtra += item.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareExtra = formatNowPlaying(playlist.getCurrentItem());
                if (shareExtra.length() == 0)
                    shareExtra = getString(R.string.listening_to, AppNames.getName(this, appTitleId));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareExtra);
                startActivity(intent);
                consume = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // return to it.
                savePlaylistPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                consume = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consume = true;
                break;
        }
        // Choices not consumed here go to the superclass.
        if (! consume)
            if (super.onOptionsItemSelected(menuItem))
                return(true);
        return(consume);
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and player state whenever the screen leaves the foreground.
        super.onPause();
        savePlaylistPosition();
        isRetaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        PlaylistStatus status;

        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            status = Audio492659_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFromService(PLAYLIST_MAX_AGE_MILLISECS);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Object retv;

        // Set here and cleared in onPause.
        isRetaining = true;
        retv = super.onRetainCustomNonConfigurationInstance();
        return retv;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the flag saved in
                                // onSaveInstanceState reports the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts a running lookup, drops the item and
                // removes the dialog so it is recreated next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                return(super.onCreateDialog(id));
        }
        return(dialog);
    }

    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        TextView textView;
        ScrollView scrollView;
        View heading, line, description;

        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while showingTrackInfo is set.
            if (showingTrackInfo)
                if (trackInfoView != null) {
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title shows the track_has_no_title text.
                    if (textView != null)
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    description = trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text of a section are shown together or hidden
                    // together; the album, year, stream and description sections below follow the
                    // same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (description != null) {
                            ((TextView)description).setText(trackInfoArtist);
                            description.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    description = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (description != null) {
                            ((TextView)description).setText(trackInfoAlbum);
                            description.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    description = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (description != null) {
                            ((TextView)description).setText(trackInfoYear);
                            description.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    description = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (description != null) {
                            ((TextView)description).setText(trackInfoShoutcast);
                            description.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    description = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (description != null) {
                            ((TextView)description).setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the dialog's layout,
                            // when the text has its height.
                            scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            // No item to look up: the dialog is removed on a later handler turn, after this
            // prepare call returns.
            if (item == null) {
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
            }
            else if (item.type.isLiveStream()) {
                // Streams whose URL matches lastBadUrl skip the network lookup and show the title
                // and description only.
                if (isNewUrl(item.url)) {
                    pendingItem = item;
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                            showTrackInfo(item, shoutcastInfo);
                        }

                        // Only -1 and -3 keep the failed URL in lastBadUrl, as MetadataCallback does.
                        @Override
                        public void onError(String url, int errorCode) {
                            if (errorCode == -3 || errorCode == -1)
                                lastBadUrl = url;
                        }
                    };
                    // The task runs on the stream URL; its result or error arrives through the
                    // listener above.
                    ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                    metadataTask = task;
                    task.execute(new String[] { item.url });
                }
                else
                    showTrackInfo(item, ShoutcastInfo.empty());
            }
            else {
                // Files and remote tracks use a track-info lookup; the dialog is then filled from
                // the item, with no stream block.
                pendingItem = item;
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo audioInfo) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        AssetFileDescriptor fd;
                        // The asset path is the playlist folder plus the URL when a folder is set.
                        // Example: folder "audio" and URL "a.mp3" open "audio/a.mp3".
                        String filename = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            filename = folder + "/" + filename;
                        fd = getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[] { fd });
                    } catch (IOException e) {
                        // An asset that cannot be opened ends the lookup: task and item are
                        // cleared, and the progress dialog is removed on a later handler turn.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                    }
                }
                else {
                    // Anything else is read from its URL.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    metadataTask = task;
                    task.execute(new String[] { item.url });
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable)
            if (! Audio492659_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only when bound or a bind is pending; unbinding a connection that is not bound
        // throws IllegalArgumentException.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Receivers are unregistered and nulled, so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopTitleBlink();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if (! serviceBound)
            if (! serviceBinding) {
                // Marked before bindService, so a second onStart before the callback does not bind
                // twice.
                serviceBinding = true;
                intent = new Intent("com.mivorio.dev588280.app927269.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if it is not running; the connection
                // callback arrives later.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            // Service broadcasts: state, now-playing text, position, track change and error.
            intentFilter = new IntentFilter("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter localIntentFilter;
            // Results from SetRingtoneService.
            localIntentFilter = new IntentFilter("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
            localIntentFilter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, localIntentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter localIntentFilter;
            // Playlist manager results for loaded, not loaded, saved, expanded and error.
            localIntentFilter = new IntentFilter("com.mivorio.dev588280.app927269.Audio492659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter.addAction("com.mivorio.dev588280.app927269.Audio492659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter.addAction("com.mivorio.dev588280.app927269.Audio492659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter.addAction("com.mivorio.dev588280.app927269.Audio492659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter.addAction("com.mivorio.dev588280.app927269.Audio492659.PlaylistManager.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, localIntentFilter);
        }
        // Resyncs once now; later changes arrive as broadcasts.
        refreshPlaybackUi();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String retv;

        retv = getString(R.string.Audio492659_activity_title);
        return retv;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String retv;

        retv = ANALYTICS_EVENT_TYPE;
        return retv;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean retv;

        retv = false;
        return retv;
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and drops references before the base class tears down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id;
        Intent intent;

        if (view == null)
            return;
        id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // isPlayingCurrentPlaylist also ensures audioService is non-null here.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a confirming toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action;

            action = intent.getAction();
            if (!"com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev588280.app927269.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, and ignores them while the service holds another
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action, stateName, message;
            int position;
            RecyclerView.Adapter adapter;

            action = intent.getAction();
            if (! isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE");
                intent.getIntExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // Stopped resets the bar and time, shows play and stops the blink. A real
                        // title is cleared to empty, while a no_track title stays.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // Playing resyncs everything through refreshPlaybackUi, which also
                        // restarts the progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts the time blink.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    case Preparing:
                        // Preparing shows the new now-playing title and the pause button before
                        // playback starts, with the time at 0:00.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their indicators follow.
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the bar and time; it is ignored while the bar has not
                // been looked up.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped and a real title is
                // showing, the new text is replaced with empty.
                message = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0)
                    message = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        message = "";
                setTrackTitle(message);
            }
            else if ("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action)) {
                // Error text replaces the title when present.
                message = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Adopts playlists sent back by the playlist manager and reacts to its errors; a
     * PLAYLIST_NOT_LOADED answer starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.mivorio.dev588280.app927269.Audio492659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service is bound and holds
                // either no list or one that isSameAs the old activity list. Example: a service
                // holding another screen's list gives false, so that list is not taken away.
                boolean setList = ! (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's static shared slot; a null slot
                // leaves everything unchanged.
                Playlist pending = Audio492659_PlaylistManager.getSharedPlaylist();

                if (pending != null) {
                    playlist = pending;
                    // The stored modes override whatever the saved file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written back to the file after adoption, with the stored modes applied.
                    savePlaylist();
                    if (setList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // If the service is paused on the new list, the time blink resumes.
                    if (audioService != null)
                        if (isPlayingCurrentPlaylist())
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                                if (titleBlinker != null)
                                    titleBlinker.start();
                }
            }
            else if ("com.mivorio.dev588280.app927269.Audio492659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.mivorio.dev588280.app927269.Audio492659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without a save here because the expand request
                // already asked the manager to save afterwards.
                boolean setList = ! (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pending = Audio492659_PlaylistManager.getSharedPlaylist();

                if (pending != null) {
                    playlist = pending;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (setList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after expansion whether or not a list was delivered.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev588280.app927269.Audio492659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev588280.app927269.Audio492659.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only an expanding error changes the screen, by stopping
                // the spinner. valueOf throws for a status name that is not a PlaylistStatus
                // constant.
                String statusName = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback, on a background thread. It walks the activity's playlist, updates cached flags and
     * statuses, starts automatic downloads, and returns whether anything changed so that
     * onPostExecute redraws the rows. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio492659 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean change;
            boolean isSame, isCurrent;
            int count, index;
            String url;
            CacheItem item;
            AudioItem selectedItem, currentItem;
            CacheItem.CacheState status;
            boolean cacheKeepCached, cacheAutoDownload;

            change = false;
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Settings are read once per pass: whether cached files may be kept, and whether
                // queued items download automatically.
                cacheKeepCached = CacheSettings.isStorageAvailable();
                cacheAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, currentItem is an empty item, so no row
                    // counts as current.
                    currentItem = (isSame ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    count = activity.playlist.size();
                    // The loop stops early if the task is cancelled.
                    for (index = 0; index < count && ! isCancelled(); index++) {
                        selectedItem = activity.playlist.getItem(index);
                        if (selectedItem != null) {
                            url = selectedItem.url;
                            isCurrent = selectedItem.matches(currentItem);
                            // Only URLs the cache service has records for are checked.
                            if (activity.audioCacheService.isLoaded(url)) {
                                item = activity.audioCacheService.getItem(url);
                                if (item.cached) {
                                    // A flagged item loses its cached flag when storage is
                                    // unavailable or its file is gone.
                                    if (! (cacheKeepCached && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setFlag(url, false);
                                        change = true;
                                    }
                                }
                                else if (item.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheKeepCached && activity.cachedFileExists(item.fileName))
                                        activity.audioCacheService.setFlag(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    change = true;
                                }
                                status = item.status;
                                // Queued items start downloading when automatic download is on and
                                // the track is cacheable and not live.
                                if (cacheAutoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (selectedItem.isCacheable() && ! selectedItem.type.isLiveStream())
                                        activity.audioCacheService.download(selectedItem.url);
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (! isSame || ! isCurrent) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        change = true;
                                    }
                                }
                            }
                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. In other states the row is left
                            // unchanged and no change is counted.
                            if (isSame && isCurrent) {
                                if (activity.audioService.isPlaying())
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                else if (activity.audioService.isPaused())
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                change = true;
                            }
                        }
                    }
                }
                else {                              // No audio service
                    count = activity.playlist.size();
                    for (index = 0; index < count && ! isCancelled(); index++) {
                        selectedItem = activity.playlist.getItem(index);
                        if (selectedItem != null) {
                            url = selectedItem.url;
                            if (activity.audioCacheService.isLoaded(url)) {
                                item = activity.audioCacheService.getItem(url);
                                if (item.cached) {
                                    if (! (cacheKeepCached && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setFlag(url, false);
                                        change = true;
                                    }
                                }
                                else if (item.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheKeepCached && activity.cachedFileExists(item.fileName))
                                        activity.audioCacheService.setFlag(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    change = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed for onPostExecute.
            return new Boolean(change);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled pass leaves the view alone.
            if (! isCancelled())
                if (changed)
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter;
                        adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
        }
    }
}
