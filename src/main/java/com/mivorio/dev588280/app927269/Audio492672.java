/*
 * Shows one playlist of audio tracks in a list, with transport controls and per-track context
 * actions, and drives a bound AudioService by sending it start intents. The service reports back
 * through local broadcasts that AudioServiceReceiver turns into seek bar, title and play/pause
 * updates. A playlist is either built at once from resource arrays or loaded, expanded and saved
 * by the Audio492672_PlaylistManager service, which answers through PlaylistManagerReceiver. The
 * activity's playlist field and the service's list are kept in step by comparing them with
 * isSameAs, and shuffle and repeat modes live in shared preferences. onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them, so all
 * service and broadcast work happens between those two calls.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so every row action comes back into onItemClick,
 * onCreateContextMenu and onContextItemSelected.
 */
public class Audio492672 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Menu.FIRST is 1, so RINGTONE_MENU, NOTIFICATION_MENU and ALARM_MENU are 1, 2 and 3. These
     * three double as the storage-permission request codes that onRequestPermissionsResult maps
     * back to a sound type. The *_MENU values are context-menu group ids whose item id carries the
     * track index. The *_DIALOG values are showDialog ids, a separate namespace, so
     * TRACK_INFO_DIALOG sharing the value 2 with NOTIFICATION_MENU causes no clash.
     * PERMISSION_WRITE_SETTINGS_REQUEST is matched in onActivityResult.
     */
    private final static int
        RINGTONE_MENU = Menu.FIRST,
        NOTIFICATION_MENU = Menu.FIRST + 1,
        ALARM_MENU = Menu.FIRST + 2,
        SHARE_MENU = Menu.FIRST + 3,
        TRACK_INFO_MENU = Menu.FIRST + 5,
        DOWNLOAD_AND_PLAY_MENU = Menu.FIRST + 10,
        DOWNLOAD_MENU = Menu.FIRST + 11,
        REMOVE_FILE_MENU = Menu.FIRST + 12,
        START_AUDIO_SERVICE_MENU = Menu.FIRST + 13,
        PLAY_TRACK_MENU = Menu.FIRST + 14,
        PAUSE_TRACK_MENU = Menu.FIRST + 15,
        STOP_TRACK_MENU = Menu.FIRST + 16,
        REPLAY_TRACK_MENU = Menu.FIRST + 17,
        DELETE_FILE_MENU = Menu.FIRST + 18,
        TRACK_INFO_DIALOG = 2,
        GETTING_TRACK_INFO_DIALOG = 3,
        PERMISSION_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Becomes true only in onServiceConnected and false on disconnect or in onStop. While it is
     * false, playTrackAt binds again instead of just refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called and cleared only in onStop. Together with serviceBound it
     * stops onStart from binding twice and tells onStop that unbindService is needed.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * When null, the download and delete actions fall back to start intents addressed to
     * AudioCacheService, and the remove, replay-progress and cache-sync steps are skipped.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheItem;
    /**
     * Cancelled and dropped in onStop so a background sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Raised when the activity is retained across a configuration change and lowered again on the
     * next onPause.
     */
    private boolean configChanging;
    /**
     * A request to start track 0 once the service and playlist are both ready. It is consumed by
     * onServiceConnected or refreshList, and onCreate always resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * True when the playlist comes through the playlist manager (load, expand, save) instead of
     * being built at once from resource arrays. It is kept across recreation through the saved
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * The toolbar refresh item whose action view is expanded to show progress. It is null until
     * onCreateOptionsMenu runs, or when refreshNeeded is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress that arrived before refreshItem existed.
     * onCreateOptionsMenu replays it, and showRefreshAction clears it once applied.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Only expandable playlists set
     * it.
     */
    private boolean refreshNeeded;

    /**
     * Intent extra holding the index of the track to start on launch. A missing extra gives -1,
     * which means no autoplay.
     */
    private final static String AUTOPLAY_PARAMETER = "AutoPlayTrack";

    /**
     * File name the cache service is told to use for its current cache data when it connects.
     */
    private final static String
            CACHE_NAME = "audio_cache.dat";

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from metadata task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The list this activity shows. The service may hold this same instance or another one that
     * isSameAs reports equal, and most playback decisions compare the two.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate looks up the index with AppNames.getIndex. The share text uses it
     * when there is nothing else to say.
     */
    int appNameResId = -1;

    /**
     * View references cached lazily by the setter methods. onStop clears statusTextView and
     * seekBar, and playTrackAt clears statusTextView so that updatePlaybackUi rewrites the title.
     */
    private TextView statusTextView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting values that applyToolbarTheme replaces in onCreate. Playback controls and the title
     * use primaryColor, and the shuffle and repeat indicators use accentColor when inactive.
     */
    private int primaryColor = -536870913,
            accentColor = -536870913;
    /**
     * Rotation of the default display captured in onCreate, or -1 when no display is returned.
     */
    private int displayRotation = -1;

    // Stream mode settings
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Current phase of the paused-state blink. The titleBlinker runnable flips it on each tick.
     */
    private boolean titleBlinkOn = false;

    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it.
     */
    boolean trackInfoShowing;
    /**
     * Texts shown in the track info dialog. loadTrackInfo and the onTrackInfo callback fill them,
     * and they are saved and restored across recreation so the dialog can be rebuilt.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's description. It is reset to 0 for each new
     * lookup and restored after recreation.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. A non-null value after restore means a lookup was
     * still in progress, and clearing it marks the lookup as finished or abandoned.
     */
    AudioItem pendingInfoItem;
    private String statusText;
    /**
     * The metadata task that is running, if any. It is cancelled in onDestroy or when the progress
     * dialog is cancelled.
     */
    MetadataTask metaTask;
    /**
     * URL of the last live stream whose lookup failed with code -3 or -1. isNewUrl skips a lookup
     * of that URL. It is volatile so a write made on one thread is visible to the others.
     */
    volatile String lastBadUrl;

    // Track actions and data for menu
    private boolean shareAllowed = true;
    /**
     * With ringtone, notification and alarm all false, onCreateContextMenu adds none of these
     * entries and onContextItemSelected ignores their groups.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Controls whether the toolbar share item stays in the menu and is pinned as an action.
     */
    private boolean shareMenuEnabled = true;
    /**
     * autoPlayTrack comes from the launch intent. pendingRequestCode and pendingTrackIndex carry a
     * set-as-sound request across the write-settings screen and the storage permission prompt, and
     * -1 in either one means nothing is pending.
     */
    private int autoPlayTrack = -1, pendingRequestCode = -1, pendingTrackIndex = -1;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.AnalyticsHelper helper = new MivorioActivity.AnalyticsHelper();


    /**
     * Handles the result of binding AudioService: it aligns the service's list with the
     * activity's, fires any pending autoplay once, and refreshes the UI.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            // The binder carries a reference to the service, which can come back null, so later
            // steps check audioService before use.
            audioService = (AudioService) ((ServiceBinder)
                    binder).serviceRef.get();
            serviceBound = true;
            // Runs before the null check because updatePlaybackUi copes with a null service by
            // showing the disabled state.
            updatePlaybackUi();

            if (audioService != null) {
                // A paused service playing this list makes the current time blink, matching what
                // the Paused broadcast does.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState currentState
                            = audioService.getState();
                    if (currentState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioList = audioService.getPlaylist();

                // Load audio playlist into service if it isn't already
                if (audioList == null || audioList.size() == 0) {
                    // An idle service takes the activity's list. Index 0 and no auto start mean
                    // that handing the list over does not begin playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(audioList)) {
                    // Update activity playlist to match service playlist
                    playlist = audioList;
                    // Both sides now share one instance, so current index and playback state
                    // changes are seen by the list view and the service alike.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        // Set adapter playlist in case it is same instance
                        // but different order or content
                        adapter.setPlaylist(audioList);
                    }
                }

                // Autoplay fires only when the service is stopped, or paused on a different list.
                // A playing service, or one paused on this list, is left alone. For example,
                // AutoPlayTrack=3 with a stopped service calls playTrackAt(3). The index is reset
                // either way, so it fires at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {

                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are drawn from the stored preferences, not from the service, so they stay
            // right even when the service is null.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding result for AudioCacheService. It stores the service, names the cache file to use,
     * and asks it to merge the activity-specific cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)
                    binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile(CACHE_NAME);
            cacheService.requestMerge("Audio492672_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache item is dropped together with the service connection.
            cacheItem = null;
        }
    };

    public Audio492672() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A value of -1 means the swatch has no colour. A light colour tints the music controls bar,
     * and the vibrant colour goes to applyToolbarTheme, which falls back to the toolbar theme when
     * it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int lightColor, int vibrantColor) {
        if (lightColor != -1) {
            toolbarColor = lightColor;

            LinearLayout musicControlsLayout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(vibrantColor);
    }

    /**
     * Build and show a confirmation dialog whose positive and negative
     * buttons share the same listener.
     *
     * @param prompt message to display
     * @param confirmListener listener for both buttons
     * @param cancelListener listener called when the dialog is cancelled
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to confirmListener, so each caller switches on the which argument:
        // BUTTON_POSITIVE continues, and anything else counts as cancel. Back or an outside touch
        // goes to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Set the current playlist index to the specified index and then
     * initiate audio service playback of the new track.
     * @param index index of the new track to play
     */
    private void playTrackAt(int index) {

        // The current index is set before the row is looked up, so it changes even when the
        // adapter has no item at that position and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        // With no adapter row or no bound service, nothing is sent to the service.
        if (item != null) {
            if (audioService != null) {
                // The whole activity list replaces the service list on every play. Index 0 and no
                // auto start keep that call from starting playback, and the track actually played
                // comes from the TRACK_INDEX extra on the play intent.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent audioIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);

                // startService keeps the service running after this activity unbinds, so playback
                // survives onStop.
                startService(audioIntent);
                // Clearing the cached title view makes the next updatePlaybackUi rewrite the title
                // from the service's now-playing text, because it treats a null view as "title not
                // set".
                statusTextView = null;

                // audioService can still be non-null after onServiceDisconnected, so the bound
                // flag decides whether to bind again or just refresh the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(audioIntent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's list, then to the service's list, redraws the indicator,
     * stores the mode, and shows an optional toast. Choosing SHUFFLE reorders the lists at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                audioList.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service list is shuffled only when hasSameOrder does not hold for the
                    // activity's playlist, which was already shuffled above.
                    if (playlist == null || !audioList.hasSameOrder(playlist)) {
                        audioList.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name. getShuffleMode reads it back with valueOf, so a renamed
                // constant would break reading a stored value. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the accent (inactive) colour. SHUFFLE keeps the
     * current drawable and uses the primary colour. Any other mode gets the icon in the accent
     * colour and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, the service learns the mode through its own setter instead of a field
     * on its list, and the activity's list field is updated after that.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Set repeat mode preference
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in the accent colour, ONE_TRACK shows the repeat-one icon in the
     * primary colour, and ALL_TRACKS shows the repeat icon in the primary colour. The tint set
     * last, after the switch, is the one that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both modes come from preferences first, so the indicators show the stored choice even before
     * any playlist or service exists.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Set new text in the track total time text box.
     * @param totalTime total time formatted as text
     */
    private void setTotalTimeText(String totalTime) {
        // The view is looked up once and cached. If the layout has no such view, the call does
        // nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(
                    R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Set new text in the current time text box.
     * @param currentTime current time formatted as text
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Remember the status text and show it in the track title label.
     * @param text text to show
     */
    private void setTrackTitle(String text) {
        // The text is kept even when no view exists yet, so updatePlaybackUi and
        // onSaveInstanceState can still read it.
        statusText = text;
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.track_title);
        }

        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * Used on the Stopped broadcast. It moves the bar and the current-time label back to the start
     * but leaves the total time as it is.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The seek bar is looked up again every time because onStop clears it. The controls are
     * enabled only when the bound service is playing this activity's list, whatever its play
     * state; otherwise everything shows the idle state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, in the same units that getPosition
                    // and seekTo use, so progress maps straight to a seek target.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is only replaced when no view is cached yet, no text is set, or
                    // the placeholder is shown, so an error message or the blank set on stop is
                    // not overwritten here.
                    if (statusTextView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // A position of -1 means the service cannot report one yet, so the bar and
                    // label show the start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(
                                TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress chain only while playing. progressUpdater
                    // keeps reposting itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only changes made by the user seek, and only when the service is
                                // playing this list. The time label follows the thumb either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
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
                // The placeholder replaces a restored title only once the service is known, so a
                // title restored in onCreate survives until the service connects.
                if (audioService != null || statusText == null) {
                    setTrackTitle(getString(R.string.no_track));
                }
                stopBlinking();
                // Rows are redrawn so any playing marker on a row clears once the service no
                // longer plays this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queueing.
     * Null or empty messages are ignored.
     */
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
     * Picks primaryColor from the vibrant swatch, or from the toolbar theme's text colour when the
     * swatch is -1. accentColor is then the theme's inactive variant of it, or the same colour
     * when no toolbar theme resolves. The buttons and texts are tinted with these, and the two
     * indicators get the accent colour until updateIndicators recolours them.
     */
    private void applyToolbarTheme(int vibrantColor) {
        if (vibrantColor == -1) {
            // No swatch color, take the color from the toolbar theme
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            primaryColor = vibrantColor;
        }

        accentColor = primaryColor;
        // The theme is resolved again because the first lookup only happens in the -1 branch.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        //----------
        // Set UI elements up using appropriate colors
        //----------
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Each control maps to a service action sent with startService. Play hands over the activity's
     * list first and plays its current index, or 0 when there is no list, using player type 0.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                 if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null,this, audioService.getClass());
                     int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX",
                            index);
                    serviceIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE",
                            0);
                    startService(serviceIntent);
                     getEventName();
                     getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is not playing this list, prev and next only move the
                // activity's current index and redraw the rows, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Switch the mode
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the toggle always moves between
                // SEQUENTIAL and SHUFFLE.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The item id carries the track index (see onCreateContextMenu). -1 is passed to super
        // unhandled.
        if (id != -1) {
            int trackIndex = id;
            // The group id picks the action. For example, a long press on row 4 followed by the
            // ringtone entry arrives as group 1 with id 4. With write access granted, that becomes
            // setRingtoneWithPermission(RINGTONE_MENU, 4); without it, the settings prompt opens
            // first.
            switch (item.getGroupId()) {
                case RINGTONE_MENU:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_MENU, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE_MENU,
                                    trackIndex);
                        }
                    }
                    break;
                case NOTIFICATION_MENU:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_MENU, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_MENU,
                                    trackIndex);
                        }
                    }
                    break;
                case ALARM_MENU:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_MENU, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_MENU,
                                    trackIndex);
                        }
                    }
                    break;
                case SHARE_MENU:
                    if (shareAllowed) {
                        // The share intent is only sent when a playlist item was found. Otherwise
                        // the user gets a toast and nothing else happens.
                        Intent shareIntent = null;

                        String message, playingText;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                playingText = buildNowPlayingText(item2);
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to,
                                            AppNames.getName(this, appNameResId));
                                }

                                message = playingText;
                                shareIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                // Sent straight to startActivity with ACTION_SEND and text/plain,
                                // so any app that handles shared text can receive it.
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        message);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case TRACK_INFO_MENU:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(trackIndex);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            // The item is stored for onPrepareDialog, which starts the actual
                            // lookup when the progress dialog is shown.
                            pendingInfoItem = infoItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case START_AUDIO_SERVICE_MENU:
                case PLAY_TRACK_MENU:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_TRACK_MENU:
                    // Pause and stop act only on the row that is the current track of the list the
                    // service is playing. Other rows are ignored silently.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case STOP_TRACK_MENU:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case REPLAY_TRACK_MENU:
                    if (audioService != null && playlist != null) {
                        // For the current track the service seeks to 0 and any saved progress is
                        // cleared. For any other row only the saved progress in the cache service
                        // is cleared, and with no cache service nothing changes and nothing is
                        // redrawn.
                        boolean updated = false;
                        boolean playingCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex));

                        if (playingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY_MENU:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        // Only cacheable items that are not live streams are downloaded. Others
                        // are ignored without a message.
                        if (downloadItem != null && downloadItem.isCacheable() &&
                                !downloadItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntent.getService returns an existing token when the request
                            // code and intent match, so fresh codes keep separate downloads from
                            // sharing one play intent.
                            int requestCode = IdGenerator.next();
                            Intent startIntent = new Intent(
                                    "com.mivorio.dev588280.app927269.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            startIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                startIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID", playlist.id);
                            }
                            String prefix = Audio492672_PlaylistManager.getActionPrefix();
                            startIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            String title = downloadItem.title;
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", title);
                            }

                            // To get playlist
                            Intent loadIntent = Audio492672_PlaylistManager.createLoadIntent(this, "Audio492672_playlist.json");
                            int requestCode2 = IdGenerator.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, requestCode2, loadIntent, 0);
                            startIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    // The cache service starts the PendingIntent when the download
                                    // is done. Without a bound cache service, the same intent is
                                    // passed in the AUTOPLAY_INTENT extra of a DOWNLOAD start
                                    // intent.
                                    cacheService.startDownload(downloadItem.url, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", downloadItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_MENU:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        boolean downloadable = (downloadItem != null &&
                                downloadItem.isCacheable() &&
                                !downloadItem.type.isLiveStream());
                        // Same eligibility test as download-and-play, but there is no play intent
                        // and AUTOPLAY is false.
                        if (downloadable) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.url);
                            }
                            else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev588280.app927269.extra.FROM_URI",
                                        downloadItem.url);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev588280.app927269.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case REMOVE_FILE_MENU:
                    // Cancelling a download needs the bound cache service. There is no intent
                    // fallback, so nothing happens while it is unbound.
                    if (playlist != null && cacheService != null) {
                        AudioItem fileItem = playlist.getItem(trackIndex);
                        if (fileItem != null) {
                            cacheService.cancelDownload(fileItem.url);
                        }
                    }
                    break;
                case DELETE_FILE_MENU:
                    if (playlist != null) {
                        AudioItem fileItem = playlist.getItem(trackIndex);
                        if (fileItem != null) {
                            // Deleting the cached file goes through the bound service when there
                            // is one, and otherwise through a DELETE start intent to
                            // AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(fileItem.url);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.mivorio.dev588280.app927269.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev588280.app927269.extra.FROM_URI",
                                        fileItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups are passed to the superclass, so menus added there keep
                    // working.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called by the adapter to fill the context menu of a playlist item.
     * @param menu menu to fill
     * @param position index of the item in the playlist
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Only valid indexes get a menu. Each entry uses the row position as its item id, which is
        // how onContextItemSelected recovers the track. The ringtone entry also needs a device
        // with a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && isPhone()) {
                menu.add(RINGTONE_MENU, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(NOTIFICATION_MENU, position,
                        0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(ALARM_MENU, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(SHARE_MENU, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is checked again here instead of trusting resultCode. If it is now
        // granted, the stored request continues; otherwise it is dropped.
        if (requestCode == PERMISSION_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), the write-settings permission is granted at install, so no runtime
        // check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(int requestCode,
                                                int trackIndex) {
        // The request is stored first because it has to survive the trip through the system
        // settings screen and come back in onActivityResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String prompt = getString(
                R.string.write_settings_permission_request);
        showConfirmDialog(prompt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings screen for this package. Its result
                                // comes back through onActivityResult with
                                // PERMISSION_WRITE_SETTINGS_REQUEST.
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev588280.app927269"));
                                startActivityForResult(intent,
                                        PERMISSION_WRITE_SETTINGS_REQUEST);
                                break;
                            default:            // Cancel button
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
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

    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // The request is stored because the storage permission result arrives later in
        // onRequestPermissionsResult. The menu group id doubles as the request code, so the
        // callback knows which sound type to set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // With storage access missing, a rationale dialog is shown first when the platform asks
        // for one. Its OK button sends the request, and cancel clears the pending request.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(
                        R.string.file_save_permission_request);
                showConfirmDialog(prompt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio492672.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:            // Cancel button
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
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
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // Callback is onRequestPermissionsResult
            }
        }
        else {
            // Storage access is already granted here, so the sound is set at once and the pending
            // request is cleared.
            switch (requestCode) {
                case RINGTONE_MENU:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU:
                    setAsSound(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU:
                    setAsSound(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Callback for the storage permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code tells the sound type: 1 is ringtone, 2 is notification, 3 is alarm. An
        // empty grant array means the request was interrupted and is treated as a denial. The
        // pending request is cleared in every case.
        switch (requestCode) {
            case RINGTONE_MENU:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean isPhone() {
        // A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE, so a missing
        // manager still counts as a phone.
        boolean phone = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        if (manager != null &&
                manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phone = false;
        }
        return phone;
    }

    /**
     * While paused, the timer repeatedly hides and shows the current-time label.
     */
    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping also forces the label visible, so it never stays hidden after a blink phase. The
     * stop is skipped when the label was never looked up, since the blink runnable cannot have
     * hidden it then.
     */
    private void stopBlinking() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setAsSound(int position, int type) {
        // Checks run in this order: external storage mounted, a playlist, a valid index, not a
        // live stream, and, for a ringtone, a phone. Each failure gets its own toast. If all pass,
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        if (android.os.Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            // Only the three RingtoneManager types used by setAsSound are named. Any other value
            // throws IllegalArgumentException.
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private SharedPreferences getPrefs() {
        // A named preferences file shared by every instance of this activity. It is separate from
        // getPreferences(MODE_PRIVATE), which savePlaybackState uses for list position; mode 0 is
        // MODE_PRIVATE.
        return getSharedPreferences("com.mivorio.dev588280.app927269.AudioActivity", 0);
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored enum name defaults to OFF. valueOf throws IllegalArgumentException if the
            // stored text is not a constant name. The playlist, service and OFF fallbacks below
            // only apply when no preferences object is returned.
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same scheme as getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the
            // default.
            String value = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Field initializers run when the activity is constructed, so the timer exists before any
     * lifecycle method calls startBlinking or stopBlinking. Each tick shows or hides the
     * current-time label, depending on titleBlinkOn, and then flips it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (titleBlinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });

    /**
     * Refreshes the bar and time label, then reposts itself one second later only while the
     * service is playing. The chain ends once playback stops, or once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible. Pause shows only while the service is playing
        // this activity's list, so a service playing another list leaves Play visible.
        boolean showPause = (playing && isPlayingCurrentPlaylist());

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
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a list that isSameAs reports equal to this one, whether it
     * is playing, paused or stopped. Many callers use this as their gate for talking to the
     * service.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * The full path comes from the cache service, so this returns false whenever the cache service
     * is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Hand the given playlist to the audio service, keeping the current
     * track position when the service already plays the same list.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        // When the service already has a list, the new list takes the service's current track and
        // playback state before being handed over. If the service holds an unrelated list (not
        // isEqualTo the activity's list and not isSameAs the new one), the method returns and the
        // service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Uses the service list's current index if it still points at the service's
                    // current item; otherwise the new list is searched by item, then by URL. For
                    // example, a track at index 5 in the old order that sits at index 2 in the new
                    // list gives index 2. No match gives -1, and the index is then left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service has no list yet or holds the same list. Index 0 does not
            // start playback.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio492672_activity_title);

        // The controls come from a ViewStub. With setInflatedId(View.NO_ID), the inflated layout
        // keeps its own view ids. If nothing is inflated, the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set button listeners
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

        ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list uses a linear layout manager, which savePlaybackState and refreshList also use
        // to read and restore the top row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNames.getIndex(this);
        }
        boolean savedTrackInfoShowing = false;
        if (savedInstanceState != null) {

            // Restores the fields written by onSaveInstanceState, under the same keys. A restored
            // pendingInfoItem means a lookup was still running, which counts as showing info when
            // the playlist load limit is chosen below.
            savedTrackInfoShowing = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            trackInfoShowing = savedTrackInfoShowing;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // Get audio item for which info is being retrieved
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingInfoItem != null) {
                savedTrackInfoShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status display
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the restored title at once, before the service connects.
                setTrackTitle(statusText);
            }

            // Restore progress indicator if it was running
            refreshPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            // Restore other menu items
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_PARAMETER, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;


        // If the playlist manager is not already busy, an expandable playlist is requested from
        // the saved file, and a fixed playlist is built now from resource arrays. If the manager
        // is busy, for example after recreation, the activity waits for its broadcast and only
        // shows refresh progress when an expand is running.
        if (!Audio492672_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio492672_track_types,
                    R.array.Audio492672_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the saved playlist; it may be at most one day old,
                // unless track info is showing
                long maxAge = 86400000;       // One day in milliseconds
                if (trackInfoShowing || savedTrackInfoShowing) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Create playlist from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio492672/playlist_927269_588280_492672";

                builder = builder.fromResources(this, R.array.Audio492672_track_files,
                        R.array.Audio492672_track_titles,
                        R.array.Audio492672_track_descriptions,
                        R.array.Audio492672_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The stored modes are applied while building, so a new list starts in the user's
                // shuffle and repeat setting.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // On recreation, playlistExpandable and refreshNeeded were already restored from the
            // saved state, so they are only worked out again on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio492672_track_types,
                        R.array.Audio492672_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio492672_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colours come from the theme until onToolbarSwatchReady delivers a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned as an action with its own icon, or removed when sharing is
        // turned off.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed is applied now that refreshItem is set.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current playback mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Checks the radio entry that matches the stored mode. Any mode other than
                // SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS
                // checks "off".
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean result = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position and state are saved before the expand replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle choices return false so the superclass also sees the item after the mode
                // changes.
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.repeat_mode_all:
                // Repeat choices are handled only when a playlist exists. Without one they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.share:
                String message = "";
                // Prefers the service's now-playing text plus the link of a remote item, then the
                // activity's current item, and finally a "listening to" line with the app name.
                // The placeholder text is never shared.
                if (audioService != null && audioService.hasTrack()) {
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 &&
                            !playingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to,
                                playingText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.url;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    message = buildNowPlayingText(item2);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppNames.getName(this, appNameResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            default:
                result = false;
                break;
        }

        // Items not handled here go to the superclass, and the result then reports only whether
        // the superclass handled them.
        if (!result) {
            if (!super.onOptionsItemSelected(item)) {
                result = false;
            }
            else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Build the "listening to" text for a track: the title with artist,
     * album and year in parentheses where available, followed by the link
     * for remote tracks. A track without a title is described by its link.
     * @param item AudioItem to describe
     * @return description string
     */
    private String buildNowPlayingText(AudioItem item) {
        // For example, title "Song" with artist "A", no album and year "1999" gives "Song (A,
        // 1999)". A remote item adds a space and its URL. A track with no title uses its URL
        // alone. The result is always wrapped in the listening_to format string.
        String message = "";

        if (item != null) {

            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    message = trackTitle + " (";

                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                else {
                    message = trackTitle;
                }

                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.url;
                }
            }
            else {
                String trackLink = item.url;
                if (trackLink != null && trackLink.length() > 0) {
                    message = item.url;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492672_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled so its callbacks do not show dialogs after the activity
        // is gone.
        if (metaTask != null) {
            metaTask.cancel(true);
            metaTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react when the activity comes back. If the manager reports
        // EXPANDED, the playlist is expanded again; if it reports SAVED, it is reloaded with the
        // one-day limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio492672_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on every start so changes made elsewhere take
        // effect.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Start the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev588280.app927269.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE",
                    0);
            bindService(serviceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so a start/stop pair always leaves exactly one registration.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev588280.app927269.Audio492672.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492672.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the current state at once, instead of waiting for the service to connect or
        // broadcast.
        updatePlaybackUi();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if appropriate
        if (playlistExpandable) {
            if (!Audio492672_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disassociate activity from service
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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

        // Dropping the cached views makes the setters look them up again next time, and clearing
        // seekBar also ends the progressUpdater chain.
        statusTextView = null;
        seekBar = null;

        hideRefreshAction();
        stopBlinking();
    }

    /**
     * The request is recorded first. If the menu item exists, expanding its action view shows the
     * progress and the request is cleared; otherwise onCreateOptionsMenu applies it later.
     */
    private void showRefreshAction() {
        refreshPending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
    }

    /**
     * Collapsing the action view brings the refresh item back, and any queued request is dropped.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so refreshList can restore the list position after the activity is
        // recreated.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag goes up during a configuration change, just before the activity is destroyed
        // and created again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void savePlaybackState() {
        // Get current top item
        int topIndex = 0;
        if (layoutManager != null) {
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }

            // Retrieve a Shared Preferences editor
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The item under lookup is saved only while a lookup is running. onCreate treats its
        // presence as "info showing".
        if (pendingInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        state.putString("LastBad7Html", lastBadUrl);

        state.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset can only be read while the dialog's view exists and is showing.
        // Otherwise the value from the last read is not saved.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Save progress indicator state if it was running
        state.putBoolean("StartProgressWhenActionReady", refreshPending);

        // Save other menu items
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status display
        state.putString("StatusText", statusText);
    }

    /**
     * Asks the playlist manager service to load the saved file if it is no older than
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492672.PlaylistManager.action.LOAD",
                null, this, Audio492672_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
                "Audio492672_playlist.json");
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Builds a skeleton playlist with the same path, modes and id that onCreate uses, passes it to
     * the manager through a static setter, and names the resource arrays to expand from. The
     * result is saved to the file and announced with PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492672.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio492672_PlaylistManager.class);

        // Set up for the same playlist as we're using now
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio492672/playlist_927269_588280_492672";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        // Store the skeleton playlist for use by playlist manager
        Audio492672_PlaylistManager.setCurrentPlaylist(builder.build());

        // Indicate to the playlist manager the resource names
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio492672_track_files);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio492672_track_titles);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio492672_track_descriptions);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio492672_track_types);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
                "Audio492672_playlist.json");

        // Save playlist after expanding
        intent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show progress in place of the refresh action until the playlist
        // manager reports back.
        showRefreshAction();
    }

    /**
     * The playlist instance reaches the manager through a static setter, and the start intent only
     * carries the file name. The setter has to come before startService so the manager finds the
     * list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492672.PlaylistManager.action.SAVE",
                null, this, Audio492672_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
                "Audio492672_playlist.json");

        // Load the Playlist instance into a singleton in the playlist manager
        Audio492672_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the playlist manager
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise hands it the current list, then scrolls to
     * the row saved in onPause. After that it runs the same autoplay rules as onServiceConnected,
     * but only when the service is already bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        else if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this,
                            this, playlist,
                            R.layout.audio_list_row_audio492672);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                // Set adapter playlist in case it is same instance
                // but different order or content
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to position which was saved during onPause
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(audioList);

                // Autoplay fires only when the service is stopped, or paused on a different list.
                // The index is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With nothing pending, the method returns before touching pendingAutoPlay.
                if (!pendingAutoPlay) {
                    return;
                }
                Playlist audioList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(audioList);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Called by Android when a broadcasted intent is received.
         *
         * @param context application context
         * @param intent  the received intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev588280.app927269.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Called by Android when a broadcasted intent is received.
         *
         * @param context application context
         * @param intent  the received intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore any audio service message which is not for this playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE");
                intent.getIntExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE",
                        0);

                // The state arrives as an enum name, and valueOf turns it back into a
                // PlaybackState.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the new title and the pause button, and sets the position
                    // back to the start before any position broadcasts arrive.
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
                    case Stopped:
                        resetPosition();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, a real title is blanked out, while the placeholder is kept.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position shown and makes the current time blink until play
                    // or stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // Rows are redrawn after every state change so each row's playing marker stays
                // correct.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seekbar and time
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    int position = intent.getIntExtra(
                            "com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. If the service is stopped while a real title
                // is shown, the text is blanked instead, so a late broadcast does not bring back a
                // stopped track's title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action)) {
                // The error message from the service replaces the track title. A missing message
                // leaves the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Called by Android when a broadcasted intent is received.
         *
         * @param context application context
         * @param intent  the received intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev588280.app927269.Audio492672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old activity list. A service with no list counts as the same.
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Preserve shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio492672_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();

                    updateIndicators();

                    // The loaded list is written back to the file right away.
                    savePlaylist();

                    // A service that was following the old list is moved onto the new instance,
                    // even when attachPlaylist returned early.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState currentState
                                    = audioService.getState();
                            if (currentState == AudioService.PlaybackState.Paused) {
                                // Blinking starts again here because the new list instance may now
                                // match a paused service.
                                startBlinking();
                            }
                        }
                    }
                }
            }

            else if ("com.mivorio.dev588280.app927269.Audio492672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist did not load from file, expand it
                expandPlaylist();
            }

            else if ("com.mivorio.dev588280.app927269.Audio492672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, but without saving, which the manager
                // already does after expanding, and without a UI refresh. Progress is hidden even
                // if the manager returned no list.
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Preserve shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio492672_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();

                    updateIndicators();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev588280.app927269.Audio492672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev588280.app927269.Audio492672.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    // Only an expansion error needs cleanup, which means hiding the refresh
                    // progress. Save and load errors are ignored.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of every playlist item in line with the cached
     * files and the audio service.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute. The background thread reads the activity's playlist and
         * services through it.
         */
        Audio492672 activity;

        /**
         * Runs on a background thread. Queries the cache service for the
         * state of every item in the playlist and corrects it where needed.
         *
         * @param params unused
         * @return Boolean telling whether any item state was changed
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            int size;
            boolean updated = false;

            // Each item's cache state is brought in line with the files: the cached flag is
            // cleared when storage is unavailable or the file is missing, and a DOWNLOADED item
            // gets the flag if its file exists, or goes back to NONE if not. Cancellation is
            // checked before each item.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isStorageAvailable();
                boolean proceedAutomatically = CacheSettings.isAutoDownloadEnabled();

                // Audio service is running - must consider and preserve its status
                if (activity.audioService != null) {

                    boolean sameList = (activity.playlist.isSameAs(
                                activity.audioService.getPlaylist()));
                    // If the service plays another list, the current item is AudioItem.empty(),
                    // and the sameList test below keeps those rows from being treated as current.
                    AudioItem audioItem = sameList ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    size = activity.playlist.size();

                    int index = 0;
                    while (index < size &&
                            !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.matches(audioItem);
                            if (activity.cacheService.isLoaded(url)) {

                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.status;
                                // Queued items are downloaded when auto download is on. Rows
                                // marked PLAYING or STREAMING that are not the service's current
                                // item of this list are set to STOPPED.
                                if (proceedAutomatically && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!sameList || !isCurrent)) {
                                    // Audio is only playing for different item
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item of the service's list takes its status from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and no change when stopped.
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                        ++index;
                    }   // Loop for every track item in playlist
                }

                // Audio service is not running, just look in cache
                else {

                    // With no bound service, only the file-based corrections are made. Playing
                    // states are left as they are.
                    size = activity.playlist.size();

                    int index = 0;
                    while (index < size &&
                            !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;

                            if (activity.cacheService.isLoaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                        ++index;
                    }   // Loop for every track item in playlist
                }
            }

            // The result tells onPostExecute whether any state changed and the rows need
            // redrawing.
            return new Boolean(updated);
        }

        /**
         * @param obj object returned from doInBackground indicating whether
         *            the state of any of the audio list items has changed
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean updated = (Boolean) obj;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                // Dialog ids not handled here go to the superclass.
                dialog = super.onCreateDialog(id);
                break;

            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog can fill
                // it and onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                dialog = trackInfoBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Close button was pressed
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).create();
                break;

            // Cancelable progress dialog shown while track info is retrieved
            case GETTING_TRACK_INFO_DIALOG:

                // The progress dialog can be cancelled. Cancelling it stops the running lookup and
                // removes the dialog, so the next showDialog creates a fresh one, but only when a
                // task is running.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (metaTask != null) {
                                    metaTask.cancel(true);
                                    metaTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case TRACK_INFO_DIALOG:
                // Runs on every showDialog. Each section with an empty value has its heading, line
                // and text hidden, and a missing title shows the "no title" text.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleTextView, artistTextView, albumTextView,
                            yearTextView, shoutcastTextView, descriptionTextView;

                    View artistHeading, albumHeading, yearHeading,
                            shoutcastHeading, descriptionHeading;
                    View artistLine, albumLine, yearLine,
                            shoutcastLine, descriptionLine;

                    titleTextView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // scrollTo won't work except by Runnable
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            // The offset is reapplied only in the description branch, from the
                            // value restored or reset for this lookup.
                            if (scrollView != null) {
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
            case GETTING_TRACK_INFO_DIALOG:
                // Because onPrepareDialog runs each time the progress dialog is shown, this is
                // where every lookup starts. It is the only branch that reads pendingInfoItem.
                final AudioItem infoItem = pendingInfoItem;
                if (infoItem != null) {
                    // Live streams go to ShoutcastInfoTask, local assets to AssetInfoTask, and
                    // everything else to RemoteInfoTask. All three report through
                    // showTrackInfoDialog.
                    if (infoItem.type.isLiveStream()) {
                        // A live url equal to lastBadUrl skips the lookup and shows the dialog with
                        // empty stream info.
                        if (isNewUrl(infoItem.url)) {
                            pendingInfoItem = infoItem;
                            MetadataTask.Listener listener =
                                    new MetadataTask.Listener() {
                                        @Override
                                        public void onShoutcastInfo(ShoutcastInfo info) {
                                            showTrackInfoDialog(infoItem, info);
                                        }

                                        // As its twin Audio492672$16: only codes -3 and -1 record the failing URL.
                                        @Override
                                        public void onError(String url, int errorCode) {
                                            if (errorCode == -3 || errorCode == -1)
                                                lastBadUrl = url;
                                        }
                                    };

                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            metaTask = task;
                            task.execute(new String[]{infoItem.url});
                        }
                        else {
                            showTrackInfoDialog(infoItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingInfoItem = infoItem;
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfoDialog(infoItem, info);
                            }

                            // As its twin Audio492672$17: a file's tags fill artist, album and year.
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                metaTask = null;
                                pendingInfoItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                loadTrackInfo(infoItem, null);
                                if (trackInfo != null) {
                                    trackInfoArtist = trackInfo.getArtist();
                                    trackInfoAlbum = trackInfo.getAlbum();
                                    trackInfoYear = trackInfo.getYear();
                                }
                                trackInfoScrollY = 0;
                                trackInfoShowing = true;
                                // The same showing steps as showTrackInfoDialog, done directly
                                // here because loadTrackInfo blanks artist, album and year; the
                                // tag values have to be set after that call or they would be
                                // wiped.
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        };

                        if (infoItem.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(listener);
                            metaTask = task;
                            try {
                                // An asset path is the playlist folder plus "/" plus the item URL
                                // when the folder is non-empty. For example, folder "tracks" and
                                // URL "a.mp3" open "tracks/a.mp3".
                                String assetFilename = infoItem.url;
                                String assetPath = playlist != null ? playlist.folder : null;
                                String assetName = assetPath != null && !"".equals(assetPath)
                                        ? assetPath + "/" + assetFilename : assetFilename;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the task is dropped and the
                                // dialog opens with empty stream info, posted to run after this
                                // prepare call returns.
                                ioe.printStackTrace();

                                metaTask = null;
                                pendingInfoItem = null;

                                if (handler != null) {
                                    handler
                                            .post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showTrackInfoDialog(infoItem,
                                                            ShoutcastInfo.empty());
                                                }
                                            });
                                }
                            }
                        } else {
                            RemoteInfoTask task2 = new RemoteInfoTask(listener);
                            metaTask = task2;
                            task2.execute(new String[]{infoItem.url});
                        }
                    }
                }
                else {
                    // With no item to look up, the progress dialog is removed and a toast is
                    // shown, both posted to run after this prepare call.
                    if (handler != null) {
                        handler
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        // As its twin Audio492672$19, the toast tells why no info shows.
                                        Toast.makeText(Audio492672.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                }
                break;
        }
    }

    private boolean isNewUrl(String url) {
        boolean result = false;
        if (url != null) {
            // True only for a non-null url that differs from lastBadUrl. Null or an equal url gives
            // false.
            if (!url.equals(lastBadUrl)) {
                return true;
            }
        }
        return result;
    }

    private void showTrackInfoDialog(final AudioItem item,
                                     final ShoutcastInfo info) {
        // Cleared at once, so a cancel that comes in now no longer aborts a finished lookup.
        metaTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            // The work is posted to the main-thread handler because the listener may be called off
            // the UI thread. The dialog is swapped, filled, scrolled to the top and marked as
            // showing.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    loadTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.url);
                }
            });
        }
    }

    private void loadTrackInfo(AudioItem item, ShoutcastInfo info) {
        String status;

        // Empty info is recognised by reference comparison with ShoutcastInfo.empty(). For real
        // info, the title gets a blank line and then the song title, for example "Radio", blank
        // line, "Tune". The status block lists online state, listeners, peak, maximum and bitrate,
        // one per line.
        if (info != null && info != ShoutcastInfo.empty()) {
            String br = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title
                        + br + br + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            status = getString(
                    (info.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)) +
                    br + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) +
                    br + getString(R.string.metadata_peak_listeners,
                            info.peakListeners) +
                    br + getString(R.string.metadata_max_listeners,
                            info.maxListeners) +
                    br + getString(R.string.metadata_bitrate,
                            info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            status = "";
        }

        trackInfoShoutcast = status;
        // Artist, album and year are always blanked, so values from an earlier lookup never show.
        // onTrackInfo sets them again after this call.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
}
