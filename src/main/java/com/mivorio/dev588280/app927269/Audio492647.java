/*
 * Shows an audio playlist with player controls (play, pause, stop, previous, next, shuffle, repeat
 * and a seek bar) that drive a bound AudioService through action intents. The playlist is built
 * directly from resource arrays, or, when it is expandable, it comes from load, expand and save
 * requests to Audio492647_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three broadcast
 * receivers, and onStop unbinds and unregisters them, so service callbacks and broadcasts only
 * reach this screen between those two calls. Context-menu entries lead to a track-info dialog
 * filled by background metadata tasks, to setting a ringtone, notification or alarm sound through
 * SetRingtoneService after settings and storage permission checks, to sharing, and to cache
 * actions on AudioCacheService. Shuffle and repeat modes are stored in a private SharedPreferences
 * file and copied to both the local playlist and the service's playlist.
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
 * Acts as its own click listener for the control buttons and as item-click and context-menu
 * listener for the PlaylistAdapter that refreshPlaylistView creates with this activity passed in.
 */
public class Audio492647 extends MivorioActivity

    implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {

    private static boolean flagEnabled             = true;
    /**
     * Static and shared by every instance; in this class it is only consulted by
     * isParentReachable.
     */
    private static MivorioActivity.AnalyticsHelper analyticsHelper = new MivorioActivity.AnalyticsHelper();
    /**
     * Holds the last primary swatch colour other than -1 from onToolbarSwatchReady, applied as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, saved under "StatusText". Several handlers compare it with
     * the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Obtained in onCreate. All three receivers register through it in onStart, so they only
     * receive broadcasts sent inside this process through the same manager.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView and handed to the service. It is replaced on load and
     * expand broadcasts, and on service connection by the service's own instance when both
     * describe the same playlist.
     */
    private Playlist playlist;
    private CacheLoader connectionHelper;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null before
     * binding finishes, which is why nearly every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set only through cacheConnection. Each cache action checks it and, when it is null, falls
     * back to sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    /**
     * -1 until onCreate resolves it with AppNames.getIndex. The share actions use it to name the
     * app in their fallback text.
     */
    int appNameResId = -1;
    /**
     * Set to true when the activity hands over a non-configuration instance and reset to false on
     * the next onPause.
     */
    private boolean retainingConfig;
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView plays track 0. onCreate clears
     * it, and it is cleared once it has been acted on.
     */
    private boolean refreshPending;
    /**
     * Remembers that the refresh spinner was requested while refreshItem did not exist yet;
     * onCreateOptionsMenu shows the spinner once the item is found. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from
     * playlistExpandable, so non-expandable playlists get no refresh action.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen. It is cleared by OK or
     * cancel and saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Ringtone request waiting on a permission step, carried across the rationale dialog, the
     * system settings screen and the permission callback. The type is 1 ringtone, 2 notification
     * or 3 alarm, the same numbers used as context group id and permission request code; -1 means
     * none.
     */
    private int pendingRequestType   = -1;
    /**
     * List position that goes with pendingRequestType, or -1 when nothing is pending. Both fields
     * are always reset together.
     */
    private int pendingTrackIndex    = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast           = null;
    /**
     * Replaced by applyThemeColors with the toolbar text colour or a swatch colour. It tints play,
     * pause, previous, next, the title and time texts, and active shuffle and repeat icons.
     */
    private int primaryColor      = -536870913;
    /**
     * Inactive tint derived from primaryColor in applyThemeColors, used for shuffle and repeat
     * icons that are switched off.
     */
    private int iconColor         = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only while both are false and onStop unbinds when either is true, so
     * the connection is neither bound twice nor unbound while not bound.
     */
    private boolean serviceBound   = false;
    private boolean serviceBinding = false;
    /**
     * The first three default to false, so onCreateContextMenu adds no ringtone, notification or
     * alarm entries unless they are changed. Sharing from the context menu is on by default.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share item or removes it.
     */
    private boolean shareVisible = true;

    /**
     * Binding callback for AudioService. Once connected it reconciles the activity's playlist with
     * the service's, runs any pending auto-play and refreshes controls and mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the reference may be empty, so
            // audioService can stay null even though serviceBound becomes true.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before any playlist reconciliation so the seek bar and buttons reflect whatever
            // the service is doing right away.
            updatePlayerControls();

            // If the service is paused on this playlist, the elapsed time starts blinking, as it
            // does when a Paused broadcast arrives.
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null) {

                if (audioService != null) {

                    // A service with no playlist or an empty one receives this activity's
                    // playlist, without auto-start, so the play button has something to play.
                    Playlist sp = audioService.getPlaylist();
                    if (sp == null || sp.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        // When both sides describe the same playlist, the service's instance is
                        // adopted so the current index and playback state shown match the service.
                        // The adapter is pointed at it as well.
                        if (playlist.isSameAs(sp)) {
                            playlist = sp;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            PlaylistAdapter a =
                                (PlaylistAdapter) recyclerView.getAdapter();
                            if (a != null) {
                                a.setPlaylist(sp);
                            }
                        }
                    }

                    // autoPlayTrack comes from the launching intent. It plays only if the service
                    // is stopped, or paused on a different playlist, and is reset to -1 either way
                    // so it fires once. For example, AutoPlayTrack 2 while the service is playing
                    // this list plays nothing and just clears the value.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }

                }

            }

            // Icons come from the saved preferences rather than from the service, so they match
            // the menus that read the same keys.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIcon(repeatMode);

        }

        // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    /**
     * Binding callback for AudioCacheService. On connection it selects "audio_cache.dat" as the
     * current file first and then asks to merge "Audio492647_cache.dat" into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMerge("Audio492647_cache.dat");
        }

        // Clears the bound flag and connectionHelper; cacheService itself keeps its last
        // reference.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            connectionHelper = null;
        }
    };

    /**
     * Each tick flips the elapsed-time text between visible and invisible. Because blinkVisible
     * starts false, the first tick hides it. It is started when playback is paused, and
     * resetBlinkTimer stops it and makes the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
             TextView currentTimeView = Audio492647.this.currentTimeView;
             if (currentTimeView != null) {
                 boolean blinkVisible = Audio492647.this.blinkVisible;
                 if (blinkVisible) {
                     currentTimeView.setVisibility(View.VISIBLE);
                 } else {
                     currentTimeView.setVisibility(View.INVISIBLE);
                 }

                 // The flag is flipped after it is applied, so consecutive ticks alternate visible
                 // and invisible.
                 Audio492647.this.blinkVisible =
                     !blinkVisible;

             }
         }
    });
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted to it run there.
     * onTrackInfoReady and onPrepareDialog rely on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while it is playing. It re-posts itself through the
     * seek bar only while isPlaying is true, so pausing or stopping ends the loop until
     * updatePlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio492647.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet; the time text then shows
                    // 0:00 instead of a formatted value.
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
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Inflated when dialog 2 is created and kept so onPrepareDialog and onSaveInstanceState can
     * find its child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved from the live ScrollView, restored from
     * the bundle and set to 0 when new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Text values shown by the track-info dialog. onTrackInfoReady fills them and
     * onSaveInstanceState carries them across recreation; an empty or null value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched for dialog 3. It is saved as "GettingTrackInfo" so
     * the fetch can be shown again after recreation, and cleared when the result arrives or the
     * fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Metadata task currently running for dialog 3. The progress dialog's cancel and onDestroy
     * cancel it, and onTrackInfoReady clears it.
     */
    MetadataTask pendingTask;
    /**
     * A url whose live-stream fetch failed with a recorded error code; isNewUrl skips fetching it
     * again. Marked volatile so a write from the task's error listener is seen by isNewUrl
     * whatever thread made it. Saved under "LastBad7Html".
     */
    volatile String lastBadUrl;

    /**
     * Track requested by the "AutoPlayTrack" extra of the launching intent, or -1. It is consumed
     * by onServiceConnected or refreshPlaylistView, whichever first finds both the service and a
     * playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the sharing text for an item: "title (album, artist, year)" with missing parts left
     * out, the url added after a space for remote items, and the bare url when there is no title.
     * For example title "Song", artist "A", year "1999" and no album give "Song (A, 1999)"; if the
     * item is remote with url "u", it becomes "Song (A, 1999) u". The result is passed through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The brackets are added only when at least one of album, artist or year is
                // present; a bare title is used as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    // With an album, artist and year follow it separated by commas, for example
                    // "Song (LP, A, 1999)".
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                if (item.isRemote()) {
                    s = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    s = title;
                }
            } else {
                // With no title the url alone is used; a null or empty url leaves the text empty
                // before formatting.
                String name = item.url;
                if (name != null && name.length() > 0) {
                    s = item.url;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Stores the request, then runs it at once if storage write permission is already granted.
     * Otherwise it asks for the permission, with a rationale dialog first when the platform says
     * one is due. The request code equals the type, so onRequestPermissionsResult can resume the
     * right action.
     */
    private void checkStoragePermissionAndSet(final int type, int trackIndex) {

        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Maps the request type to the ringtone type passed on: 1 stays 1, 2 stays 2 and 3
            // becomes 4, the three values getRingtoneTypeName accepts.
            switch (type) {
                case 1:
                    setRingtoneForItem(trackIndex, 1);
                    break;

                case 2:
                    setRingtoneForItem(trackIndex, 2);
                    break;

                case 3:
                    setRingtoneForItem(trackIndex, 4);
                    break;

                default:
                    break;
            }
            // The request has been handed on, so nothing remains pending.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            switch (button) {

                                // -1 is DialogInterface.BUTTON_POSITIVE, so OK asks for the
                                // permission using the stored type as request code. -2
                                // (BUTTON_NEGATIVE) and anything else drop the pending request.
                                case -1:
                                    ActivityCompat.requestPermissions(Audio492647.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;

                                case -2:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Dismissing the rationale dialog without a button also drops the request,
                        // so a later permission result cannot act on stale values.
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
        } else {
            // No rationale is due, so the system prompt is shown directly; its result arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
        }
    }

    /**
     * Negative positions, such as the -1 a RecyclerView reports for a row without a position, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492647_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns false only when a TelephonyManager is available and reports PHONE_TYPE_NONE. If the
     * "phone" service is missing the device is treated as having a phone. The result hides the
     * ringtone menu entry and blocks setting a ringtone.
     */
    private boolean isPhoneAvailable() {

        TelephonyManager mgr = (TelephonyManager) getSystemService("phone");
        if (mgr != null) {
            int phoneType = mgr.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }

    }

    @Override
    protected boolean isParentReachable() {
        return analyticsHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by checkWriteSettingsPermission. If the
     * permission now holds and a request is pending, the flow continues with the storage check;
     * otherwise the pending request is dropped. Every result is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            boolean  canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {

                if (audioService != null) {
                    // Play gives the service this playlist and starts it with the play action, the
                    // playlist's current index (0 without a playlist) and player type 0. For
                    // example, a current index of 3 sends TRACK_INDEX 3.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    // Pause and stop go to the service only as action intents; the controls change
                    // when the resulting STATE_CHANGED broadcast arrives.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);

                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);

                }

            } else if (id == R.id.prev) {

                // When the service holds this playlist it changes track itself. Otherwise only the
                // local current index moves and the list is redrawn, with no playback started.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);

                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {

                if (id == R.id.next) {

                    // Same split as previous: the service advances when it holds this playlist;
                    // otherwise the playlist advances locally with reason MANUAL and only the list
                    // is redrawn.
                    if (isCurrentPlaylistPlaying()) {
                        Intent nextTrackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextTrackIntent);

                    } else if (playlist != null) {
                        Playlist.AdvanceReason EXPLICIT_NEXT = Playlist.AdvanceReason.MANUAL;
                        playlist.advance(EXPLICIT_NEXT);

                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    }

                } else {

                    // Shuffle toggles on the saved mode: SEQUENTIAL becomes SHUFFLE, and any other
                    // mode becomes SEQUENTIAL.
                    if (id == R.id.indicator_shuffle) {
                        Playlist.ShuffleMode mode = getSavedShuffleMode();

                        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                        } else {
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        }

                    } else if (id == R.id.indicator_repeat) {
                        Playlist.RepeatMode mode = getSavedRepeatMode();

                        // Repeat cycles through the saved mode OFF, then ONE_TRACK, then
                        // ALL_TRACKS and back to OFF, each step with its own toast.
                        switch (mode) {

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

        }

    }

    /**
     * Each entry uses the list position as item id and an action number as group id, which
     * onContextItemSelected decodes. Invalid positions or a missing playlist leave the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {

        if (playlist != null) {

            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    // The track-info entry (group 6) is added only when an item exists at the
                    // position; otherwise a generic header is shown.
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone, as judged by isPhoneAvailable.
                if (ringtoneAllowed && isPhoneAvailable()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }

            }

        }

    }

    /**
     * The item id carries the list position and the group id the action. Actions that are
     * disallowed or cannot run break out of the switch and still return true, except the -1 id and
     * unknown groups, which go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int position = menuItem.getItemId();
        Intent serviceIntent;

        if (position == -1) {

            return super.onContextItemSelected(menuItem);

        }

        int groupId = menuItem.getGroupId();

        // Track info is shown through progress dialog 3; its onPrepareDialog starts the fetch for
        // pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {

            // Ringtone, notification and alarm first need write-settings permission; if it is
            // missing, the request is parked while the user visits system settings, and
            // onActivityResult resumes it.
            case 1:
                if (ringtoneAllowed) {
                    boolean permissionGranted = canWriteSettings();
                    if (permissionGranted) {

                        checkStoragePermissionAndSet(1, position);

                    } else {
                        checkWriteSettingsPermission(1, position);
                    }

                    return true;
                }

                break;

            case 2:
                if (notificationAllowed) {
                    boolean permissionGranted = canWriteSettings();
                    if (permissionGranted) {

                        checkStoragePermissionAndSet(2, position);

                    } else {
                        checkWriteSettingsPermission(2, position);
                    }

                    return true;
                }

                break;

            case 3:
                if (alarmAllowed) {
                    boolean permissionGranted = canWriteSettings();
                    if (permissionGranted) {

                        checkStoragePermissionAndSet(3, position);

                    } else {
                        checkWriteSettingsPermission(3, position);
                    }

                    return true;
                }

                break;

            // Shares the item's built text as plain text through ACTION_SEND; a missing playlist
            // or item only shows a toast.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            String s = buildNowPlayingText(item);
                            // An empty result falls back to the listening_to text with the app's
                            // name.
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to,
                                AppNames.getName(this, appNameResId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", s);

                        } else {
                            int msgid = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgid, Toast.LENGTH_LONG).show();

                        }
                    } else {
                        int msgid = R.string.error_no_playlist;
                        Toast.makeText(this, msgid, Toast.LENGTH_LONG).show();

                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }

                break;

            // Download-and-play: a play intent with the position, player type 0, the playlist id,
            // the manager's action prefix and the title if present is wrapped in a PendingIntent,
            // which the cache service fires after the download. Live streams and non-cacheable
            // items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // A fresh IdGenerator code keeps each PendingIntent separate.
                        // PendingIntents with the same request code and a matching intent are
                        // shared and keep their first extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent =
                            new Intent("com.mivorio.dev588280.app927269.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio492647_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", title);
                        }

                        // A second PendingIntent lets the receiver reload the playlist from
                        // "Audio492647_playlist.json" before playing.
                        Intent loadIntent = Audio492647_PlaylistManager.createLoadIntent(this, "Audio492647_playlist.json");
                        playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // carries the url, AUTOPLAY true and the play PendingIntent.
                        if (cacheService != null) {
                            cacheService.startDownload(item.url, false, true, autoPlayIntent);
                        } else {
                            Intent request =
                                new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            request.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item.url);
                            request.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true);
                            request.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(request);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Plain download without playback, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.url);
                            return true;
                        }
                        Intent request =
                            new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        request.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item.url);
                        request.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                        startService(request);
                        return true;
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it the action is
            // ignored.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                break;

            // Both groups simply play the selected position.
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the position is the current track of the playlist the
            // service holds, so other rows cannot pause unrelated playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);

                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);

                    return true;
                }
                break;

            // Resets playback progress to zero. For the service's current track it also seeks to
            // 0. For other tracks only the cache record is reset, which needs the bound cache
            // service. The list is redrawn whenever something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached copy of the item, directly or through a DELETE intent to
            // AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.url);
                            return true;
                        }
                        Intent intent =
                            new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item.url);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Inflates the controls stub, wires the buttons and list, restores saved fields, reads the
     * auto-play extra and then builds or requests the playlist. Ads, display rotation and theme
     * colours come last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492647_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The inflated controls keep the ids from the layout because setInflatedId(-1) leaves
            // the root id unchanged, so the later lookups of R.id.play and the others find them.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View localView = stub.inflate();
            if (localView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been looked up, so they are only searched for when the
        // fields are null.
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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppNames.getIndex(this);
        }

        // true when the track info dialog was showing or being fetched before the restart
        boolean restoringTrackInfo;

        // Restores the keys written by onSaveInstanceState. Track info counts as being restored if
        // the dialog was showing or a fetch was in progress.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;

            lastBadUrl = bundle.getString("LastBad7Html");

            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");

            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            this.statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTitleText(this.statusText);
            }

            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An absent extra gives -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;

        // A new request is sent only when the manager is neither loading nor expanding; otherwise
        // the running request will answer through PlaylistManagerReceiver.
        if (!Audio492647_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable playlists are loaded through the manager with a maximum age: 0 while
            // track info is being restored, otherwise one day (86,400,000 ms), sent as
            // MAX_AGE_MILLISECS.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio492647_track_types, R.array.Audio492647_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 24 * 60 * 60 * 1000; // 1 day
                }

                startPlaylistLoad(maxAgeMillis);

            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved modes and the class name as id, then shown at once.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);

                expander.path = "Audio492647/playlist_927269_588280_492647";

                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio492647_track_files,
                    R.array.Audio492647_track_titles,
                    R.array.Audio492647_track_descriptions,
                    R.array.Audio492647_track_types);

                Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.expandMode = expandMode;

                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                loaded.shuffleMode = shuffleMode;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                loaded.repeatMode = repeatMode;

                loaded.playlistId = getClass().getName();

                Playlist newlist = loaded.build();
                this.playlist = newlist;

                refreshPlaylistView();
            }

        } else {
            // A manager request is already running. A fresh start still recomputes the expandable
            // flags, which a restart restored from the bundle, and the spinner is shown if it is
            // expanding.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio492647_track_types, R.array.Audio492647_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio492647_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);

        WindowManager windowManager =
            (WindowManager) getSystemService(WINDOW_SERVICE);

        Display defaultDisplay =
            windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 shows the collected track info and id 3 is the indeterminate "getting
     * track info" progress that starts the fetch in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case 2:
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time
                // dialog 2 is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                   builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog by OK or cancel clears showingTrackInfo so it is
                            // not rebuilt after recreation.
                            showingTrackInfo = false;
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                return builder.create();

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                pd.setMessage(message);
                pd.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch and removes dialog 3, so the
                // next showDialog(3) creates it again and onPrepareDialog starts a new fetch.
                // Nothing happens when no task is pending.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return pd;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If the spinner was requested
        // before the menu existed, it is shown now that the item can be found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                showRefreshAction();
            }

        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);

    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding and receiver cleanup
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (itemId) {
            // Saves the scroll position and state, then expands the playlist again and shows the
            // spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // A missing service is ignored, but the item still counts as handled.
            case R.id.stop:
                AudioService aService = audioService;
                if (aService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items set the mode without a toast and leave handled false, so the item
            // also goes to super.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            // Repeat items need a playlist; without one they go to super unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Builds the text to share. With a service track it is listening_to plus the
            // now-playing text, skipping the no_track placeholder, followed by the url of a remote
            // item. Otherwise it is the local current item's text, and the app name is the last
            // fallback.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowTextual = audioService.getNowPlayingText();
                    if (nowTextual != null && nowTextual.length() > 0 && !nowTextual.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{ nowTextual });
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNames.getName(this, this.appNameResId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves scroll position, state and current track on every pause so refreshPlaylistView can
     * scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the metadata fetch for
     * pendingItem, or closes itself when there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View view;

        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView textView1_title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView1_title != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    String title = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle :
                        getString(R.string.track_has_no_title);

                    textView1_title.setText(title);
                }

                // Each row (artist, album, year, stream info, description) is a heading, a divider
                // and a value. All three are shown only when the value is non-empty and hidden
                // with GONE otherwise, so blank rows take no space.
                view = trackInfoView.findViewById(R.id.artist_heading);
                View line2 = trackInfoView.findViewById(R.id.artist_line);
                TextView value2 = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }

                    if (value2 != null) {
                        value2.setText(this.trackInfoArtist);
                        value2.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (value2 != null) {
                        value2.setVisibility(View.GONE);
                    }
                }

                view =  trackInfoView.findViewById(R.id.album_heading);
                line2 = trackInfoView.findViewById(R.id.album_line);
                value2 = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }

                    if (value2 != null) {
                        value2.setText(this.trackInfoAlbum);
                        value2.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (value2 != null) {
                        value2.setVisibility(View.GONE);
                    }
                }

                view =  trackInfoView.findViewById(R.id.year_heading);
                line2 = trackInfoView.findViewById(R.id.year_line);
                value2 = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }

                    if (value2 != null) {
                        value2.setText(this.trackInfoYear);
                        value2.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (value2 != null) {
                        value2.setVisibility(View.GONE);
                    }
                }

                view =  trackInfoView.findViewById(R.id.shoutcast_heading);
                line2 = trackInfoView.findViewById(R.id.shoutcast_line);
                value2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }

                    if (value2 != null) {
                        value2.setText(this.trackInfoShoutcast);
                        value2.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (value2 != null) {
                        value2.setVisibility(View.GONE);
                    }
                }

                view =  trackInfoView.findViewById(R.id.description_heading);
                line2 = trackInfoView.findViewById(R.id.description_line);
                value2 = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }

                    if (value2 != null) {
                        value2.setText(trackInfoDescription);
                        value2.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the text;
                        // trackInfoScrollY is 0 for new info or the saved offset after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }

                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (value2 != null) {
                        value2.setVisibility(View.GONE);
                    }
                }

                return;
            }

        } else if (id == 3) {

            // Runs each time dialog 3 is shown, starting the task that matches the item type;
            // every path ends in onTrackInfoReady or in removing dialog 3.
            final AudioItem item = this.pendingItem;
            if (item != null) {

                // A live stream whose uri equals lastBadUrl is not fetched again. It goes
                // straight to the result with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.url)) {
                        this.pendingItem = item;

                        // The listener forwards results to onTrackInfoReady. An error callback
                        // reports nothing to the dialog, so it stays up until cancelled.
                        MetadataTask.Listener updater = new MetadataTask.Listener() {

                            @Override
                            public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {

                                onTrackInfoReady(item, shoutcastInfo);
                            }

                            @Override
                            public final void onError(String url, int errorCode) {
                                // Only error codes -3 and -1 record the url as lastBadUrl; other
                                // codes leave it unchanged.
                                if ((errorCode == -3) || (errorCode == -1)) {
                                    lastBadUrl = url;
                                }
                            }
                        };
                        // The task is stored before execute so a cancel arriving while it runs can
                        // reach it.
                        ShoutcastInfoTask newTask = new ShoutcastInfoTask(updater);
                        pendingTask = newTask;
                        newTask.execute(new String[]{item.url});
                        return;

                    } else {
                        // A url recorded as bad is answered at once with empty stream info,
                        // without a network fetch.
                        onTrackInfoReady(item, ShoutcastInfo.empty());
                        return;
                    }
                } else {
                    this.pendingItem = item;

                    // Non-live items only deliver stream info through onShoutcastInfo; the
                    // listener defines no error handling.
                    MetadataTask.Listener updater = new MetadataTask.Listener() {

                        @Override
                        public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {

                            onTrackInfoReady(item, shoutcastInfo);
                        }
                    };

                    // Bundled assets are opened as file descriptors, with the playlist's folder in
                    // front. For example, folder "music" and uri "a.mp3" open "music/a.mp3". An
                    // empty or null folder, or a null playlist, leaves the uri as is.
                    if (item.isAsset()) {
                        AssetInfoTask newTask = new AssetInfoTask(updater);
                        pendingTask = newTask;
                        try {

                            String path = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            AssetFileDescriptor afd;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // drops the request and closes the progress dialog.
                            afd = getAssets().openFd(path);

                            newTask.execute(new AssetFileDescriptor[]{afd});
                            return;

                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                // Removal is posted so it happens after onPrepareDialog has
                                // returned for the dialog being removed.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }

                    } else {
                        RemoteInfoTask newTask = new RemoteInfoTask(updater);
                        pendingTask = newTask;
                        newTask.execute(new String[]{item.url});
                        return;
                    }

                }
            }

            // Reached only when there is no pending item; the empty progress dialog is closed.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes. Shuffle: SEQUENTIAL checks off and
     * any other mode checks on. Repeat: ONE_TRACK and ALL_TRACKS check their entries and anything
     * else checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        boolean result =
            true;

        MenuItem modeMenu =
            menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();

            if (subMenu != null) {
                shuffleMode = getSavedShuffleMode();

                int itemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }

                MenuItem item = subMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(result);
                }
            }
        }

        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode item = getSavedRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (item) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(result);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the types sent by checkStoragePermissionAndSet. A grant runs the
     * stored request with ringtone types 1, 2 and 4. Pending values are cleared afterwards in
     * every case, including denials and codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background, expandable playlists are brought up to date: an EXPANDED
     * status expands again and a SAVED status reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio492647_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 1 day
                startPlaylistLoad(maxAgeMillis);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys restored in onCreate. The in-progress fetch item, the bad url, the dialog
     * state and fields, refresh flags and the status text all survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastBadUrl);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Clears the pending fetch at once, then on the UI thread closes the progress dialog, builds
     * the title and stream stats, resets artist, album and year and shows dialog 2. For example,
     * title "Radio" and song title "X" give "Radio", a blank line, then "X".
     */
    private void onTrackInfoReady(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String lineSep = System.getProperty("line.separator");

                    String title;
                    String stats = "";

                    // A null info or the ShoutcastInfo.empty() instance, compared by reference and
                    // passed when a bad url is skipped, shows only the item title and no stats.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        title = item.title;

                    } else {

                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            title = item.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // Five lines: online or offline (online non-zero means online), current
                        // and unique listeners, peak, maximum and bitrate, each from its format
                        // string.
                        stats = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSep + getString(R.string.metadata_current_listeners, new Object[] {Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)}) +
                            lineSep + getString(R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(shoutcastInfo.peakListeners)}) +
                            lineSep + getString(R.string.metadata_max_listeners, new Object[] {Integer.valueOf(shoutcastInfo.maxListeners)}) +
                            lineSep + getString(R.string.metadata_bitrate, new Object[] {Integer.valueOf(shoutcastInfo.bitrate)});

                    }

                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those rows.
                    trackInfoTitle = title;
                    trackInfoShoutcast = stats;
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
     * Reads the player type, binds the audio service if not bound or binding, registers the three
     * local receivers, then refreshes the controls. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action intent is used only for bindService; BIND_AUTO_CREATE creates the
            // service if it is not already running.
            Intent intent =
                new Intent("com.mivorio.dev588280.app927269.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);

        }

        // Receivers are registered only when null; onStop unregisters and nulls them, so every
        // start registers exactly one of each.
        if (this.audioReceiver == null) {
            String action = "com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(action);
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.audioReceiver = new AudioServiceReceiver();
            AudioServiceReceiver receiver = this.audioReceiver;
            if (receiver != null) {
                this.broadcastManager.registerReceiver(receiver, filter);
            }

        }

        if (this.ringtoneReceiver == null) {
            String action = "com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter = new IntentFilter(action);
            filter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.ringtoneReceiver = new SetRingtoneReceiver();
            SetRingtoneReceiver receiver = this.ringtoneReceiver;
            if (receiver != null) {
                this.broadcastManager.registerReceiver(receiver, filter);
            }

        }

        // Receives the manager's load, not-loaded, saved, expanded and error broadcasts for this
        // playlist's action prefix.
        if (this.playlistReceiver == null) {
            String action = "com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter = new IntentFilter(action);
            filter.addAction("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.playlistReceiver = new PlaylistManagerReceiver();
            PlaylistManagerReceiver receiver = this.playlistReceiver;
            if (receiver != null) {
                this.broadcastManager.registerReceiver(receiver, filter);
            }

        }

        updatePlayerControls();

    }

    /**
     * Saves expandable playlists unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service, unregisters receivers and resets view-related state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Audio492647_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }

        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Unbinding while only binding is still valid, because bindService already registered the
        // connection.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);

            this.serviceBound = false;
            this.serviceBinding = false;

        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clearing the cached views makes the next access look them up again with findViewById.
        this.titleView = null;
        this.seekBar = null;

        // The spinner and blinking are stopped so neither runs while the screen is hidden;
        // onCreateOptionsMenu or a new Paused state starts them again.
        hideRefreshAction();
        resetBlinkTimer();
    }

    /**
     * A swatch colour of -1 leaves the controls background unchanged; the secondary colour becomes
     * the primary tint through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped. False without a service or a playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;
        if (this.audioService != null && this.playlist != null) {
            playing = this.playlist.isSameAs(this.audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Checks that the cache service is bound, the name is non-empty and a file exists at the path
     * the service reports for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
            && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    // Brings the given playlist in line with the playlist and track the service is currently using.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Four outcomes. With no service playlist, the new one is handed over directly. If it
        // equals the current playlist, only the state is copied. If it is a different playlist
        // altogether, nothing is handed over. Otherwise the current index is realigned before
        // handing over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // is playing. Otherwise the item is searched for in the new list by identity,
                    // then by url. For example, a playing item moved from index 4 to 6 after
                    // expansion leaves the new playlist at 6.
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            pos = newPlaylist.indexOf(current);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The playback state is copied so rows in the new list show what the service is
                // doing.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // startIndex is reset to 0 every time a playlist is handed to the service, as in the
            // other hand-over spots.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Looks up the seek bar if needed and sets both the bar and the elapsed time to zero.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Writes to the activity's own getPreferences file, separate from getPrefs. It stores the
     * first fully visible row (-1, when none, becomes 0), the playlist state name and the current
     * index. refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playbackState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With -1 the primary colour comes from the toolbar theme's text colour and stays unchanged if
     * that attribute does not resolve. Any other value is used as given. iconColor is then the
     * theme's inactive variant of it, or the primary colour itself.
     */
    private void applyThemeColors(int swatchType) {

        int swatchId;
        if (swatchType == -1) {

            swatchId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (swatchId != 0) {
               swatchType = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, swatchId));
               this.primaryColor = swatchType;
            }

        } else {
            this.primaryColor = swatchType;
        }

        this.iconColor = this.primaryColor;
        swatchId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (swatchId != 0) {
            this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, swatchId), this.primaryColor);
        }

        ImageView v2 = (ImageView) findViewById(R.id.play);
        if (v2 != null) {
            v2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v2 = (ImageView) findViewById(R.id.pause);
        if (v2 != null) {
            v2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView v3 = (TextView) findViewById(R.id.track_title);
        if (v3 != null) {
            v3.setTextColor(this.primaryColor);
        }
        v3 = (TextView) findViewById(R.id.time_current);
        if (v3 != null) {
            v3.setTextColor(this.primaryColor);
        }
        v2 = (ImageView) findViewById(R.id.prev);
        if (v2 != null) {
            v2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v2 = (ImageView) findViewById(R.id.next);
        if (v2 != null) {
            v2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v2 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v2 != null) {
            v2.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        v2 = (ImageView) findViewById(R.id.indicator_repeat);
        if (v2 != null) {
            v2.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        v3 = (TextView) findViewById(R.id.time_total);
        if (v3 != null) {
            v3.setTextColor(this.primaryColor);
        }
    }

    private boolean isNewUrl(String url) {
        // False for null, and for the uri most recently stored as lastBadUrl.
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {

        String type = "Audio".toLowerCase();
        return type + "_event";
    }

    /**
     * The runtime write-settings check exists from API level 23. Earlier levels grant the
     * permission at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Stores the request and explains the need in a dialog. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult resumes; Cancel,
     * dismissal or any other button drop the request.
     */
    private void checkWriteSettingsPermission(final int type, int trackIndex) {

        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case -1:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.mivorio.dev588280.app927269"));
                            startActivityForResult(intent, 50);
                            break;

                        case -2:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }

                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {

                    pendingRequestType = -1;
                    pendingTrackIndex = -1;

                }
            });

    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor as active. SEQUENTIAL and
     * any other mode reset the shuffle drawable with the inactive iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {

                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both tinted with
     * primaryColor as active. OFF and anything else show the plain drawable with the inactive
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {

            switch (repeatMode) {

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces the first, so the icon ends up tinted
                    // with primaryColor.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

            }

        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it for SHUFFLE, then to the service's
     * playlist. The service list is reshuffled only if its order differs from the local one or
     * there is no local list, so a playlist shared by both is not shuffled twice. The mode is
     * stored under PLAYLIST_MODE, which getSavedShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist sp = null;

        if (this.audioService != null) {
            sp = this.audioService.getPlaylist();
        }

        if (sp != null) {
            sp.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean regenerate = true;
                if (this.playlist != null) {
                    regenerate = !sp.hasSameOrder(this.playlist);
                }
                if (regenerate) {
                    sp.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE";
                editor.putString(key, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null so no toast appears; the button paths pass a message.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The mode goes to the service, the local playlist and the icon, then is stored under
     * REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {

        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                editor.putString(key, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Creates the shared toast on first use and replaces its text for later messages.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist setter; the intent only
     * names the file. It must be set before startService.
     */
    private void savePlaylist() {

        Intent intent =
            new Intent("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.action.SAVE", null, this, Audio492647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492647_playlist.json");

        Audio492647_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Builds a playlist from the expander with the fixed path, saved modes and class-name id, and
     * publishes it as the manager's current playlist. It then sends the four resource-array ids,
     * the file name and SAVE_AFTER_EXPANDING. The spinner shown here is hidden by
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {

        Intent intent =
            new Intent("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492647_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio492647/playlist_927269_588280_492647";
        Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.expandMode = expandMode;

        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        expander.repeatMode = repeatMode;

        expander.playlistId = getClass().getName();

        Playlist expandedPlaylist = expander.build();
        Audio492647_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio492647_track_files);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio492647_track_titles);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio492647_track_descriptions);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio492647_track_types);

        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
            "Audio492647_playlist.json");
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    private void setRingtoneForItem(int position, int ringtoneType) {

        // Without external storage nothing is set.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The ringtone type's display name is filled into the message, so only types 1, 2 and
            // 4 may reach this point.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();

        } else {
            if (this.playlist == null) {
                int msgid = R.string.error_no_playlist;
                Toast.makeText(this, msgid, Toast.LENGTH_LONG).show();

            } else {
                AudioItem item = null;

                // An out-of-range position leaves item null and ends in the could-not-get-item
                // toast.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {

                    // Live streams have no file to use as a sound, so they are refused for every
                    // type.
                    if (item.type.isLiveStream()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without a phone only the ringtone type (1) is refused; notification and
                    // alarm sounds still go ahead.
                    if (!isPhoneAvailable()) {

                        if (ringtoneType == 1) {
                            int msgid = R.string.unable_to_set_ringtone_on_wifi;

                            Toast.makeText(this, msgid, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // The service receives the item, the playlist's folder and the ringtone type,
                    // and reports back through the RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);

                } else {
                    int msgid = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, msgid, Toast.LENGTH_LONG).show();

                }
            }
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int paramName;

        switch (ringtoneType) {
            case 1:
                paramName = R.string.ringtone;
                break;
            case 2:
                paramName = R.string.notification_sound;
                break;
            case 4:
                paramName = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(paramName);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. The fallbacks to the playlist, the service, then OFF
     * apply only when no preferences are available; Enum.valueOf throws for a stored name that is
     * not a mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE with SEQUENTIAL as default and fallbacks to the playlist, the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Named private preferences that hold the shuffle and repeat modes, separate from the
     * activity-scoped file used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev588280.app927269.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons still
     * see the latest text.
     */
    private void setTitleText(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Only acts when the time view has been found. It restores visibility so a blink stopped
     * mid-cycle cannot leave the time hidden.
     */
    private void resetBlinkTimer() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Moves the local current index, then starts playback only when the adapter has an item at the
     * position and a service is present. The playlist is handed over and a play intent with the
     * position is sent.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter a = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = a != null ? a.getItem(position) : null;

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping titleView makes updatePlayerControls replace the title with the service's
            // now-playing text.
            this.titleView = null;
            // If the connection is not established yet, it is bound with the play intent and
            // onServiceConnected refreshes the controls later.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    /**
     * Two states. When the service holds this playlist, the bar is enabled and synced with
     * duration, position and title, the one-second updater starts while playing, and dragging
     * seeks. Otherwise everything returns to zero and the title becomes no_track.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, nothing has been
                    // shown, or the placeholder is showing, so an error message set earlier stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still holds this playlist;
                // programmatic progress updates are ignored by the fromUser check.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            // Sets the placeholder when the service exists or nothing has been shown yet, so a
            // restored statusText stays while unbound.
            if (this.audioService != null || this.statusText == null) {
                setTitleText(getString(R.string.no_track));
            }
            resetBlinkTimer();
            RecyclerView.Adapter a = this.recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved listIndex, then applies auto-play or a
     * pending refresh. It uses the same stopped or paused-elsewhere test as onServiceConnected but
     * needs the service already connected.
     */
    protected void refreshPlaylistView() {
        RecyclerView recyclerView = this.recyclerView;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio492647);

            this.recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter a = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState; 0 scrolls to the top when nothing has
            // been saved.
            int index = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (this.playlist != null) {

            if (this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()) {
                        playTrackAt(this.autoPlayTrack);
                    } else if (this.audioService.isPaused() && !isCurrent) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    // The auto-play track is consumed whether or not playback started, so it
                    // cannot trigger again.
                    this.autoPlayTrack = -1;

                } else if (this.refreshPending) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()) {
                        playTrackAt(0);
                    } else if (this.audioService.isPaused() && !isCurrent) {
                        playTrackAt(0);
                    }

                } else {
                    // With nothing pending, refreshPending is left as it is.
                    return;
                }

                this.refreshPending = false;
            }
        }
    }

    /**
     * Shows the refresh progress as the item's expanded action view, or remembers the request in
     * refreshAnimating until onCreateOptionsMenu finds the item.
     */
    private void showRefreshAction() {

        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if the item exists and clears the remembered request in either
     * case.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Asks the manager to load "Audio492647_playlist.json", passing the maximum age; the reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent =
            new Intent("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.action.LOAD", null, this, Audio492647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492647_playlist.json");
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its button argument (-1 or -2);
     * outside taps go to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Registered in onStart for the ringtone-set and error actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev588280.app927269.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

        /**
         * Dispatches manager results. Loaded and expanded playlists are adopted and synced with
         * the service. A failed load starts an expansion, saved results are ignored, and an error
         * hides the spinner only for ERROR_EXPANDING.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msg;

                String action = intent.getAction();

                boolean autoPlaying;
                if ("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    Playlist currentPlaylist;

                    // Evaluated before the playlist is replaced, so it tests whether the service
                    // had no playlist or the previous one.
                    autoPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                    // The manager publishes its result through getCurrentPlaylist; a null result
                    // leaves the screen unchanged.
                    if ((currentPlaylist = Audio492647_PlaylistManager.getCurrentPlaylist()) != null) {
                        playlist = currentPlaylist;

                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncWithServicePlaylist(playlist);

                        refreshPlaylistView();

                        Playlist.ShuffleMode mode = getSavedShuffleMode();
                        updateShuffleIcon(mode);

                        Playlist.RepeatMode mode2 = getSavedRepeatMode();
                        updateRepeatIcon(mode2);

                        // The newly loaded playlist is saved straight back through the manager.
                        savePlaylist();

                        if (audioService != null && autoPlaying) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }

                        updatePlayerControls();

                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                    if (blinkTimer != null) {
                                        blinkTimer.start();
                                    }
                                }
                            }
                        }
                    }

                    return;
                }
                // No saved playlist could be loaded, so the playlist is rebuilt from resources by
                // expansion.
                if ("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                    expandPlaylist();
                    return;

                }
                // Same adoption as a load, but without saving here, because the expand request
                // already asked for SAVE_AFTER_EXPANDING. The spinner is hidden even when no
                // playlist came back.
                if ("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                    autoPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                    Playlist sp;
                    if ((sp = Audio492647_PlaylistManager.getCurrentPlaylist()) != null) {
                        playlist = sp;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncWithServicePlaylist(playlist);

                        refreshPlaylistView();

                        Playlist.ShuffleMode mode = getSavedShuffleMode();
                        updateShuffleIcon(mode);

                        Playlist.RepeatMode mode2 = getSavedRepeatMode();
                        updateRepeatIcon(mode2);

                        if (audioService != null && autoPlaying) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    hideRefreshAction();
                    return;
                }

                if ("com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }

                if (!"com.mivorio.dev588280.app927269.Audio492647.PlaylistManager.broadcast.ERROR".equals(action)) {

                    return;
                }

                // The error kind arrives as a PlaylistStatus name in the STATUS extra; no extra
                // means no reaction.
                msg = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");

                if (msg != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);

                    switch (status) {
                        case ERROR_SAVING:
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

    /**
     * Acts only while the service holds this playlist, so broadcasts about another playlist leave
     * these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String str;
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {

                if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action)) {

                    String state_str = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(state_str)) {
                        // A preparing track shows its title, the pause button and a zeroed bar
                        // while loading.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            resetBlinkTimer();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;

                        // A stopped service clears the bar and the title, unless the title is
                        // already the placeholder.
                        case Stopped:
                            resetSeekBar();

                            updatePlayButtons(false);

                            resetBlinkTimer();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }

                            break;

                        // Playing resyncs everything through updatePlayerControls, which also
                        // restarts the one-second position updater.
                        case Playing:
                            updatePlayerControls();

                            updatePlayButtons(true);

                            resetBlinkTimer();

                            break;

                        // Paused shows the play button and starts blinking the elapsed time.
                        case Paused:

                            updatePlayButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so their playing and paused
                    // markers follow the service.
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }

                    return;
                }

                // Applies a position pushed by the service in milliseconds, defaulting to 0 when
                // the extra is missing.
                if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {

                        int position_ms = intent.getIntExtra("com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position_ms);
                        setCurrentTimeText(TimeFormatter.format(position_ms));
                    }
                    return;
                }

                // Empty text becomes the placeholder. While stopped, a real title already on
                // screen is blanked instead of being replaced.
                if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    str = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
                    if (str == null || str.length() == 0) {
                        str = getString(R.string.no_track);
                    } else {
                        AudioService aService = audioService;
                        if (aService != null && aService.getState() == AudioService.PlaybackState.Stopped) {
                            String str2 = statusText;
                            if (str2 != null && !str2.equals(getString(R.string.no_track))) {
                                str = "";
                            }
                        }
                    }

                    String text = str;
                    setTitleText(text);
                    return;
                }

                // Track changes are received but not handled here; error broadcasts show their
                // message as the title.
                if (!"com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTitleText(errorMsg);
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
     * Reconciles the cache service's records for each playlist item with storage and with the
     * player. It returns true when anything changed, so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio492647 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object[] run) {
            boolean addedOrTaskComplete = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // Storage availability and the auto-download setting are read once per run.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // With a service, the playing item of the service is compared against each
                    // row. When the service is on another playlist, rows are compared with
                    // AudioItem.empty() instead.
                    boolean playingFromSet = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = playingFromSet ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also ends early once the task is cancelled, for example from
                    // onStop.
                    for (int s = 0; s < count && !isCancelled(); ++s) {
                        AudioItem item = activity.playlist.getItem(s);
                        if (item != null) {
                            String url = item.url;

                            boolean currentTrack = item.matches(currentItem);

                            if (activity.cacheService.isLoaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A saved entry stays saved only while
                                // CacheSettings.isStorageAvailable is on and its file still
                                // exists.
                                if (cacheItem.cached) {

                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(url, false);
                                        addedOrTaskComplete = true;
                                    }

                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes flagged as cached only if
                                    // storage is usable and the file exists; otherwise its status
                                    // goes back to NONE.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    addedOrTaskComplete = true;

                                }

                                CacheItem.CacheState state = cacheItem.status;
                                // With auto-download on, queued items are downloaded unless they
                                // are live streams or not cacheable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingFromSet || !currentTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        addedOrTaskComplete = true;
                                    }
                                 }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves it as it
                            // is.
                            if (playingFromSet && currentTrack) {
                                boolean isPlaying;

                                if (activity.audioService.isPlaying()) {
                                    isPlaying = true;
                                } else {
                                    isPlaying = false;
                                }

                                if (isPlaying) {
                                    boolean isLive = activity.audioService.isStreaming();
                                    if (isLive) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    addedOrTaskComplete = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    addedOrTaskComplete = true;
                                }
                            }

                        }
                    }

                } else {
                    // Without a service only the storage checks run: cached entries whose files
                    // are gone lose their flag, and finished downloads are confirmed or reset.
                    int count = activity.playlist.size();
                    for (int s = 0; s < count && !isCancelled(); ++s) {
                        AudioItem item = activity.playlist.getItem(s);
                        if (item != null) {
                            String url = item.url;

                            if (activity.cacheService.isLoaded(url)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(url);

                                if (cacheItem.cached) {

                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(url, false);
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                addedOrTaskComplete = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService target = activity.cacheService;
            }

            return new Boolean(addedOrTaskComplete);
        }

        @Override
        protected final void onPostExecute(Boolean syncOneOrMoreTracks) {
            // The list is redrawn only if the task was not cancelled, something changed and the
            // list view still exists.
            if (! isCancelled() && syncOneOrMoreTracks && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }

            }
        }

    }

}
