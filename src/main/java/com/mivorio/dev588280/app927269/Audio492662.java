/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService. A control
 * bar with play/pause, previous/next, a seek bar, time labels and shuffle/repeat toggles follows
 * the service's state. The playlist is either loaded or expanded by Audio492662_PlaylistManager,
 * which answers through local broadcasts to PlaylistManagerReceiver, or built at once from
 * resource arrays when it is not expandable. onStart binds the service and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so the service-backed UI
 * is live only between those two calls. Row context menus set a track as a ringtone after settings
 * and storage permissions, share a description, manage the download cache, or fetch metadata in
 * background tasks whose results fill a track-info dialog.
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
 * The activity is its own click listener for the control bar, and its own item-click and
 * context-menu listener for the PlaylistAdapter that refreshPlaylistView creates. Every row action
 * therefore passes through onItemClick, onCreateContextMenu and onContextItemSelected below.
 */
public class Audio492662 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Context-menu group ids; onContextItemSelected switches on them. RINGTONE, NOTIFICATION and
     * ALARM are also used as the permission request codes in checkRingtonePermission and
     * onRequestPermissionsResult. They must therefore stay distinct from any request code the base
     * class handles in its own onRequestPermissionsResult.
     */
    private static final int MENU_CONTEXT_RINGTONE = 1;
    private static final int MENU_CONTEXT_NOTIFICATION = 2;
    private static final int MENU_CONTEXT_ALARM = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_TRACK_INFO = 6;
    private static final int MENU_CONTEXT_PLAY_LATER = 11;
    private static final int MENU_CONTEXT_DOWNLOAD_AUDIO = 12;
    private static final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_PLAY = 14;
    private static final int MENU_CONTEXT_PLAY_AT = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_SEEK_START = 18;
    private static final int MENU_CONTEXT_DELETE_AUDIO = 19;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * TRACK_INFO shows the gathered text fields, and preparing GETTING_TRACK_INFO is what starts
     * the metadata fetch.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * Shared-preferences file holding the shuffle and repeat modes as enum constant names;
     * getShuffleMode and getRepeatMode parse them back with valueOf. The scroll index, player
     * state and current track keys below are written instead to the activity's own getPreferences
     * file by savePlaybackState.
     */
    private static final String PREFS_NAME = "com.mivorio.dev588280.app927269.AudioActivity";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Intent extra naming a track index to start once both the service and the playlist are ready.
     * onCreate reads it into autoPlayTrack, with -1 meaning none.
     */
    private static final String EXTRA_TRACK_INDEX = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Bundle key under which pendingItem is saved. If the activity is recreated while metadata is
     * being fetched, onCreate restores the item and the progress dialog's preparation starts the
     * fetch again.
     */
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    static private boolean defaultEnabled = true;
    /**
     * Resource index for the application name, resolved once in onCreate through
     * AppNames.getIndex. It supplies the fallback share text when nothing better describes the
     * track.
     */
    int appNameResId = -1;
    /**
     * Text shown by the track-info dialog. showTrackInfo or the metadata listener fills these
     * fields, and they are written to and read back from the instance state so the dialog shows
     * the same content after recreation.
     */
    String trackTitle;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata is being fetched. It is set when the track-info menu entry is chosen and
     * cleared when a result arrives, the fetch fails or the progress dialog is cancelled. A null
     * value makes the progress dialog close itself on preparation.
     */
    AudioItem pendingItem;
    /**
     * Stream URL whose Shoutcast lookup last reported error code -1 or -3. isNewUrl returns false
     * for it, so asking again for the same stream skips the network lookup and shows the dialog
     * without Shoutcast details.
     */
    volatile String lastBadUrl;
    private static MivorioActivity.AnalyticsHelper activityHelper = new MivorioActivity.AnalyticsHelper();
    String trackAlbum;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is captured in
     * onSaveInstanceState while the dialog shows, restored in onCreate, reset to 0 for each new
     * result, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Running metadata task, or null. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo, onTrackInfo and the asset-open failure path.
     */
    MetadataTask trackInfoTask;
    private int toolbarColor;
    private String statusText;
    /**
     * Context-menu action and row waiting on a permission answer; both are -1 when nothing is
     * pending. onActivityResult replays the request only when both are set, and each denial or
     * finish path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Service instance taken from the binder in onServiceConnected and dropped in onDestroy. Most
     * methods check it for null, because it is absent before the first connection.
     */
    private AudioService audioService;
    /**
     * Cache service, set only by cacheServiceConnection. While it is null, the download and delete
     * actions fall back to starting AudioCacheService with an intent, and CacheSyncTask reconciles
     * nothing.
     */
    private AudioCacheService cacheService;
    /**
     * One Toast reused by showToast, so quick successive messages replace each other's text
     * instead of queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * Local-broadcast receivers, non-null exactly while registered. onStart registers each only
     * when its field is null, and onStop unregisters and nulls it, which keeps registration
     * one-to-one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    /**
     * Tints for the control bar. applyThemeColors replaces both from the toolbar theme or swatch
     * before they matter; inactiveColor greys the shuffle and repeat icons when those modes are
     * off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. serviceBinding
     * is true from a bindService call until onStop. Together they keep onStart from binding twice
     * and tell onStop whether an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Views cached lazily through findViewById. trackTitleView and seekBar are nulled in onStop,
     * and trackTitleView also in playTrack, so the next access looks the view up again.
     */
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Feature switches deciding which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on the matching group. With the values set here only share is
     * offered, while ringtone, notification and alarm stay hidden.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * True when the playlist comes from the playlist manager's load/expand path rather than
     * straight from resources. It decides whether onStop saves the playlist and whether onRestart
     * reloads it, and it survives recreation through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist. onCreate sets it
     * false, and it is consumed by onServiceConnected or refreshPlaylistView, whichever sees both
     * first.
     */
    private boolean autoPlayPending;
    /**
     * Visibility the next blinker tick gives the current-time label. It flips on each tick, so the
     * label alternates between shown and hidden while playback is paused.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingCacheTask;
    /**
     * Playlist shown in the list; it may be the very instance the service plays (see
     * onServiceConnected). It stays null until a resource build or a PLAYLIST_LOADED/EXPANDED
     * broadcast supplies it, so every user must check for null.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set when the framework retains a non-configuration instance and reset in onPause.
     */
    private boolean configRetained;
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel listeners reset it.
     * onCreate reads it back to load the playlist with a zero max age, and onPrepareDialog skips
     * filling when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Keeps the refresh action in the options menu. It is true whenever the playlist is expandable
     * and survives recreation through the instance state.
     */
    private boolean needRefresh;
    /**
     * refreshItem is the refresh action once the menu exists. refreshSpinning records a busy state
     * requested before the menu existed, so onCreateOptionsMenu can start it when the item
     * appears.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    /**
     * Background cache reconciliation, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Handler bound to the thread that creates the activity, the main thread. Metadata callbacks
     * post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from EXTRA_TRACK_INDEX, or -1. It is reset to -1 after its first attempt in
     * onServiceConnected or refreshPlaylistView, whether or not it played, so a later reconnection
     * never replays it.
     */
    private int autoPlayTrack = -1;
    /**
     * Content view of the track-info dialog. It is inflated in onCreateDialog, filled in
     * onPrepareDialog, and read in onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Runs when AudioService binds. It refreshes the UI and resumes blinking if this list is
     * paused, reconciles the service's playlist with the local one, and finally honours any
     * pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // The binder hands the service over through serviceRef; the null checks that follow
            // cover a reference whose get() yields null.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused service still playing this list restarts the blinking time label, as the
            // Paused branch of AudioServiceReceiver does.
            if ((audioService != null) && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Reconciliation needs both a local playlist and the service. If the playlist is still
            // loading, PlaylistManagerReceiver performs the same hand-over when it arrives.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service holds no tracks yet, so it receives the local list without starting:
                // startIndex 0 and auto-start off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // The service already plays an equivalent list, so the activity adopts the
                    // service's instance. Both then share one current index and playback state,
                    // and the adapter is repointed so the rows show that shared state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    // The requested track starts only when the service is stopped, or paused on
                    // another list. Example: launched with AutoPlayTrack=3 while the service plays
                    // a different list, the service is neither stopped nor paused, so nothing
                    // plays, yet autoPlayTrack is still reset to -1.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the saved preferences rather than the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * When the cache service binds, it is pointed at its current cache file and asked to merge in
     * this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMerge("Audio492662_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // A cache task tied to the lost service cannot continue, so the reference is dropped
            // with the binding.
            pendingCacheTask = null;
        }
    };
    /**
     * Each blinker tick toggles the current-time label, not the title, between visible and hidden.
     * stopTitleBlink ends the cycle and forces the label visible, so a stop never leaves it
     * hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and the current-time label, then re-posts
     * itself on the seek bar one second later while the service is still playing. When playback
     * stops the chain ends, and updatePlayerUi posts it again on the next Playing state.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // Position and duration share one unit, since updatePlayerUi sets the bar's maximum
            // from getDuration.
            int currentPos = audioService.getPosition();
            // A position of -1 means the service has none yet; the label then shows 0:00 instead
            // of formatting -1.
            if (currentPos != -1) {
                seekBar.setProgress(currentPos);
                setTimeCurrent(TimeFormatter.format(currentPos));
            } else {
                seekBar.setProgress(currentPos);
                setTimeCurrent("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Builds the share text "listening to …" for one item. The title falls back to the URL, and in
     * that case nothing else is added. Otherwise album, artist and year that are non-empty follow
     * in parentheses, comma-separated in that order, and a remote item appends its URL. Example:
     * title "Song", artist "Band", year "1999", remote URL U gives the listening_to format filled
     * with "Song (Band, 1999) U".
     */
    private String describeItem(AudioItem item) {
        final Audio492662 activity = this;

        String text = "";
        // A null item still yields the format string, filled with an empty track text.
        if (item == null) {
            return activity.getString(R.string.listening_to, text);
        }

        String title = item.title;
        // No title: the URL, or an empty string, stands in, and the early return skips both the
        // parentheses and the second URL that the isRemote step would append.
        if ((title == null) || (title.length() <= 0)) {
            title = item.url;
            if ((title == null) || (title.length() <= 0)) {
                title = "";
            }
            text = title;
            return activity.getString(R.string.listening_to, text);
        } else {
            text = title;
        }

        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses appear only when at least one field is present, so a bare title stays bare.
        // Example: album "A" with no artist or year gives "T (A)".
        if (hasAlbum || hasArtist || hasYear) {
            text += " (";
            if (hasAlbum) {
                text += album;
                if (hasArtist) {
                    text += ", ";
                    text += artist;
                }

                if (hasYear) {
                    text += ", ";
                    text += year;
                }
            } else if (hasArtist) {
                text += artist;
                if (hasYear) {
                    text += ", ";
                    text += year;
                }
            } else if (hasYear) {
                text += year;
            }
            text += ")";
        }

        // Remote items also carry their URL after a space, so the recipient gets a link.
        if (item.isRemote()) {
            if (text.length() > 0) {
                text += " ";
            }
            text += item.url;
        }

        return activity.getString(R.string.listening_to, text);
    }

    /**
     * Sets the track as a sound when storage write access is already granted, and otherwise asks
     * for it. The request code is the menu group, so onRequestPermissionsResult can map the answer
     * back to a sound type using the stored pendingRequestIndex. It is reached either directly
     * from the context menu or from onActivityResult after write-settings access was granted.
     */
    private void checkRingtonePermission(int type, int index) {
        final Audio492662 activity = this;

        // store parameters in case user agrees to permission
        pendingRequestType = type;
        pendingRequestIndex = index;
        // Without this storage grant the sound file could not be written, so the flow stops here
        // until the user answers.
        int hasWriteStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, a rationale dialog comes first, and only its OK button
            // makes the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            default:
                                // Prevent from being stuck in a pending state.
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Prevent from being stuck in a pending state.
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });

            } else {
                // First-time request, made without a rationale.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held, so the sound is set at once. The type picks the
            // RingtoneManager constant, and any other type does nothing.
            switch (type) {
                case MENU_CONTEXT_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_CONTEXT_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_CONTEXT_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request has finished either way, so no later permission callback replays it.
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAge in
     * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand from resources instead.
     */
    private void loadPlaylistFile(long maxAge) {
        final Audio492662 activity = this;

        Intent loadIt = new Intent("com.mivorio.dev588280.app927269.Audio492662.PlaylistManager.action.LOAD", null, this, Audio492662_PlaylistManager.class);
        loadIt.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492662_playlist.json");
        loadIt.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        activity.startService(loadIt);
    }

    /**
     * Fills the track-info fields from an item and optional Shoutcast data, then swaps the
     * progress dialog for the info dialog. The work is posted to the handler so dialog calls run
     * on its thread. Clearing the task and pendingItem first means a later preparation of the
     * progress dialog closes it instead of fetching again.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    String title = item.title;
                    // Shoutcast details are skipped when info is null or is the object
                    // ShoutcastInfo.empty() returns, compared by reference.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        final String linefeed = System.getProperty("line.separator");
                        // A known song title goes under the item title after a blank line.
                        // Example: item "Radio X" playing "Tune" gives "Radio X", two line
                        // separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            title += linefeed + linefeed + info.getSongTitle();
                        }

                        // Five lines follow: online status, current and unique listeners, peak,
                        // maximum, and bitrate, each taken from the info fields through a
                        // formatted string resource.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += linefeed;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += linefeed;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += linefeed;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += linefeed;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are blanked because stream data carries none, so the
                    // dialog hides those sections. The scroll offset restarts at the top.
                    trackTitle = title;
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle toggle. SHUFFLE uses activeColor and keeps the current drawable, while
     * SEQUENTIAL and any other value reset the drawable and use inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, stores the mode and optionally toasts msgText. Shuffling reorders each list, so it
     * runs only when switching to SHUFFLE; switching back changes the mode field alone.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msgText) {
        Playlist servicePlaylist = null;

        // With no playlist yet, the mode lives only in the preference and is applied when a
        // playlist is loaded or built.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's copy is shuffled separately only when its order differs from the freshly
        // shuffled local list, so a list whose order already matches is not shuffled a second
        // time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so getShuffleMode reads the new value straight away, for
        // example in onPrepareOptionsMenu.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((msgText != null) && (msgText.length() > 0)) {
            showToast(msgText);
        }
    }

    /**
     * Shows the repeat mode: OFF is the plain repeat icon, greyed. ONE_TRACK is the repeat-one
     * icon and ALL_TRACKS the plain icon, both in activeColor. Any other value gets the greyed
     * plain icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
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
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and the local playlist, updates the icon, stores the
     * mode and optionally toasts msgText. Unlike shuffle, the service receives it through its own
     * setter instead of through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((msgText != null) && (msgText.length() > 0)) {
            showToast(msgText);
        }
    }

    /**
     * Permission explanation dialog. OK and Cancel share one click listener, which tells them
     * apart by the button code, while back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when `playing` is true and the
     * service holds this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingPlaylist = (playing && isServicePlayingPlaylist());

        // Buttons are looked up lazily, because this can run before onCreate has wired them, for
        // example through an early service broadcast.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists where the
     * service maps that name. Without the service it reports false, as if the file were gone.
     */
    private boolean cachedFileExists(String path) {
        return (cacheService != null)
                && (path != null)
                && (path.length() > 0)
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null URL or the last URL whose Shoutcast lookup failed, true otherwise. The
     * progress dialog uses it to avoid repeating a lookup that just failed for the same stream.
     */
    private boolean isNewUrl(String url) {
        if ((url == null) || (url.equals(lastBadUrl))) {
            return false;
        }

        return true;
    }

    /**
     * Asks the user to allow changing system settings, which setting a sound requires on newer
     * platforms. OK opens the system screen for this package with request code 50;
     * onActivityResult then continues into checkRingtonePermission for storage access.
     */
    private void requestWriteSettingsPermission(int type, final int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI makes the settings screen open on this app's entry
                        // instead of the full list.
                        Intent it = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        it.setData(Uri.parse("package:com.mivorio.dev588280.app927269"));
                        startActivityForResult(it, 50);
                        break;

                    default:
                        // Prevent from being stuck in a pending state.
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                // Prevent from being stuck in a pending state.
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service. The service is left alone when it plays a
     * list that is neither the current local one nor the same list as newPlaylist. Otherwise the
     * service's current track index and playback state carry over into newPlaylist before it is
     * installed, so playback continues on the right row.
     */
    private void synchronizeServicePlaylist(Playlist newPlaylist) {
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }

        // A service with no playlist at all skips the carry-over and simply receives newPlaylist
        // below.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's list equals the activity's current list, the new list is taken as
            // is and only the playback state is copied.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // Carry the service's current track over to the new playlist.
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only while it still points at the item the
                // service is playing; otherwise the item is searched in the new list, first as an
                // item, then by URL. Example: index 2 but a different current item leads to a
                // search, and if neither search finds it the index stays -1.
                if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                    } else {
                        index = -1;
                    }
                }

                // An unknown track (-1) leaves newPlaylist's own current index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Copying the state lets savePlaybackState record what the service is actually doing.
            newPlaylist.playbackState = audioService.getState();
        }

        // startIndex 0 clears any pending restart position on the service.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // Created once with empty text, because only setText changes between messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets activeColor and inactiveColor, then tints the control bar. A toolbarTextColor of -1
     * means no swatch colour was given, so the active colour comes from the toolbar theme's text
     * colour. The inactive colour is derived from the theme and the active colour when the theme
     * is known, and otherwise equals the active colour.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int resID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resID != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resID));
            }
        } else {
            activeColor = toolbarTextColor;
        }
        // Start from the active colour so that a missing toolbar theme leaves both colours equal.
        inactiveColor = activeColor;
        int resID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resID != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resID), activeColor);
        }

        ImageView view;

        view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start greyed here; updateShuffleIcon and updateRepeatIcon switch them
        // to activeColor when their mode is on.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for one row after checking, in order: mounted external storage, a
     * playlist, a valid index, a non-live item, and, for the ringtone type only, a phone radio.
     * Each failed check shows its own long toast instead. SetRingtoneReceiver receives the
     * service's outcome.
     */
    private void setRingtone(int index, int ringtoneType) {
        final Audio492662 activity = this;

        // The sound is written to external storage, so nothing can be set while it is unmounted.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selected = null;
                if (playlist.isValidIndex(index)) {
                    selected = playlist.getItem(index);
                }

                if (selected != null) {
                    AudioSource selectedSrc = selected.type;
                    // A live stream has no fixed file to copy, so it cannot become a sound.
                    if (selectedSrc.isLiveStream()) {
                        Toast.makeText(activity, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(activity,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The playlist folder travels with the item, so the service can locate the
                        // track's file.
                        Intent it = new Intent(activity, SetRingtoneService.class);
                        it.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", selected);
                        it.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        it.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        activity.startService(it);
                    }
                } else {
                    Toast.makeText(activity, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(activity, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time label on first use and ignores the call while the layout lacks it.
     */
    private void setTimeTotal(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Starts one row. It sets the local current index, hands the whole playlist to the service and
     * sends the play action with the index. The item is taken from the adapter, so a row index the
     * adapter cannot resolve, or a missing service, returns without playing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        // The adapter must already be set; refreshPlaylistView creates it before any row can be
        // clicked.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if ((audioItem == null) || (audioService == null)) {
            return;
        }

        // The full list goes to the service, so next, previous and repeat work within this
        // playlist.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        // The intent uses the service's own action and class, so it reaches whichever service
        // instance is bound.
        Intent it = new Intent(audioService.getPlayAction(), null, Audio492662.this, audioService.getClass());
        it.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);
        startService(it);

        // Dropping the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;
        // A present audioService with serviceBound false means the connection was lost; binding
        // with the same intent brings onServiceConnected back to refresh the UI.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(it, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * Looks up the current-time label on first use and ignores the call while the layout lacks it.
     */
    private void setTimeCurrent(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Lower-cases "Audio", giving "audio_event".
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Only the three types above are
     * valid; anything else throws IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is stored even when the view is missing, because it is saved in the instance
     * state and compared with the no_track placeholder elsewhere.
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
     * Rebuilds the playlist from resources through the playlist manager. A skeleton playlist
     * carrying the path, saved modes and this class's name as id is parked in the manager. The
     * expand request then names the four resource arrays and asks the manager to save afterwards.
     * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent it = new Intent("com.mivorio.dev588280.app927269.Audio492662.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492662_PlaylistManager.class);

        // The expander's mode fields are copied from the saved preferences, so the expanded list
        // starts with the user's current choices.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio492662/" + "playlist_927269_588280_492662";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The manager reads this parked playlist as the base for expansion, so it must be set
        // before the service starts.
        Audio492662_PlaylistManager.setLoadedPlaylist(expander.build());

        it.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492662_track_files);
        it.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492662_track_titles);
        it.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492662_track_descriptions);
        it.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492662_track_types);
        it.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492662_playlist.json");
        it.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(it);
        // Enters the refresh action's busy state until stopRefreshAnimation runs on expand or
        // error.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list and then handles pending auto-play. The adapter is
     * created on the first call and repointed afterwards. The saved scroll position is reapplied
     * on each call.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity as both the click listener and the context-menu
        // listener, plus the row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492662));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the row index savePlaybackState stored in the activity's own preferences,
        // defaulting to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // Auto-play needs both the list and the service; if the service is still missing,
        // onServiceConnected handles the request later.
        if ((playlist == null) || (audioService == null)) {
            return;
        }

        // An explicit track index wins over autoPlayPending. Either starts only when the service
        // is stopped, or paused on a different list. Example: the service is paused on this same
        // list, so nothing starts and the user's paused position is kept.
        boolean isSame = false;
        if (autoPlayTrack >= 0) {
            isSame = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isSame)) {
                playTrack(autoPlayTrack);
            }
            // The explicit index is used once, whether or not it started.
            autoPlayTrack = -1;

        } else if (autoPlayPending) {
            isSame = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isSame)) {
                playTrack(0);
            }
        } else {
            // Nothing pending, so autoPlayPending is left untouched.
            return;
        }

        // Reached from both pending branches, so the request is consumed even when the service
        // state blocked playback.
        autoPlayPending = false;
    }

    /**
     * Shuffle and repeat live in this named preferences file, apart from the activity-private file
     * used for scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Saved repeat mode, defaulting to OFF when never stored. valueOf throws on a stored name that
     * matches no constant. The fallback to the playlist, then the service, then OFF applies only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Saved shuffle mode, defaulting to SEQUENTIAL when never stored; it parses and falls back the
     * same way getRepeatMode does.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Records the first fully visible row and, when a playlist exists, its playback state and
     * current index. -1 from the layout manager (no row fully visible) is stored as 0. Nothing is
     * written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LIST_INDEX, firstItem);
                    if (playlist != null) {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, a local playlist exists, and the service's playlist is
     * the same list. The control bar and AudioServiceReceiver react only in this case, so
     * broadcasts about another screen's list are ignored.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * On API 23 and later, changing system settings is a special access the user grants in
     * Settings, so canWrite is asked. Earlier releases grant it at install time, so the method
     * returns true there.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Returns false only when TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager is treated as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if ((telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the refresh action's expanded busy view. Before the options menu exists, only the wish
     * is recorded in refreshSpinning, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears the recorded wish, so a late menu creation does not start a spinner that was
     * already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the whole control bar from the service. It looks the seek bar up again on each
     * call, because onStop drops it. When the service plays this list, it enables and fills the
     * bar, times and title and installs the seek listener. Otherwise it disables and zeroes
     * everything.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Reading the service before it is connected, or while it plays another list, would
            // show someone else's track, so that case falls to the reset branch.
            if ((audioService != null) && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is unset or shows the no_track
                    // placeholder, so an error message or restored text is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Position -1 leaves the bar at 0 and the label at 0:00; the duration below is
                    // treated the same way.
                    int currentPos = audioService.getPosition();
                    String timeString = "0:00";
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        timeString = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent(timeString);
                    currentPos = audioService.getDuration();
                    timeString = "0:00";
                    if (currentPos != -1) {
                        timeString = TimeFormatter.format(currentPos);
                    }
                    setTimeTotal(timeString);

                    // Starts the once-a-second progressUpdater chain, which stops re-posting
                    // itself when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onProgressChanged(SeekBar seekBar, int progress,
                                                            boolean fromUser) {
                        // Only user drags seek; the updater's own setProgress calls arrive with
                        // fromUser false, so they never cause a seek. The label follows the drag
                        // even when the service plays another list.
                        if (fromUser && (audioService != null)) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                });

                // Once the service is known to play this list, the button state depends only on
                // whether it is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                // The placeholder is written when the service is connected, or when no status
                // exists yet; otherwise restored text stays until the service answers.
                if (audioService != null || statusText == null) {
                    setTrackTitle(getString(R.string.no_track));
                }
                // The blinking label is forced visible, so a reset bar never shows a hidden time.
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Parks the current playlist in the manager and asks it to save to the JSON file;
     * PLAYLIST_SAVED or an ERROR broadcast reports the result.
     */
    private void savePlaylist() {
        final Audio492662 activity = this;

        Intent saveIt = new Intent("com.mivorio.dev588280.app927269.Audio492662.PlaylistManager.action.SAVE", null, this, Audio492662_PlaylistManager.class);
        saveIt.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492662_playlist.json");
        // The manager saves the parked playlist, so it must be set before the intent is sent.
        Audio492662_PlaylistManager.setLoadedPlaylist(playlist);
        activity.startService(saveIt);
    }

    /**
     * Stops blinking only once the label exists, and then forces it visible so a stop mid-cycle
     * never leaves it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492662_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper in "material" navigation mode.
     */
    @Override protected boolean isParentReachable() {
        String navigationMode = "material";

        return activityHelper.isParentReachable(this, navigationMode);
    }

    /**
     * Class names of possible parent screens, from a string-array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called with the toolbar's derived colours. A background of -1 means no colour, and the
     * control bar keeps its own. The text colour goes on to applyThemeColors, where -1 means
     * theme-derived.
     */
    @Override protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout;
            layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Tapping a row plays it. Negative positions, such as RecyclerView.NO_POSITION (-1) from a row
     * being removed, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. The row position is the item id and the action is the group id, which
     * is how onContextItemSelected recovers both. An item without data still gets the generic
     * header and the enabled actions, but no track-info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            AudioItem audioItem = null;

            audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If access is now granted and a
     * request is stored, the flow continues with the storage check; if the user returned without
     * granting it, the pending request is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode,
                                              Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingRequestIndex != -1)) {
                        checkRingtonePermission(pendingRequestType, pendingRequestIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control-bar clicks by view id; a null view, or an id none of the branches knows,
     * does nothing.
     */
    @Override public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the local playlist to the service and plays its current index, or 0 without a
        // playlist, using player type 0. Without a service the click is ignored.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent it = new Intent(audioService.getPlayAction(), null, Audio492662.this, audioService.getClass());
                it.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                it.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                startService(it);
            } else {
                return;
            }

            String eventName = getEventName();
            String eventLabel = getActivityTitleForAnalytics();
            return;
        }

        // Pause and stop send the matching action to whichever playlist the service has, not only
        // this one.
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent it = new Intent(audioService.getPauseAction(), null, Audio492662.this, audioService.getClass());
                startService(it);
                return;
            }

            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent it = new Intent(audioService.getStopAction(), null, Audio492662.this, audioService.getClass());
                startService(it);
                return;
            }

            return;
        }

        // While the service plays this list, previous is its job. Otherwise only the local current
        // index moves back and the rows redraw, with no playback.
        if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                Intent it = new Intent(audioService.getPrevAction(), null, Audio492662.this, audioService.getClass());
                startService(it);
                return;
            }

            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Next follows the same pattern as previous, moving the local index forward with reason
        // MANUAL when the service is not playing this list.
        if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent it = new Intent(audioService.getNextAction(), null, Audio492662.this, audioService.getClass());
                startService(it);
                return;
            }

            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Toggles between SEQUENTIAL and SHUFFLE, based on the saved mode rather than on the
        // service's.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode newMode;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting the new mode each time; any other
        // stored value leaves it unchanged.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode newMode = getRepeatMode();
            switch (newMode) {
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, getString(R.string.repeating_current_song));
                    break;

                default:
                    break;
            }
            return;
        }
    }

    /**
     * Handles row context actions. The item id is the row position and the group id the action,
     * both set in onCreateContextMenu. An id of NO_POSITION, or an unknown group, goes to the base
     * class; any known group returns true, even when its branch did nothing.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        final Audio492662 activity = this;

        int position;

        position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_CONTEXT_RINGTONE:
                if (ringtoneEnabled) {
                    // Sound actions first need write-settings access, then storage access. Both
                    // paths store the group and position, so the flow can resume after each system
                    // prompt.
                    if (canWriteSettings()) {
                        checkRingtonePermission(MENU_CONTEXT_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_CONTEXT_RINGTONE, position);
                    }
                    return true;
                }
                break;

            case MENU_CONTEXT_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(MENU_CONTEXT_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(MENU_CONTEXT_NOTIFICATION, position);
                    }
                    return true;
                }
                break;

            case MENU_CONTEXT_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(MENU_CONTEXT_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(MENU_CONTEXT_ALARM, position);
                    }
                    return true;
                }
                break;

            // Shares describeItem's text for the row through a plain-text send intent, falling
            // back to the app name when the text is empty. Problems show a long toast instead.
            case MENU_CONTEXT_SHARE: {
                Intent intent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            String text = describeItem(selected);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(activity, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(activity, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
            }
            break;

            // Track info only records the item and shows the progress dialog; onPrepareDialog for
            // that dialog starts the actual fetch.
            case MENU_CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        pendingItem = selected;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Play later downloads a cacheable, non-live item and plays it when done. It builds a
            // PendingIntent that plays this row in this playlist. That intent carries the playlist
            // id, the manager prefix, the title and a second PendingIntent that reloads the saved
            // playlist JSON, so playback can start even if this screen is gone.
            case MENU_CONTEXT_PLAY_LATER: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator.next() keep the PendingIntents for
                        // different rows apart, since the system matches otherwise-equal
                        // PendingIntents by request code.
                        int cacheId = IdGenerator.next();
                        PendingIntent playPendingIntent;
                        final Playlist targetPlaylist = playlist;
                        String msgText = audioItem.title;
                        Intent it;
                        it = new Intent("com.mivorio.dev588280.app927269.audio.action.PLAY", null, Audio492662.this, AudioService.class);
                        it.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", position);
                        it.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null) {
                            it.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID", targetPlaylist.id);
                        }
                        it.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX", Audio492662_PlaylistManager.getActionPrefix());
                        if ((msgText != null) && !msgText.isEmpty()) {
                            it.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", msgText);
                        }
                        Intent loadIt = Audio492662_PlaylistManager.createLoadIntent(this, "Audio492662_playlist.json");
                        // The load intent lets the player rebuild the playlist from the saved file
                        // before playing the index.
                        it.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIt, 0));

                        playPendingIntent = PendingIntent.getService(this, cacheId, it, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the URL and the play intent directly;
                            // otherwise the same request travels to AudioCacheService as a
                            // DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                            } else {
                                it = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                it.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", audioItem.url);
                                it.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true);
                                it.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(it);
                            }

                            String eventName = getEventName();
                            String eventLabel = getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
            break;

            // Download only: cacheable, non-live items are queued without autoplay, directly when
            // the service is bound, else through a DOWNLOAD intent.
            case MENU_CONTEXT_DOWNLOAD_AUDIO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        final boolean autoSelect = false;
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                            return true;
                        } else {
                            Intent it = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            it.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", audioItem.url);
                            it.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", autoSelect);
                            startService(it);
                            return true;
                        }
                    }
                }
            }
            break;

            // Cancelling needs a bound cache service; without one the entry falls through and is
            // still reported as handled.
            case MENU_CONTEXT_CANCEL_DOWNLOAD: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                }
            }
            break;

            // Play and play-at both start the row through playTrack.
            case MENU_CONTEXT_PLAY:
            case MENU_CONTEXT_PLAY_AT: {
                playTrack(position);
                String eventName = getEventName();
                String eventLabel = getActivityTitleForAnalytics();
                return true;
            }

            // Pause, stop and rewind apply only when the service plays this list and the row is
            // its current track. The pending restart is reset first, so the service does not
            // resume the track on its own.
            case MENU_CONTEXT_PAUSE: {
                if ((audioService != null) && (playlist != null)) {
                    boolean canPlayAt = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (canPlayAt) {
                        // Reset the pending restart.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Pause the audio player.
                        Intent it = new Intent(audioService.getPauseAction(), null, Audio492662.this, audioService.getClass());
                        startService(it);
                        return true;
                    }
                }
            }
            break;

            case MENU_CONTEXT_STOP: {
                if ((audioService != null) && (playlist != null)) {
                    boolean canPlayAt = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (canPlayAt) {
                        // Reset the pending restart.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Stop the audio player.
                        Intent it = new Intent(audioService.getStopAction(), null, Audio492662.this, audioService.getClass());
                        startService(it);
                        return true;
                    }
                }
            }
            break;

            // Rewind seeks the service to 0 when the row is the current track, and in every case
            // also resets the cached progress for the row's URL when the cache service is bound.
            // The rows redraw whenever either happened.
            case MENU_CONTEXT_SEEK_START: {
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    boolean canPlayAt = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (canPlayAt) {
                        // Reset the pending restart.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Rewind the audio player.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

            // Deletes the row's cached file, directly through the bound cache service or else
            // through a DELETE intent.
            case MENU_CONTEXT_DELETE_AUDIO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                            return true;
                        } else {
                            Intent it = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            it.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", audioItem.url);
                            startService(it);
                            return true;
                        }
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
     * Sets up the screen, then obtains a playlist in one of three ways. If the manager is idle and
     * the list is expandable, the saved file is loaded. If the list is not expandable, it is built
     * from resources at once. If the manager is busy, the activity waits for its broadcast,
     * showing the refresh spinner while it expands.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492662_activity_title);
        // The control bar is inflated from a stub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated bar keeps the ids from its own layout, and the
            // button lookups below find it.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton rewindButton, forwardButton, shuffleButton, repeatButton;
        rewindButton =(ImageButton)findViewById(R.id.prev);
        if(rewindButton!= null){
            rewindButton.setOnClickListener(this);
        }

        forwardButton =(ImageButton)findViewById(R.id.next);
        if(forwardButton!= null){
            forwardButton.setOnClickListener(this);
        }

        shuffleButton =(ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton!= null){
            shuffleButton.setOnClickListener(this);
        }

        repeatButton =(ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton!= null){
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout, because it is used without a null check here and
        // in several later methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;
        // The app-name index survives as a field, so it is resolved only once per instance.
        if (appNameResId == -1) {
            appNameResId = AppNames.getIndex(this);
        }
        // Restores the track-info dialog state, refresh state and status text saved in
        // onSaveInstanceState. A saved pendingItem also counts as an open track-info request.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The key string must match the one onSaveInstanceState writes.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh state is restored before the menu exists, so onCreateOptionsMenu can
            // replay the spinner.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayTrack is -1 unless the launching intent named a track.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Only an explicit index triggers auto-play from a fresh launch.
        autoPlayPending = false;

        // While the manager is idle, expandability decides between loading the file and building
        // from resources.
        if (!Audio492662_PlaylistManager.isLoadingOrExpanding(Audio492662.this)) {
            playlistExpandable = Playlist.isExpandable(Audio492662.this,
                    R.array.Audio492662_track_types,
                    R.array.Audio492662_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                // The saved playlist may be up to one day old (24·60·60·1000 = 86,400,000 ms). A
                // zero max age is passed while the track-info dialog is being restored.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = 24 * 60 * 60 * 1000L;
                } else {
                    maxAge = 0L;
                }
                loadPlaylistFile(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the saved modes, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio492662/" + "playlist_927269_588280_492662";
                expander = expander.fromResources(this,
                        R.array.Audio492662_track_files,
                        R.array.Audio492662_track_titles,
                        R.array.Audio492662_track_descriptions,
                        R.array.Audio492662_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so the result arrives by broadcast. On a fresh start,
            // expandability is still computed so that the refresh action appears.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio492662.this,
                        R.array.Audio492662_track_types,
                        R.array.Audio492662_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio492662_PlaylistManager.isExpanding(Audio492662.this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the media stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is kept from the window manager's default display.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 asks applyThemeColors for theme-derived colours until the toolbar swatch supplies
        // one.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. The info dialog only inflates its layout here, and
     * onPrepareDialog fills it each time it shows.
     */
    @Override protected Dialog onCreateDialog(int id) {
        final Audio492662 activity = this;

        Dialog dialog = null;
        switch (id) {
            // Both OK and cancel clear showingTrackInfo, so recreation does not reopen a dismissed
            // dialog.
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(activity).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog,
                                                          int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            // An indeterminate progress dialog shown while metadata is fetched.
            case DIALOG_ID_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(activity);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog, so the next
                // showDialog builds it fresh.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. The share action is shown as an always-visible icon. The refresh
     * action stays only when needRefresh is set, and a spinner wish recorded before the menu
     * existed is started here.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!shareMenuVisible) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // Keeping refreshItem lets startRefreshAnimation and stopRefreshAnimation reach the action
        // later.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any metadata fetch and drops the service reference; the binding itself was released in
     * onStop.
     */
    @Override protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. handled stays true except for entries the base class should also see;
     * shuffle entries apply the mode and then leave handled false, so they reach the base class as
     * well.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh saves the scroll and playback state, then re-expands the playlist from
            // resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                String eventName = getEventName();
                String eventLabel = getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries act only when a playlist exists; otherwise they pass to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // The stop action is sent to the service's own class.
            case R.id.stop:
                if (audioService != null) {
                    Intent it = new Intent(audioService.getStopAction(), null, Audio492662.this, audioService.getClass());
                    startService(it);
                    return true;
                }

                break;

            // Share text preference: the service's now-playing text (unless it is the no_track
            // placeholder) plus the URL of a remote current item; else the local current row's
            // description; else the app name.
            case R.id.share: {
                String shareMsg = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareMsg.length() > 0) {
                            shareMsg += " ";
                        }
                        shareMsg += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != RecyclerView.NO_POSITION)) {
                    shareMsg = describeItem(playlist.getCurrentItem());
                }

                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(intent);
            }
            break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    /**
     * Playback state and scroll are saved on each pause, so a later launch restores the list
     * position.
     */
    @Override protected void onPause() {
        super.onPause();

        savePlaybackState();

        configRetained = false;
    }

    /**
     * Fills a managed dialog before each showing. For track info, each section (artist, album,
     * year, Shoutcast, description) shows its heading, divider and text only when its field is
     * non-empty. For the progress dialog, this is where the metadata fetch starts.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Nothing is filled while the info dialog is not meant to be showing, or before its
            // view exists.
            case DIALOG_ID_TRACK_INFO:
                if (!showingTrackInfo) {
                    return;
                }

                if (trackInfoView == null) {
                    return;
                }

                // An empty title shows the track_has_no_title text instead.
                TextView dialogTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (dialogTitleView != null) {
                    String text = trackTitle;
                    if ((text == null) || (text.length() <= 0)) {
                        text = getString(R.string.track_has_no_title);
                    }
                    dialogTitleView.setText(text);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved description scroll is reapplied only when a description is
                        // shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after layout, when the new text's
                            // height is known.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_ID_GETTING_TRACK_INFO:
                // No item is pending, for example when the framework re-shows the dialog after the
                // fetch has finished, so the dialog removes itself on a later handler turn.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                final AudioItem item = pendingItem;
                // Live streams get Shoutcast data; files get their embedded tags.
                final boolean isStreaming = pendingItem.type.isLiveStream();
                if (isStreaming) {
                    if (isNewUrl(item.url)) {
                        pendingItem = item;
                        // The listener shows the result via showTrackInfo. Error codes -1 and -3
                        // mark the URL so the next request skips the lookup.
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            /**
                             * As its twin Audio492662$16: only codes -1 and -3 mark the URL as bad.
                             */
                            @Override
                            public void onError(String url, int errorCode) {
                                if ((errorCode == -1) || (errorCode == -3))
                                    lastBadUrl = url;
                            }
                        };
                        // The task is stored so cancelling the dialog or destroying the activity
                        // can stop it.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                    } else {
                        // A stream whose lookup just failed shows its dialog at once, without
                        // Shoutcast details.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Artist, album and year come from the listener's TrackInfo. A null result
                    // blanks them, and the Shoutcast section is always blank for files.
                    pendingItem = item;
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        /**
                         * As its twin Audio492662$17: the file's tags fill artist, album and year
                         * (showTrackInfo would blank them); a null result leaves them blank.
                         */
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            trackTitle = item.title;
                            trackArtist = (info != null) ? info.getArtist() : "";
                            trackAlbum = (info != null) ? info.getAlbum() : "";
                            trackYear = (info != null) ? info.getYear() : "";
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_ID_TRACK_INFO);
                        }
                    };

                    // Determine if the file is local or hosted.
                    if (item.isAsset()) {
                        // Read the metadata of a bundled asset.
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.url;
                            // Bundled assets sit under the playlist folder when one is set.
                            // Example: folder "tracks" and url "a.mp3" open "tracks/a.mp3", while
                            // an empty folder opens "a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            String filename = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                            // openFd needs an asset the package can map directly; when it throws,
                            // the catch below still shows a dialog without tags.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Read the metadata of a hosted file.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        // Hosted files are read from their URL.
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes, each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem itemToToggle = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemToToggle = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    itemToToggle = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (itemToToggle != null) {
                    itemToToggle.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Defaults to the OFF entry if the mode matches none of the cases.
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem itemToToggle = subMenu.findItem(menuItemId);
                if (itemToToggle != null) {
                    itemToToggle.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers storage permission requests. The request code is the sound action passed to
     * checkRingtonePermission, and a grant sets the stored row as that sound type. A denial does
     * nothing. The pending state is cleared afterwards, even for codes forwarded to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the first result is read, since exactly one permission was requested.
            case MENU_CONTEXT_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                // Else, permission was denied.
            }
            break;

            case MENU_CONTEXT_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                // Else, permission was denied.
            }
            break;

            case MENU_CONTEXT_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                // Else, permission was denied.
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Prevent from being stuck in a pending state.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * When returning to an expandable list, the ad refreshes and the list is reconciled with the
     * manager's last status: EXPANDED triggers a new expansion, while SAVED reloads the file with
     * a one-day max age.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio492662_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Set when the framework keeps a non-configuration instance; onPause resets it.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores under the same keys. Keys must match both places, or the
     * restored dialog and refresh state silently fall back to defaults.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending fetch is saved, so onCreate's null check tells whether to resume it.
        if (pendingItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // previous value is kept.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and registers three local receivers: player events, ringtone results and
     * playlist manager results. It then redraws the control bar, which shows the reset state until
     * the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // A bind already in flight or completed is not repeated; onStop clears both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent it = new Intent("com.mivorio.dev588280.app927269.audio.action.START", null, Audio492662.this, AudioService.class);
            it.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
            bindService(it, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, matching the
        // unregister-and-null in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager results come through this receiver, which is how loaded and expanded
        // playlists reach this screen.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.Audio492662.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492662.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492662.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the control bar even before the service connects, so it starts in the reset
        // state.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels cache reconciliation, unbinds the service, unregisters the receivers, drops cached
     * views and stops the spinner and the blinking.
     */
    @Override protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy keeps a stale list from overwriting one it
        // is writing.
        if (playlistExpandable && !Audio492662_PlaylistManager.isSavingOrExpanding(Audio492662.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also when the bind is still pending matches the earlier bindService call, so
        // the connection is released.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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

        // Let the next track title access find the widget.
        trackTitleView = null;

        // Let the next progress update find the widget.
        seekBar = null;

        // The spinner and blinker are stopped while stopped, because their views may change before
        // the next start.
        stopRefreshAnimation();
        stopTitleBlink();
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Reacts to AudioService's local broadcasts, but only while the service plays this list. State
     * changes drive the buttons, title, time and blinker; position updates move the bar; text
     * changes set the title; errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are ignored.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE");
                intent.getIntExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing shows the pause button and a zeroed bar straight away, so the user
                    // sees the play request was taken.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    // Stopped clears the title to empty unless it already shows the no_track
                    // placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                statusText = "";
                                setTrackTitle(statusText);
                            }
                        }
                        break;

                    // Playing rebuilds the bar, which also restarts progressUpdater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and makes the time label blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows redraw after each state change, so their state markers stay in step.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    // Can't do anything if the widget doesn't exist.
                    return;
                }

                int seekPos = intent.getIntExtra("com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPos);
                setTimeCurrent(TimeFormatter.format(seekPos));
            } else if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errMsg = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs playlists delivered by the manager. LOADED and EXPANDED replace the local list
     * (when the manager parked one), apply the saved modes and sync the service; LOADED also saves
     * and redraws the bar. NOT_LOADED falls back to expanding, and EXPANDED or an expand error
     * stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev588280.app927269.Audio492662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service holds no list or this list is judged before the playlist is
                // replaced, because isSameAs compares against the old list.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its parked-playlist slot; null means
                // nothing to install.
                Playlist newerPlaylist = Audio492662_PlaylistManager.getLoadedPlaylist();
                if (newerPlaylist != null) {
                    playlist = newerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first carries the service's current track into the new list before
                    // the view and the service are pointed at it.
                    synchronizeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list is saved again right away.
                    savePlaylist();

                    // A service that held no list or this list also receives the new instance, so
                    // later commands act on it.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    if ((audioService != null) && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev588280.app927269.Audio492662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file within the max age, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev588280.app927269.Audio492662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install sequence as LOADED, without saving, since expandPlaylist already
                // asked the manager to save afterwards.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newerPlaylist = Audio492662_PlaylistManager.getLoadedPlaylist();
                if (newerPlaylist != null) {
                    playlist = newerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist was parked.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev588280.app927269.Audio492662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev588280.app927269.Audio492662.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String text = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING changes the
                    // UI, by stopping the spinner.
                    status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation of cache records against the files on disk and the player's state;
     * it returns TRUE when any record changed, so the rows need redrawing. The activity field must
     * be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio492662 activity;

        @Override protected Object doInBackground(Object[] params) {
            boolean updateNeeded = false;

            // Reconciliation needs both a playlist and a bound cache service.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheAudioFiles = CacheSettings.isStorageAvailable();
                boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current track is found only when the service plays this same list;
                    // otherwise AudioItem.empty() stands in, so no row counts as current.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Update all items in the cache.
                    int playlistSize = activity.playlist.size();
                    // Cancellation is checked before each item, returning the changes made so far.
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            return new Boolean(updateNeeded);
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            // A row is current only when it matches the service's item and the
                            // lists are the same.
                            boolean sameTrack = item.matches(serviceItem);
                            boolean currentItem = (samePlaylist && sameTrack);

                            if (activity.cacheService.isLoaded(url)) {
                                CacheItem cacheItem;

                                cacheItem = activity.cacheService.getItem(url);
                                // A cached record whose file is gone, or whose storage is
                                // unavailable, loses its cached flag.
                                if (cacheItem.cached) {
                                    boolean cachePreserved = cacheAudioFiles && activity.cachedFileExists(cacheItem.fileName);

                                    if (!cachePreserved) {
                                        activity.cacheService.setFlag(url, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachePreserved = cacheAudioFiles && activity.cachedFileExists(cacheItem.fileName);

                                    if (cachePreserved) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }

                                CacheItem.CacheState state = cacheItem.status;
                                // Queued downloads resume only when auto-download is enabled and
                                // the item is cacheable and not live.
                                if (resumeDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!currentItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Update all items in the cache.
                    int playlistSize = activity.playlist.size();
                    // Without a service, only the file checks run; no playback state is touched.
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            return new Boolean(updateNeeded);
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isLoaded(url)) {
                                CacheItem cacheItem;

                                cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean cachePreserved = cacheAudioFiles && activity.cachedFileExists(cacheItem.fileName);

                                    if (!cachePreserved) {
                                        activity.cacheService.setFlag(url, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachePreserved = cacheAudioFiles && activity.cachedFileExists(cacheItem.fileName);

                                    if (cachePreserved) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(updateNeeded);
        }

        @Override protected void onCancelled() {
        }

        /**
         * Rows redraw only when something changed and the task was not cancelled.
         */
        @Override protected void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean)result;
            if (!isCancelled() && needUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter trackAdapter;
                    trackAdapter = activity.recyclerView.getAdapter();
                    if (trackAdapter != null) {
                        trackAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
