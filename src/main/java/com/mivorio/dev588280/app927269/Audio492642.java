/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * passes play, pause, stop, seek, next and previous requests to a bound AudioService as start
 * intents. Loading, saving and expanding the playlist run in Audio492642_PlaylistManager, which
 * hands the result back through a static current playlist and local broadcasts that
 * PlaylistManagerReceiver handles; AudioServiceReceiver turns the service's broadcasts into seek
 * bar, title and button updates in the same way. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the local playlist and the service's playlist. Context-menu
 * actions set a track as ringtone, notification or alarm sound after permission steps, share a
 * text description, manage cached downloads, or fetch track metadata for a dialog. onStart binds
 * the service and registers the receivers, and onStop undoes both and nulls some view fields, so
 * callbacks must tolerate those fields being null.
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

public class Audio492642 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills. Showing
     * DIALOG_IN_PROGRESS also starts the metadata fetch for pendingItem, because that work sits in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_IN_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen started by requestWriteSettings;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;
    /**
     * These three codes are stored in pendingRequestType and are also passed as the
     * runtime-permission request code. onRequestPermissionsResult can then tell from the code
     * alone which sound type to set after storage access is granted.
     */
    private static final int REQUEST_CODE_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_SET_ALARM_PERMISSION = 3;

    // context menu groups
    private static final int RINGTONE = 1;
    /**
     * Context-menu group ids. Each item's id holds the playlist position of the row, so
     * onContextItemSelected reads the action from getGroupId and the track from getItemId.
     */
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE_ITEM = 4;
    private static final int TRACK_INFO = 6;
    /**
     * onContextItemSelected handles these download, playback, reset and delete groups, but
     * onCreateContextMenu adds only the track info, ringtone, notification, alarm and share
     * entries.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD_ONLY = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_ITEM = 14;
    private static final int PLAY_ALTERNATE = 15;
    private static final int PAUSE_ITEM = 16;
    private static final int STOP_ITEM = 17;
    private static final int RESET_POSITION = 18;
    private static final int DELETE_FILE = 19;

    private static boolean firstLaunch = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable passes the
     * activity and a style name to it.
     */
    private static MivorioActivity.AnalyticsHelper parentChecker = new MivorioActivity.AnalyticsHelper();

    private String statusText; //saved to restore status text when activity is recreated

    private int toolbarColor;
    /**
     * -1 means the index has not been looked up yet. onCreate fills it from AppNames.getIndex, and
     * the share actions use it to name the app when there is nothing better to say.
     */
    int appNameResId = -1;

    /**
     * Carry a ringtone, notification or alarm request across the permission dialog, the runtime
     * permission prompt and the write-settings screen round trip. -1 in either field means nothing
     * is pending, and each outcome path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * onStart refreshes this from PodcastPreferences; play intents built here pass a literal
     * player type instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when the track resources need expanding through the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it, and it is
     * kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the service connection callback or setupList starts track 0 once both a playlist
     * and the service are available, then clears the flag.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance; //are we retained across a configuration change?

    /**
     * A single Toast is reused so a new message replaces the text of the one on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;

    /**
     * Starting colors until applyThemeColors runs in onCreate. Afterwards primaryColor marks
     * active controls and indicators, and secondaryColor marks inactive shuffle and repeat states.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * The playlist shown in the list. When the service already plays an equivalent list, this
     * field is pointed at the service's own instance so both share one index and state.
     */
    private Playlist playlist;
    private CacheLoader pendingLoader;
    /**
     * serviceBinding is set when bindService is called and serviceBound when onServiceConnected
     * arrives. onStart and playTrack check them so the service is not bound twice, and onStop
     * unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * Switches for the context-menu entries; an entry appears only when its switch is true, and
     * onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Views are looked up lazily and some are set to null in onStop, so helpers such as
     * setCurrentTime and setTrackTitle find them again on their next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggled on each blink tick, so the current time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean titleBlinkOn = false;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts only reach receivers in this app process; onStart registers the three
     * receivers with it and onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created when the activity is built, so it is bound to that thread's looper. Metadata task
     * callbacks post their dialog work to it.
     */
    private final Handler handler = new Handler();

    // Track info
    boolean showingTrackInfo;
    /**
     * The track info fields are filled before showDialog(DIALOG_TRACK_INFO), copied into the
     * dialog view by onPrepareDialog, and saved in onSaveInstanceState so a recreated dialog shows
     * the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description inside the track info dialog. It is saved on
     * rotation and restored by a post after the dialog is laid out; a new result resets it to 0.
     */
    int trackInfoScrollY;

    private View trackInfoView; //the view for the track info dialog

    private int displayRotation = -1;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator. It is null before
     * the options menu exists and when the menu removes the refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * reads it and expands the action view then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps the refresh entry. It is set when the playlist is expandable and kept
     * in the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Item whose information is being fetched. It is saved as a parcelable so that after
     * recreation onCreate knows a fetch was in flight and loads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching metadata. Cancelling the progress dialog or destroying the activity
     * cancels it; the listeners clear it when a result arrives.
     */
    MetadataTask currentTask;
    /**
     * Url of the last live source whose metadata fetch failed with error code -1 or -3;
     * onPrepareDialog skips fetching that url again. volatile makes a write from any thread
     * visible to the main thread.
     */
    volatile String lastBadUrl;
    /**
     * Track to start automatically, read from the launching intent's AutoPlayTrack extra. -1 means
     * none, and it is reset to -1 once the request has been handled.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item. Title "Song", artist "A" and year "1999" with no album give
     * "Song (A, 1999)". A title with no other fields is used alone. A remote item also gets a
     * space and its url appended. An item with no title falls back to its url. A null item, or one
     * with neither title nor url, yields an empty info.
     */
    private String describeItem(AudioItem item) {
        String info = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is opened only when at least one extra field is present, so a
                // bare title never ends in "()".
                if (hasArtist || hasAlbum || hasYear) {
                    info = title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                } else {
                    //use all-inclusive title
                    info = title;
                }
                // Only remote items carry their url, because a local or asset path means nothing
                // to whoever receives the text.
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.url;
                }
            } else {
                // Last resort when there is no title: the raw url, left empty when that is missing
                // too.
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    // use the url itself as a last resort
                    info = item.url;
                }
            }
        }

        // The info is wrapped in the listening_to format string, so the returned text includes
        // that string's own wording even when info is empty.
        return getString(R.string.listening_to, info);
    }

    /**
     * Records the request before checking storage access, because the permission prompt and
     * rationale dialog both finish asynchronously and need type and trackIndex afterwards. With
     * access already granted, the sound is set at once and the pending fields are cleared.
     * Otherwise the rationale dialog or a direct request takes over, and
     * onRequestPermissionsResult completes the action.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, the explanation is shown first. Only OK goes
            // on to the real request; Cancel, any other button and a dismissed dialog drop the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType is passed as the request code, so the result
                                // callback can map it back to the ringtone, notification or alarm
                                // type.
                                ActivityCompat.requestPermissions(Audio492642.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                // Returns without clearing the pending fields, because onRequestPermissionsResult
                // still needs pendingTrackIndex.
                return;
            }
        }
        // Each request code maps to its RingtoneManager type. Any other value sets nothing.
        switch (type) {
            case REQUEST_CODE_SET_RINGTONE_PERMISSION:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION_PERMISSION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM_PERMISSION:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Reached only with access already granted, so the request is complete and nothing is left
        // pending.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, rejecting copies older
     * than maxAge milliseconds. The outcome comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
     * or ERROR broadcast to PlaylistManagerReceiver. On NOT_LOADED the receiver falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        final Intent loadPlaylistIntent = new Intent("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.action.LOAD", null, this, Audio492642_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492642_playlist.json");
        // onCreate passes 0 when a track info dialog was showing or being fetched, and 24 hours
        // (86,400,000 ms) otherwise; onRestart passes 24 hours.
        loadPlaylistIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Each tick flips the current time label between visible and invisible. startBlink runs it
     * while playback is paused, and stopBlink halts it and makes the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Result path for live sources. The task bookkeeping is cleared at once, and the dialog work
     * is posted to the handler, which runs the dialog calls on the handler's thread rather than
     * the caller's.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_IN_PROGRESS);
                    String fields = "";

                    // An absent result and ShoutcastInfo.empty() are treated the same: only the
                    // playlist title is shown.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        // Only the title is shown; artist, album and year are blanked below
                        // because a live source does not supply them here.
                        trackInfoTitle = item.title;
                    } else {
                        final String eol = System.getProperty("line.separator");
                        // The playlist title comes first, followed by the current song after a
                        // blank line when the source reports one. For example, "Radio X" with song
                        // "Track" gives "Radio X", an empty line, then "Track".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
                        // One line each for online status (any non-zero online value counts as
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, joined with the platform line separator.
                        fields = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // An empty string hides the listener section, because showTrackInfoField
                    // treats an empty value as absent.
                    trackInfoShoutcast = fields;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.url);
                }
            });
        }

    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE tints whatever icon is
     * present in the active color. Any other mode resets to the inactive look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int filterColor;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = secondaryColor;
                    break;
                case SHUFFLE:
                    filterColor = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Preferences decide first; the stored name goes through valueOf, which throws if it does not
     * match a ShuffleMode constant. Since getString falls back to SEQUENTIAL, the playlist and
     * service are consulted only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences sharedPreferences = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode != null) {
            return mode;
        }

        // Fallback order is the local playlist, then the bound service, then SEQUENTIAL.
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Applies the mode to the local playlist and to the playlist the service is playing, updates
     * the indicator, saves the mode, and shows popupText if one is given. Switching to SHUFFLE
     * reorders both lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String popupText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only if its order now differs from the local
                // list. When both fields refer to the same Playlist, the order already matches
                // after the local shuffle, so that list is not shuffled a second time.
                boolean sameFiles = playlist != null ? playingPlaylist.hasSameOrder(playlist) : false;
                if (!sameFiles) {
                    playingPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode reads the new value straight away.
        final SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (popupText != null && popupText.length() > 0) {
            showToast(popupText);
        }
    }

    /**
     * Same lookup order as getShuffleMode: preferences, then the local playlist, then the service,
     * then OFF. valueOf throws on a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences sharedPreferences = getPrefs();
        Playlist.RepeatMode mode = null;
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode != null) {
            return mode;
        }

        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int filterColor;
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This colorPrimary filter is replaced by the setColorFilter call after the
                    // switch, so ALL_TRACKS ends up tinted with primaryColor.
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, then to the indicator and
     * preferences, so a later getRepeatMode call returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String popupText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (popupText != null && popupText.length() > 0) {
            showToast(popupText);
        }
    }

    /**
     * From API 23 writing system settings such as the default ringtone needs a grant the user
     * gives on a settings screen. Earlier versions grant it with the manifest, so the method
     * returns true there.
     */
    private boolean canWriteSettings() {
        final boolean hasPermission;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * A device with no telephony service counts as a phone; only a manager that reports
     * PHONE_TYPE_NONE makes the result false.
     */
    private boolean hasTelephony() {
        // Does the TelephonyManager exist? (i.e., is this a phone, not a tablet)
        boolean result = true;
        // The result decides whether the ringtone entry appears in the context menu and whether
        // setAsSound refuses to set a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * The same click listener serves OK and Cancel; callers tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens the system
     * screen for this package; Cancel, any other button and a dismissed dialog clear the pending
     * request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the toggle for
                        // this app. The activity result arrives with code 50 no matter what the
                        // user chose, so onActivityResult checks the grant again.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev588280.app927269"));
                        startActivityForResult(intent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null counts as not new, so no fetch is started for an item without a url. Any other url that
     * differs from the last failing one is new.
     */
    private boolean isNewUrl(String newUrl) {
        return newUrl != null && !newUrl.equals(lastBadUrl);
    }

    /**
     * A file counts only when the cache service is bound, a name is present and the path the
     * service resolves exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Preference keys in the getPrefs file; getters and setters for shuffle and repeat must use
     * the same names.
     */
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Null or empty messages are ignored. The lazily created Toast starts with empty text, and
     * every call sets the message and shows it again.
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
     * -1 means no specific color: the text color of the toolbar theme is used when that theme
     * attribute resolves, otherwise primaryColor keeps its previous value. The inactive color is
     * then derived from the toolbar theme, and every playback control is tinted.
     */
    private void applyThemeColors(int widgetColor) {
        if (widgetColor == -1) {
            //use default color of contrasting theme
            final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            primaryColor = widgetColor;
        }
        // From here on the resolved primaryColor is used, so -1 never reaches the color filters.
        widgetColor = primaryColor;

        // Without a toolbar theme the inactive and active colors are the same, so the shuffle and
        // repeat indicators no longer show their state by color.
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), widgetColor);
        } else {
            secondaryColor = widgetColor;
        }

        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(widgetColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(widgetColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(widgetColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(widgetColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(widgetColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(widgetColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(widgetColor);
        }
    }

    /**
     * Runs when bindService completes. It stores the service, refreshes the playback UI, and
     * reconciles the local playlist with what the service holds. It then carries out any autoplay
     * request that was waiting for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through a reference, so the result of get can be
            // null; later steps check audioService for that.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // A paused playback of this playlist resumes the blinking time label that signals
                // pause.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist playingPlaylist = audioService.getPlaylist();
                // A service with no list receives ours, without starting playback.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(playingPlaylist)) {
                    // reuse the playlist the service is already playing
                    playlist = playingPlaylist;
                    // An equivalent list is already in the service, so the activity adopts that
                    // instance; index and playback state are then shared, and the adapter is
                    // switched to it.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                // If user just selected an option that needs to autoplay, do it
                if (autoPlayTrackIndex >= 0) {
                    // Plays only when the service is stopped, or paused on a different playlist,
                    // so a track of this list that is already playing or paused is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference, so code that checks
        // audioService alone may still call the old instance.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service selects its working file and asks it to merge this screen's
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // These calls run before anything else may use audioCacheService on this connection;
            // if get returned null they would throw here.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMerge("Audio492642_cache.dat");
        }

        // Clears the bound flag and drops any waiting loader; audioCacheService keeps its last
        // reference.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * The playlist is handed to the manager through its static current-playlist slot before the
     * SAVE intent is started, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent savePlaylistIntent = new Intent("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.action.SAVE", null, this, Audio492642_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492642_playlist.json");
        // The static slot is shared with expandPlaylist and the loaders, so whatever is stored
        // last is what the next manager action uses.
        Audio492642_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Saves the list scroll position and, when a playlist exists, its playback state and current
     * index, in this activity's own preferences. That file is separate from the one getPrefs
     * returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {

            // Saves the first fully visible row, falling back to 0 when none is fully visible
            // (-1).
            final int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listIndex = topIndex != -1 ? topIndex : 0;

            // getPreferences is private to this activity class; setupList reads listIndex from the
            // same file.
            SharedPreferences prefs1 = getPreferences(MODE_PRIVATE);
            if (prefs1 != null) {
                final SharedPreferences.Editor editor = prefs1.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
     * the saved scroll position. Once a playlist and the service are both present, it also runs
     * any waiting autoplay request.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter takes this activity as click and context-menu listener, plus the row layout
        // for this screen.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492642));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore position of list
        SharedPreferences prefs1 = getPreferences(MODE_PRIVATE);
        // Scrolls to the row saved by savePlaybackState, or to row 0 when nothing was saved.
        if (prefs1 != null) {
            int listIndex = prefs1.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If user just selected an option that needs to autoplay, do it
        if (playlist != null && audioService != null) {
            // The same autoplay rules as in the service connection, because either one may be the
            // second to become ready: whichever runs last with both playlist and service present
            // does the autoplay.
            boolean needAutoplay = false;
            if (autoPlayTrackIndex >= 0) {
                needAutoplay = true;
                final boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this means stopped, or paused on another playlist.
                // For example, paused on this same list gives false, and nothing is restarted.
                if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                needAutoplay = true;
                final boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
                    playTrack(0);
                }
            }
            if (needAutoplay) {
                autoPlayPending = false;
            }
        }

    }

    /**
     * Row taps arrive here from the adapter; positions below 0, which RecyclerView uses for rows
     * no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        // The eventName and analytics title calls below return values that are not used.
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. The row position is used as each item id so the
     * selection handler can find the track again. Invalid positions get no menu entries at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // A valid index with a null item still gets the permitted entries under a generic header,
        // but no track info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a device with telephony, because setting a ringtone
            // on a device without it is refused later.
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, using the item id as the playlist position. A case that breaks
     * without acting still reaches the return true below the switch, so any recognised group
     * counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 is not a row position here, so such items go straight to the superclass.
        final int position = item.getItemId();
        if (position != -1) {
            // Groups that are not listed fall to the superclass through the default branch.
            switch (item.getGroupId()) {
                case RINGTONE:
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first, then storage access inside
                        // setSoundWithPermission; either one can pause the request until the user
                        // answers.
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_SET_RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettings(REQUEST_CODE_SET_RINGTONE_PERMISSION, position);
                        }
                        return true;
                    }
                    break;

                case NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION_PERMISSION, position);
                        }
                        return true;
                    }
                    break;

                case ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_SET_ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettings(REQUEST_CODE_SET_ALARM_PERMISSION, position);
                        }
                        return true;
                    }
                    break;

                // Shares plain text describing the item; a missing item or missing playlist shows
                // an error toast instead.
                case SHARE_ITEM:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String info = describeItem(audioItem);
                                // describeItem returns formatted text even when it has nothing to
                                // describe, so this fallback to the app name runs only if the
                                // formatted result itself is empty.
                                if (info.length() == 0) {
                                    info = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                // Deletes the cached file for the item's url, calling the bound cache service
                // directly or, when it is not bound, sending it a DELETE intent.
                case DELETE_FILE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The direct call and the intent carry the same url, so the result is
                            // the same whether or not the cache service is bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                final Intent deleteIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;

                case STOP_ITEM:
                    // Stops only when this playlist is the one in the service and the row is its
                    // current track; any other row gets no effect.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;

                case PAUSE_ITEM:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;

                // For the current track of the playing list, seeks the player to 0 and clears the
                // saved cache progress. For any other row, only the cache progress is cleared, and
                // only when the cache service is bound. Rows are redrawn so progress markers
                // update.
                case RESET_POSITION: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // The player is touched only when this row is the one it holds, so
                        // resetting another row never moves current playback.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }
                        // The case reports handled only when something changed and an adapter
                        // exists to redraw; otherwise it falls to the break and the common return
                        // below.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;

                // Queues a download that starts playback when it finishes. The play request is
                // wrapped in a PendingIntent that the cache service fires later; that request
                // carries the track index, playlist id, manager prefix, title and a second
                // PendingIntent able to reload the playlist from file.
                case DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        // Only cacheable items that are not live streams can be downloaded;
                        // anything else falls through to the common return.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            final PendingIntent autoplayIntent;
                            // A fresh request code for each PendingIntent keeps them distinct;
                            // PendingIntents with the same request code and matching intents would
                            // resolve to one shared token.
                            final int requestCode = IdGenerator.next();
                            final Playlist playlist1 = playlist;
                            final String title = audioItem.title;
                            // Built directly against AudioService rather than through
                            // audioService, so it works when the service is not bound.
                            final Intent intent = new Intent("com.mivorio.dev588280.app927269.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                            if (playlist1 != null) {
                                intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID", playlist1.id);
                            }
                            intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX", Audio492642_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", title);
                            }
                            // Lets the service rebuild the playlist from the saved file if it has
                            // none when the download completes.
                            final Intent loadIntent = Audio492642_PlaylistManager.createLoadIntent(this, "Audio492642_playlist.json");
                            final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (autoplayIntent != null) {
                                // With the cache bound the download is started directly; otherwise
                                // a DOWNLOAD intent carries the url, the autoplay flag and the
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true, autoplayIntent);
                                } else {
                                    final Intent downloadAndPlayIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadAndPlayIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", audioItem.url);
                                    downloadAndPlayIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true);
                                    downloadAndPlayIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadAndPlayIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;

                // Same eligibility as download-and-play, but no autoplay: the bound service
                // downloads the file directly, or a DOWNLOAD intent with AUTOPLAY false is sent.
                case DOWNLOAD_ONLY:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                                return true;
                            }
                            final Intent downloadIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it, or without a playlist or
                // item, the case does nothing.
                case CANCEL_DOWNLOAD: {
                    if (playlist == null || audioCacheService == null) {
                        break;
                    }
                    AudioItem audioItem1 = playlist.getItem(position);
                    if (audioItem1 == null) {
                        break;
                    }
                    audioCacheService.cancelDownload(audioItem1.url);
                    return true;
                }

                // Both play groups start the row through playTrack, which also binds the service
                // when needed.
                case PLAY_ITEM:
                case PLAY_ALTERNATE:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Stores the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog, which picks the live, asset or remote lookup.
                case TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it during that call.
                            pendingItem = audioItem;
                            showDialog(DIALOG_IN_PROGRESS);
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
            // Reached by every case that breaks, so groups whose conditions failed still report
            // the selection as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Requires mounted external storage, a playlist and a valid item. Live streams are refused. A
     * ringtone is refused on devices without telephony. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        final String sdState = Environment.getExternalStorageState ();
        // Every path that cannot proceed shows a toast naming the reason instead of failing
        // silently.
        if (Environment.MEDIA_MOUNTED.equals (sdState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    // A live stream has no fixed file to use as a sound, so the toast names the
                    // requested sound type.
                    if (audioItem.type.isLiveStream()) {
                        String type1 = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type1), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Only ringtones depend on telephony; notification and alarm sounds pass
                        // this check on any device.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service works from the parcelled item and the folder, so setting
                            // the sound does not depend on this activity staying alive.
                            final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            final String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. TYPE_ALL and any unknown value throw
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        String typeName = null;
        switch (type) {
            // TYPE_ALL is a mask over several types, so there is no single name to show for it.
            case RingtoneManager.TYPE_ALL:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service and saves it
     * afterwards. The empty playlist that holds the settings goes through the static slot, and the
     * resource ids go in the intent. The refresh progress stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent expandPlaylistIntent = new Intent("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492642_PlaylistManager.class);

        // The expander carries the current shuffle and repeat modes and this class name as
        // playlist id, so the expanded list matches the saved preferences.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio492642/playlist_927269_588280_492642";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // Must happen before startService, because the manager reads this slot when it handles the
        // EXPAND intent.
        Audio492642_PlaylistManager.setCurrentPlaylist (expander.build());

        // Four parallel arrays: files, titles, descriptions and track types, each indexed by
        // track.
        expandPlaylistIntent.putExtra ("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492642_track_files);
        expandPlaylistIntent.putExtra ("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492642_track_titles);
        expandPlaylistIntent.putExtra ("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492642_track_descriptions);
        expandPlaylistIntent.putExtra ("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492642_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492642_playlist.json");
        // The manager saves after expanding, so PLAYLIST_EXPANDED does not call savePlaylist,
        // unlike PLAYLIST_LOADED.
        expandPlaylistIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        // Shows progress now, or once the menu is created if it does not exist yet.
        showRefreshItem();
    }

    /**
     * Undoes what onStart set up: saves an expandable playlist, cancels the cache sync task,
     * unbinds the service and unregisters all three receivers. It also drops view references and
     * stops the refresh progress and the blinking.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager reports a save or an expansion in progress.
        if (playlistExpandable) {
            if (!Audio492642_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) also interrupts the task's thread if the task is still running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds when a bind was requested but has not connected yet, which keeps the
        // bindService call in onStart paired with this unbind.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Nulling the receivers lets onStart's null checks register fresh ones on the next start.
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

        // Audio UI
        trackTitleView = null;
        // seekBar is nulled so progressUpdater stops rescheduling itself; trackTitleView is nulled
        // so updatePlaybackUi refreshes the title on return.
        seekBar = null;

        // The progress indicator and the blink are UI-only and restart from state when the
        // activity returns.
        hideRefreshItem();
        stopBlink();
    }

    /**
     * Cancels an outstanding metadata fetch so its listener does not show a dialog on a destroyed
     * activity, then drops the fetch and service references.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When returning to an expandable playlist, an EXPANDED status triggers a fresh expansion and
     * a SAVED status reloads from file (at most 24 hours old). Any other status leaves the
     * playlist as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio492642_PlaylistManager.getStatus(this);
            // Returns here so the SAVED branch below cannot also run.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 24L * 60 * 60 * 1000 is 86,400,000 ms, one day.
                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shuffle and repeat modes live in this named file, not in the activity preferences
     * savePlaybackState uses.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev588280.app927269.AudioActivity", Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492642_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView (R.layout.audio_main);
    }

    /**
     * Delegates to the shared static helper, passing "material" as the style name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True only when the service is bound, a playlist exists and the service's list is equivalent
     * to it. Receivers and controls use this to ignore playback that belongs to another screen.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isSame = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isSame;
    }

    /**
     * Looks the label up once and reuses it. The blink timer and stopBlink act on the same field.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives recreation through
     * onSaveInstanceState and is re-applied in onCreate.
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

    /**
     * Selects the row, checks that the adapter has an item there, then gives the service this
     * playlist and sends a PLAY intent for the row. Nothing happens without a service reference.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem selectedItem = null;

        // recyclerView is assumed set, since onCreate assigns it before any row can be tapped.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(position);
        }

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart (false);
                // The action and class come from the service instance, so the intent reaches the
                // same service this activity is bound to.
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the title view makes updatePlaybackUi take the now-playing text from
                // the service again.
                trackTitleView = null;
                // If the binding is not yet complete, onServiceConnected will refresh the UI;
                // otherwise the refresh happens here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before the menu exists, only
     * a flag is set, and onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshItem() {
        boolean needStarter;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needStarter = false;
        } else {
            needStarter = true;
        }
        startProgressWhenReady = needStarter;
    }


    /**
     * Collapses the progress view if the item exists and clears the deferred request, so a later
     * menu creation does not show it again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and brings the whole control strip in line with the service. For this
     * playlist with a loaded track it sets the range, position, times, title and buttons, and
     * schedules ticks while playing. Otherwise it resets everything to zero, shows the no-track
     * text and redraws the rows.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only playback of this playlist drives the controls; another screen's playback leaves
            // them disabled.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the duration, so progress values are positions on the
                    // same scale.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached yet, or no status or
                    // the no-track text is shown, so an error message or other status set by a
                    // broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 means the service has no position to report, so the bar and label show
                    // zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String tickerText = TimeFormatter.format(position);
                        setCurrentTime(tickerText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-per-second progress ticks; progressUpdater keeps posting
                    // itself while the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces any earlier one each time this runs.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are handled, because setProgress calls from this code
                        // also trigger this callback. The time label updates even when the seek
                        // itself is skipped.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String tickerText = TimeFormatter.format(progress);
                            setCurrentTime(tickerText);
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
            } else {
                // Controls are disabled while another playlist, or none, is playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // The no-track text is written when a service exists, or when no status has been
                // recorded; a status restored from saved state is kept if the service is not yet
                // bound.
                if (audioService != null || statusText == null) {
                    setTrackTitle(getString(R.string.no_track));
                }
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets up views and click handlers, restores dialog and status state from savedInstanceState,
     * reads the autoplay extra, then chooses a playlist source. If the manager is already loading
     * or expanding, the broadcast supplies the list later. An expandable playlist is loaded from
     * file. Otherwise the list is built synchronously from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492642_activity_title);

        // The controls layout is inflated into the stub. NO_ID lets the inflated root keep its own
        // id, the one onToolbarSwatchReady looks up.
        ViewStub controlsContainer = (ViewStub) findViewById(R.id.music_controls);
        if (controlsContainer != null) {
            controlsContainer.setLayoutResource(R.layout.music_controls);
            controlsContainer.setInflatedId(View.NO_ID);
            View inflatedControls = controlsContainer.inflate();
            if (inflatedControls == null) {
                controlsContainer.setVisibility(View.GONE);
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

        // The layout is expected to contain the recycler; the calls below would throw if it were
        // missing.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so the lookup runs on each creation.
        if (appNameResId == -1) {
            appNameResId = AppNames.getIndex(this);
        }

        // These locals are copies of the restored flags so the load decision below can see whether
        // a dialog was open or being fetched.
        boolean isShowingTrackInfo = false, isGettingTrackInfo = false;
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text reapplies it to the title view, so rotation does not reset
            // it to the no-track text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The autoplay index is kept until the service connects or setupList runs.
        final Intent intent1 = getIntent();
        if (intent1 != null) {
            autoPlayTrackIndex = intent1.getIntExtra("AutoPlayTrack", -1);
            intent1.getBooleanExtra("fromNotification", false);
        }
        // A fresh creation never carries an earlier autoplay request.
        autoPlayPending = false;
        // A manager action already in flight will broadcast its result, so none is started here.
        if (Audio492642_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The flags are recomputed only on a fresh start; after recreation the restored
                // values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio492642_track_types, R.array.Audio492642_track_files);
            }
            // Progress is shown only for an expansion; a plain load shows none.
            if (Audio492642_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            // Whether the tracks need the manager is decided from the track type and file resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio492642_track_types, R.array.Audio492642_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 when a track info dialog was showing or being fetched, 24 hours
                // otherwise.
                loadPlaylist (showingTrackInfo || isShowingTrackInfo || isGettingTrackInfo ? 0L : 24L * 60 * 60 * 1000);
            } else {
                // Non-expandable lists are built in place from the same resource arrays and the
                // saved modes, so the list appears without waiting for a broadcast.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio492642/playlist_927269_588280_492642";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio492642_track_files, R.array.Audio492642_track_titles, R.array.Audio492642_track_descriptions, R.array.Audio492642_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                setupList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is recorded.
        Display newDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (newDisplay != null) {
            displayRotation = newDisplay.getRotation();
        }

        // -1 selects the toolbar theme's colors until onToolbarSwatchReady supplies a palette
        // color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the write-settings screen result is handled. With the grant present, the stored request
     * resumes through setSoundWithPermission, which may still prompt for storage access. Without
     * it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both pending values must be set; a request cancelled meanwhile has already
                    // reset them to -1.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The superclass still sees every result, including this one.
        super.onActivityResult (requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm; a grant sets the sound for
     * pendingTrackIndex. A denial does nothing but clear the pending request, which happens for
     * every code, including those passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE_PERMISSION:
            {
                // An empty result array means the request was interrupted, which is treated like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, so a later grant cannot reuse a stale index.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown, because the indicator buttons can change the modes between showings.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMode = menu.findItem (R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                int checkId;
                // Every mode other than SEQUENTIAL checks the "on" entry.
                switch (currentShuffleMode) {
                    case SEQUENTIAL:
                        checkId = R.id.shuffle_mode_off;
                        break;
                    default:
                        checkId = R.id.shuffle_mode_on;
                }
                final MenuItem item = shuffleSubMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked (true);
                }
            }
        }

        final MenuItem repeatMode = menu.findItem (R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // OFF and any unknown repeat mode check the "off" entry.
                int checkId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem item = repeatSubMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked (true);
                }
            }
        }

        return super.onPrepareOptionsMenu (menu);
    }

    /**
     * Inflates the menu, keeps or removes the share and refresh entries, and starts progress on
     * the refresh entry if a request was deferred while the menu did not exist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Make Share item always shown as icon
        if (shareMenuEnabled) {
            // The share item is pinned to the toolbar with its icon.
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is set only when the entry is kept, so showRefreshItem and hideRefreshItem
        // have something to act on.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Carries out a showRefreshItem call that happened before the menu existed.
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the menu actions. Unhandled items, and items that leave handled false, are passed to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position and playback state first, then re-expands the playlist
            // from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text comes from the service's now-playing text when it has a track, plus the
            // item url for remote items; otherwise the current playlist item is described. With no
            // usable text, "listening to" plus the app name is used.
            case R.id.share:
                String info = "";
                String title = null;

                // The no-track placeholder is not real content, so it is not shared.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    final boolean isActualTitle = title != null && title.length() > 0 && !title.equals(getString(R.string.no_track));
                    if (isActualTitle) {
                        info = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    // Adds the url of a remote item so the recipient can open the same stream.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += audioItem.url;
                    }
                } else {
                    // Index -1 means no current item, so info stays empty and the app name
                    // fallback applies.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        info = describeItem(audioItem);
                    }
                }

                if (info.length() == 0) {
                    String appTitle = AppNames.getName(this, appNameResId);
                    info = getString(R.string.listening_to, appTitle);
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity (intent);
                return true;
            // Both shuffle entries leave handled false, so after changing the mode the item is
            // also passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries act only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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

                // Stops through the service's own stop action; with no service the item still
                // counts as handled.
                case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Returns whatever the superclass decides for items this method did not mark as handled.
        if (!handled) {
            if (super.onOptionsItemSelected (item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Refreshes the player type, binds the service with a START intent if no bind is active or in
     * progress, and registers the three local receivers that are still null. It then refreshes the
     * controls from whatever state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        final PlayerType newPlayerType = PodcastPreferences.getPlayerType(this);
        if (newPlayerType != playerType) {
            playerType = newPlayerType;
        }

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running, so the controls can
            // connect before anything is played.
            final Intent audioIntent = new Intent("com.mivorio.dev588280.app927269.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receiver listens for state, now-playing text, position, track and error broadcasts;
        // onStop unregisters it and sets the field back to null.
        if (audioServiceReceiver == null) {
            final IntentFilter static2Filter = new IntentFilter("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED");
            static2Filter.addAction("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED");
            static2Filter.addAction("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED");
            static2Filter.addAction("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED");
            static2Filter.addAction("com.mivorio.dev588280.app927269.broadcast.ERROR");
            static2Filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, static2Filter);
            }
        }

        // Listens for the SetRingtoneService result and error actions.
        if (setRingtoneReceiver == null) {
            final IntentFilter static2Filter = new IntentFilter("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
            static2Filter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
            static2Filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, static2Filter);
            }
        }
        // Delivers load, not-loaded, save, expand and error results from the playlist manager.
        if (playlistManagerReceiver == null) {
            final IntentFilter static2Filter = new IntentFilter("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            static2Filter.addAction("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            static2Filter.addAction("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            static2Filter.addAction("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            static2Filter.addAction("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.broadcast.ERROR");
            static2Filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, static2Filter);
            }
        }

        // Runs before the bind completes, so it may first show the disabled state;
        // onServiceConnected refreshes again.
        updatePlaybackUi();
    }


    /**
     * Saves the dialog state, the status text and the refresh and expandability flags under keys
     * that onCreate reads back. A fetch in flight is saved as its item.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is in flight; onCreate treats its presence as "was getting
        // track info".
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // only the stored trackInfoScrollY value is kept.
        boolean showing = showingTrackInfo && trackInfoView != null;
        if (showing) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The content fields are saved whether or not the dialog is showing, so a dialog reopened
        // later still has its text.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance  () {
        retainingInstance = true; //retained
        return super.onRetainCustomNonConfigurationInstance ();
    }

    /**
     * Playback state and scroll position are saved every time the activity leaves the foreground,
     * so setupList can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

    }

    /**
     * Posted when the progress dialog is prepared with no pendingItem. It closes the dialog and
     * reports that the item could not be read.
     */
    private static class NoItemRunnable implements Runnable {
        private final Audio492642 parent;

        NoItemRunnable(Audio492642 parent1) {
            parent = parent1;
        }

        @Override
        public void run() {
            parent.removeDialog(DIALOG_IN_PROGRESS);
            String message = parent.getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(parent, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when an asset file cannot be opened. It swaps the progress dialog for the info
     * dialog, showing an error message with the item title as the title.
     */
    private static class AssetFailureRunnable implements Runnable {
        private final Audio492642 parent;
        private final AudioItem audioItem;

        AssetFailureRunnable(Audio492642 parent1, AudioItem audioItem1) {
            parent = parent1;
            audioItem = audioItem1;
        }

        @Override
        public void run() {
            parent.removeDialog(DIALOG_IN_PROGRESS);
            String message = parent.getString(R.string.error_audio_info_failed, audioItem.title);
            parent.trackInfoTitle = message;
            // Chained assignment blanks all other fields, so none of the previous item's details
            // show under the error.
            parent.trackInfoArtist = parent.trackInfoAlbum = parent.trackInfoYear = parent.trackInfoShoutcast = parent.trackInfoDescription = "";
            parent.showingTrackInfo = true;
            parent.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Receives the live-stream metadata result and forwards it with its item to showTrackInfo,
     * which does the UI work on the activity's handler.
     */
    private static class MetadataListener implements MetadataTask.Listener {
        private final Audio492642 parent;
        private final AudioItem audioItem;

        MetadataListener(Audio492642 parent1, AudioItem audioItem1) {
            parent = parent1;
            audioItem = audioItem1;
        }

        @Override
        public void onShoutcastInfo(ShoutcastInfo trackInfo2) {
            parent.showTrackInfo(audioItem, trackInfo2);
        }

        /**
         * Records the url only for error codes -1 and -3, so a later request for the same url
         * skips the fetch and shows the basic info directly.
         */
        @Override
        public void onError(String url, int errorCode) {
            // The progress dialog is not dismissed on this path.
            if (errorCode == -3 || errorCode == -1)
                parent.lastBadUrl = url;
        }
    }

    /**
     * Receives metadata for asset and remote files. The stream name is built from the tags and
     * shown with artist, album, year and comment; with no info, a title or url fallback is shown.
     */
    private static class AssetInfoListener implements MetadataTask.Listener {
        private final Audio492642 parent;
        private final AudioItem audioItem;

        AssetInfoListener(Audio492642 parent1, AudioItem audioItem1) {
            parent = parent1;
            audioItem = audioItem1;
        }

        /**
         * The listener can be called from a thread other than the handler's, so the dialog work is
         * posted to the activity's handler.
         */
        @Override
        public void onTrackInfo(final TrackInfo info) {
            // Cleared before posting, so a rotation in between does not save the finished item as
            // still in flight.
            parent.pendingItem = null;
            parent.currentTask = null;
            // The handler is created with the activity, so this check only guards against a null
            // field.
            if (parent.handler != null) {
                parent.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        parent.removeDialog(DIALOG_IN_PROGRESS);
                        if (info != null) {
                            String streamName = null;
                            final TrackInfo trackInfo = info;
                            String streamUrl = trackInfo.getStreamUrl();
                            // A non-empty stream url gets a leading space, ready to be appended to
                            // a name.
                            streamUrl = streamUrl.length() > 0 ? " " + streamUrl : "";
                            final String title = trackInfo.getTitle();
                            final String artist = trackInfo.getArtist();
                            final String album = trackInfo.getAlbum();
                            final String year = trackInfo.getYear();
                            // With a stream url, the first non-empty of title and artist is
                            // prefixed, else the album (which may be empty). For example, title
                            // "T" and url "S" give "T S". Without a url, the first non-empty of
                            // title, artist, album and year is used.
                            if (streamUrl.length() > 0) {
                                if (title.length() > 0) {
                                    streamName = title + streamUrl;
                                } else if (artist.length() > 0) {
                                    streamName = artist + streamUrl;
                                } else {
                                    // Reached when title and artist are empty; an empty album
                                    // leaves just the url after its leading space.
                                    streamName = trackInfo.getAlbum() + streamUrl;
                                }
                            } else if (title.length() > 0) {
                                streamName = title;
                            } else if (artist.length() > 0) {
                                streamName = artist;
                            } else if (album.length() > 0) {
                                streamName = album;
                            } else if (year.length() > 0) {
                                streamName = year;
                            }
                            // Set only when every field is empty; the url is then also empty, so
                            // onPrepareDialog shows the no-title text.
                            if (streamName == null) {
                                streamName = streamUrl;
                            }
                            parent.trackInfoTitle = streamName;
                            parent.trackInfoArtist = artist;
                            parent.trackInfoAlbum = album;
                            parent.trackInfoYear = year;
                            parent.trackInfoShoutcast = "";
                            // The file's comment tag is shown in the description block.
                            parent.trackInfoDescription = trackInfo.getComment();
                            parent.trackInfoScrollY = 0;
                            parent.showingTrackInfo = true;
                            parent.showDialog(DIALOG_TRACK_INFO);
                        } else {
                            // set status
                            final String message;
                            // Without metadata, a remote item shows its title and url (or just the
                            // url), and a local item shows its title.
                            if (audioItem.isRemote()) {
                                if (audioItem.title != null && audioItem.title.length() > 0) {
                                    message = audioItem.title + " " + audioItem.url;
                                } else {
                                    message = audioItem.url;
                                }
                            } else {
                                message = audioItem.title;
                            }
                            parent.trackInfoTitle = message;
                            parent.trackInfoAlbum = "";
                            parent.trackInfoArtist = "";
                            parent.trackInfoYear = "";
                            parent.trackInfoShoutcast = "";
                            parent.trackInfoDescription = "";
                            parent.trackInfoScrollY = 0;
                            parent.showingTrackInfo = true;
                            parent.showDialog(DIALOG_TRACK_INFO);
                        }
                    }
                });
            }
        }

    }

    /**
     * Creates each dialog when first shown. The track info view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null /*root*/);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so later save and prepare
                                // calls treat the dialog as closed.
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
                break;
            }
            // Indeterminate, because the fetch reports no progress.
            case DIALOG_IN_PROGRESS: {
                ProgressDialog progress = new ProgressDialog (this);
                String string = getString(R.string.getting_track_info);
                progress.setMessage (string);
                progress.setIndeterminate (true);
                progress.setOnCancelListener (new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel (DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog creates it again and onPrepareDialog starts a new fetch.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog (DIALOG_IN_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shows the heading, divider and text for one field when the value is non-empty, and hides all
     * three otherwise, so empty fields leave no gap.
     */
    private void showTrackInfoField(int headingId, int lineId, int textId, String value) {
        final View heading = trackInfoView.findViewById(headingId);
        final View line = trackInfoView.findViewById(lineId);
        final TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the stored fields into the view. For
     * the progress dialog it starts the lookup for pendingItem: a live-stream fetch, a bundled
     * asset read, or a remote file read. Without an item it posts a failure message.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The view is filled only while showingTrackInfo is set and the view exists; otherwise it
        // keeps its earlier content.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the no-title text, so the title line is never
                    // blank.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the scroll position once the dialog is laid out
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_IN_PROGRESS) {
            // Copied to a local so reassignments below do not affect which item the task was
            // started for.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live sources use the Shoutcast lookup; every other type goes through the
                // file-tag listener.
                if (audioItem.type.isLiveStream()) {
                    // Live sources get a metadata fetch only when their url differs from
                    // lastBadUrl. Otherwise the dialog opens with ShoutcastInfo.empty().
                    if (isNewUrl(audioItem.url)) {
                        // Set again so the item stays saved while the fetch runs.
                        pendingItem = audioItem;
                        final ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(new MetadataListener(this, audioItem));
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    // A url that failed before skips the network and opens the dialog with empty
                    // Shoutcast info, which shows only the title.
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                // Non-live items stay pending until AssetInfoListener clears them.
                pendingItem = audioItem;
                final AssetInfoListener listener = new AssetInfoListener(this, audioItem);
                // Bundled files are opened through the AssetManager as a file descriptor, under
                // the playlist folder when there is one.
                if (audioItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    currentTask = assetTask;
                    try {
                        final String url = audioItem.url;
                        final String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "tracks" and url "a.mp3" give "tracks/a.mp3"; a null
                        // or empty folder uses the url alone.
                        final String asset = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
                        return;
                    } catch (IOException e) {
                        // On failure the task state is cleared and the failure message is posted
                        // instead of the fetch result.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new AssetFailureRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Anything that is neither live nor a bundled asset is read from its url.
                final RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                currentTask = urlTask;
                urlTask.execute(new String[]{audioItem.url});
                return;
            }
            // Reached only when there is no item to describe.
            if (handler != null) {
                handler.post(new NoItemRunnable(this));
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into control updates. Broadcasts are ignored unless this
     * activity's playlist is the one playing. State changes also redraw the rows so the playing
     * marker moves.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Another screen's playback must not drive these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action)) {
                final String newStateName = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE");
                intent.getIntExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);
                switch (newState) {
                    // While preparing, the pause button is shown and the position reset, so the
                    // user can cancel before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up again because onStop may have cleared the field.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Blanks the title when playback stops, unless it already shows the
                        // no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole strip, which also restarts the per-second
                    // progress ticks.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Pause stops showing the pause button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, whichever branch ran.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions from the service are shown directly; with no seek bar the broadcast is
                // ignored.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String tickerText = TimeFormatter.format(position);
                    setCurrentTime(tickerText);
                }
            } else if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. Non-empty text received while stopped is
                // blanked unless the status already shows the no-track text, so a stopped player
                // does not keep an old title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                // Goes through setTrackTitle so statusText stays in step for saving.
                setTrackTitle(text);
            } else if ("com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message is ignored.
                String message = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Once per second it copies the service position into the seek bar and time label, and reposts
     * itself while the service reports playing. The chain ends when playback stops, the service
     * reference is gone, or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String tickerText = TimeFormatter.format(position);
                        setCurrentTime(tickerText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Rescheduled only while playing, so a pause or stop ends the chain after one
                    // last update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Pause is shown only when asked and this playlist is playing; in every other case the play
     * button is shown. The two buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean showingPause) {
        // Checking the playlist here keeps another screen's playback from showing a pause button
        // on this one.
        final boolean wasCleared = showingPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (wasCleared) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (wasCleared) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the blink tick that toggles the current time label.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped only once currentTimeView has been looked up; the label is then made
     * visible again so a blink cannot leave it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles the control-strip buttons. Play, pause and stop go to the service as intents.
     * Previous and next go to the service when this playlist is playing, and otherwise only move
     * the local selection. The shuffle and repeat buttons cycle the modes and show a toast.
     */
    @Override
    public void onClick(final View v) {
        Intent intent;

        if (v == null) {
            return;
        } else if (v.getId() == R.id.play) {
            // Play re-attaches this playlist to the service before sending the intent, so pressing
            // play after another screen played something switches to this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                playIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (v.getId() == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.prev) {
            // Another playlist is playing, so the local selection moves back and the rows are
            // redrawn without starting playback.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // A missing playlist is reported in a toast instead of being ignored.
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.next) {
            // Same split as previous: next goes to the service when this list is playing,
            // otherwise the local list advances with reason MANUAL.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (v.getId() == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            switch (currentRepeatMode) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Receives the palette color from the toolbar image. A color other than -1 becomes the control
     * strip background, and the contrasting color, -1 included, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int resultColor, int contrastingColor) {
        // -1 means no color was found, so the background keeps its layout value.
        if (resultColor != -1) {
            toolbarColor = resultColor;
            final LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        // Called even when resultColor is -1; a contrasting color of -1 selects the theme's
        // defaults.
        applyThemeColors(contrastingColor);
    }

    // Hands the given playlist to the audio service, keeping the position of the track being played
    private void attachPlaylistToService(Playlist playlistToUse) {
        // Hands playlistToUse to the service while keeping the current track. If the service's
        // list differs from the playlist field, the new list must be equivalent to the service's
        // list or the method returns without handing it over. The index then follows the service's
        // current item, and the playback state is copied before the new list replaces the
        // service's.
        if (audioService != null && playlistToUse != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers in PlaylistManagerReceiver assign the playlist field before calling, so
                // here playlist and playlistToUse are the same object.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // An unrelated list must not replace what the service is playing, so the
                    // method returns early.
                    if (!servicePlaylist.isSameAs(playlistToUse)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item the service
                    // reports as current.
                    int servicePlaylistPosition = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is found in the new list, first by item identity,
                    // then by url. For example, a reloaded list whose items are new objects with
                    // the same urls still matches through indexOfUrl.
                    if (servicePlaylistPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistPosition), audioService.getCurrentItem())) {
                        // try finding the current item in the new playlist
                        final AudioItem audioItem2 = audioService.getCurrentItem();
                        if (audioItem2 != null) {
                            servicePlaylistPosition = playlistToUse.indexOf(audioItem2);
                            if (servicePlaylistPosition == -1) {
                                servicePlaylistPosition = playlistToUse.indexOfUrl(audioItem2.url);
                            }
                        } else {
                            servicePlaylistPosition = -1;
                        }
                    }
                    //now reposition in our new playlist
                    if (playlistToUse.isValidIndex(servicePlaylistPosition)) {
                        // An index of -1 or one out of range leaves the new list's index
                        // unchanged.
                        playlistToUse.setCurrentIndex(servicePlaylistPosition);
                    }
                }
                // The new list takes the service's playback state, so row markers show playing or
                // paused correctly.
                playlistToUse.playbackState = audioService.getState();
            }
            // Reached also when the service had no list, and then the list is handed over without
            // any repositioning.
            audioService.setPlaylist(playlistToUse);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles playlist manager results. Load and expand results replace the list while keeping the
     * saved modes and the playback position, then refresh the list and controls. A failed load
     * falls back to expansion. An expansion error hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // list or holds one equivalent to the old one.
                boolean alreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The saved preferences win over any modes stored in the loaded file.
                final Playlist.RepeatMode repeatModeToPreserve = getRepeatMode();
                final Playlist.ShuffleMode shuffleModeToPreserve = getShuffleMode();
                // The manager hands the result over through its static slot, not through the
                // broadcast.
                final Playlist newPlaylist = Audio492642_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatModeToPreserve;
                    playlist.shuffleMode = shuffleModeToPreserve;
                    // Must come after the field is assigned, so the service keeps its position
                    // within the new list.
                    attachPlaylistToService(playlist);

                    setupList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves again so the file holds the list with the current modes and position.
                    savePlaylist(); // make sure newest one is always saved
                    // The service gets the new list if it was empty or playing the old equivalent
                    // one, so it uses the same instance as the screen.
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // make sure play/pause is used
                    updatePlaybackUi();

                    // A paused playback of this list resumes the blinking that signals pause.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlink();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as the loaded case, without saving, since the expansion intent
                // asked the manager to save.
                boolean alreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatModeToPreserve = getRepeatMode();
                final Playlist.ShuffleMode shuffleModeToPreserve = getShuffleMode();
                final Playlist newPlaylist = Audio492642_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatModeToPreserve;
                    playlist.shuffleMode = shuffleModeToPreserve;
                    attachPlaylistToService(playlist);

                    setupList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The same reasoning as the loaded branch applies here.
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress ends whether or not a playlist was delivered.
                hideRefreshItem();

            } else if ("com.mivorio.dev588280.app927269.Audio492642.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status names must be PlaylistStatus constants; valueOf throws otherwise.
                final String status = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus typedStatus = PlaylistStatus.valueOf(status);
                    // Only an expansion error changes the UI; load and save errors are ignored
                    // here.
                    switch (typedStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Audio492642 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing can be checked without a playlist and a bound cache service, so the result
            // is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean storageAvailable = CacheSettings.isStorageAvailable();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a player available, the statuses that depend on playback are corrected as
                // well.
                if (activity.audioService != null) {
                    final boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // service item when isCurrent is computed.
                    final AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    // Each pass checks isCancelled, so onStop's cancel stops the loop between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String url = audioItem.url;
                        // Identifies the row the player holds, so its status can be set from the
                        // live state below.
                        final boolean isCurrent = audioItem.matches(currentItem);
                        // Only entries the cache service already knows about are corrected.
                        if (activity.audioCacheService.isLoaded(url)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A flagged entry whose file is gone, or whose storage is unavailable,
                            // loses its cached flag.
                            if (cacheItem.cached) {
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry without the flag gets it back if the file
                                // exists; otherwise it goes back to NONE so it can be downloaded
                                // again.
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Read after the corrections above; the status is taken from the same
                            // cacheItem object.
                            final CacheItem.CacheState status = cacheItem.status;
                            // Queued items start downloading when auto-download is on, with the
                            // same cacheable and non-live rule as the menu.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.url);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                // A row still marked PLAYING or STREAMING that the player is not
                                // on is reset to STOPPED.
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row's status comes from the live player: STREAMING or
                        // PLAYING while playing, PAUSED when paused. Any other player state leaves
                        // it unchanged.
                        if (playingThisPlaylist && isCurrent) {
                            final CacheItem.CacheState newStatus;
                            // The streaming check decides between the two playing markers.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheState.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // Neither playing nor paused (for example stopped or preparing),
                                // so the row is skipped.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(url, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player only the cached flag and the DOWNLOADED status are
                    // reconciled; a row that needs no change skips the changed flag.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String url = audioItem.url;
                        if (activity.audioCacheService.isLoaded(url)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A flagged entry with its file present needs nothing, so the loop
                            // moves to the next item.
                            if (cacheItem.cached) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setFlag(url, false);
                            } else {
                                // Only DOWNLOADED entries without the flag are checked; other
                                // statuses are left as they are.
                                if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Returned boxed because the task uses the raw AsyncTask type, which returns Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // A task cancelled after finishing its background work does not touch the UI.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
