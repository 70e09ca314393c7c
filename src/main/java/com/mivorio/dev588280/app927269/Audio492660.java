/*
 * Drives an audio player screen: a RecyclerView lists a Playlist, and a controls bar offers play,
 * pause, previous, next, shuffle and repeat. Row context menus set ringtones, share tracks, show
 * track info and manage cached downloads. Playback runs in a bound AudioService. The playlist is
 * loaded from a saved JSON file or expanded from resource arrays by the
 * Audio492660_PlaylistManager service, which passes the result back through its last-playlist slot
 * and a local broadcast that PlaylistManagerReceiver handles. AudioServiceReceiver turns service
 * broadcasts into seek bar, time, title and button updates, but only while the service plays this
 * screen's playlist. onCreate must set up the broadcast manager and views before onStart binds and
 * registers, and onStop undoes both.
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

//=======================================
//Implements the UI for audio playback

public class Audio492660 extends MivorioActivity
    implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    private static boolean flagEnabled = true;

    //================
    //Analytics
    private static MivorioActivity.AnalyticsHelper analyticsHelper = new MivorioActivity.AnalyticsHelper();
    //----------------
    private static String getEventName() {
        // Lower-cases "Audio" and appends the suffix, so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means the app label index has not been looked up yet; onCreate fills it from
     * AppNames.getIndex, and both share paths pass it to AppNames.getName for the fallback text
     * used when nothing about the track is known.
     */
    int appLabelRes = -1;

    //================
    //Track info shown in the track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it from the live view, onCreate restores it, and onPrepareDialog reapplies it. It is reset
     * to 0 whenever fresh info is about to be shown.
     */
    int trackInfoScrollY;

    //----------------
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing this activity and the "material" key.
        return analyticsHelper.isParentReachable(this, "material");
    }
    //----------------
    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names from the activity_000_classes string array resource.
        return getResources().getStringArray((R.array.activity_000_classes));
    }

    //------------------------
    //Requests we can handle via a permission check and grant.
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Codes 1 to 3 do double duty: they pick the ringtone type in setRingtoneWithPermission, and
     * they are also the request code given to requestPermissions, so onRequestPermissionsResult
     * can map a grant straight back to a ringtone type.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can recognise that screen's result.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    //----------------
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType, remembers which track and ringtone type to set while a
     * permission prompt or the settings screen is open. -1 in either field means nothing is
     * pending, and every path that finishes or abandons a request sets both back to -1.
     */
    private int pendingTrackIndex = -1;

    //================
    //Current mode and state
    private PlayerType playerType = PlayerType.STREAM;

    //----------------
    private Toast toast = null;

    //================
    //Style-related definitions
    private int toolbarColor;
    /**
     * Both tints start as the same constant and stay that way until applyColorScheme derives them
     * from the toolbar theme or swatch.
     */
    private int colorNormal = 0xDFFFFFFF;
    /**
     * Despite its name, applyColorScheme sets this to the inactive variant of colorNormal.
     * Indicators use it to look dimmed when shuffle or repeat is off.
     */
    private int colorActive = 0xDFFFFFFF;

    //================
    //Service info
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. onStart checks it with serviceBound so a second
     * bind is not started while the first connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's serviceRef in onServiceConnected. It is null until the service
     * connects and is cleared in onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects. While it is null, the cache menu actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created first thing in onCreate. onStart registers three receivers with it and onStop
     * unregisters them, so onStart depends on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager;

    //================
    //Context menu options
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    /**
     * The three flags start false. Each one gates both adding its context menu entry and acting on
     * it in onContextItemSelected.
     */
    private boolean alarmAllowed = false;

    //----------------
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu forces the share item into the toolbar with a share icon;
     * when false it removes the item.
     */
    private boolean shareMenuVisible = true;

    /**
     * Background cache reconciliation task; onStop cancels it and clears this field.
     */
    private CacheStatusTask cacheTask;
    private View trackInfoView;

    //================
    //Constants and variables for expandable playlists
    private boolean playlistExpandable;
    /**
     * Asks refreshList or onServiceConnected to start playback from track 0 once both a playlist
     * and the service exist; cleared once that check has run.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, that is, while a
     * configuration change is tearing the activity down.
     */
    private boolean retainingConfig;

    //================
    //view elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    //=====================
    //Menu items to animate
    private MenuItem refreshMenuItem;

    //=======================
    //Whether to show track info dialog
    boolean showingTrackInfo;
    /**
     * Set when the refresh animation was requested before the options menu existed.
     * onCreateOptionsMenu starts the animation once the refresh item is found. The flag survives
     * rotation through saved state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists
     * and is saved across rotation.
     */
    private boolean needRefresh;

    //----------------
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;

    //===============
    //Current playlist
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheListener;

    //================
    //UI elements we use
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether to overwrite the title, and it is
     * saved so the title survives rotation.
     */
    private String statusText;

    //================
    //Track info retrieval state
    AudioItem pendingItem;
    /**
     * Running metadata fetch for the track info dialog. The progress dialog's cancel listener and
     * onDestroy cancel it. It is cleared when results arrive or the fetch is abandoned.
     */
    MetadataTask pendingTask;
    /**
     * URL of a live stream whose info fetch last failed with a recorded error code; isNewUrl
     * compares against it to skip refetching. It is volatile because the task's error callback
     * writes it, and it is saved under the key LastBad7Html.
     */
    volatile String lastBadUrl;

    //------------------------
    private final Handler handler = new Handler();

    //---------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, int selectedPosition) {
        // The row position becomes each item's id and the group id encodes the action: 6 track
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on
        // the group and uses the id as the track index.
        int index = selectedPosition;
        // An out-of-range position leaves the menu empty, so no context menu content is added for
        // it.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for rows that have an item; a null item gets the
                // generic title and only the sound and share entries.
                menu.add(6, selectedPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone setting also needs telephony; notification and alarm sounds do not.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, selectedPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, selectedPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, selectedPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, selectedPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //-------------------
    private String buildShareText(AudioItem item) {
        // Starts empty, so a null item, or one with neither title nor url, yields listening_to
        // formatted with an empty string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                //Build a string that's fairly readable while making
                //sure to include whatever metadata we have
                //e.g. "Title (Artist, Album, Year)"
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Metadata is appended in artist, album, year order with comma separators. For
                // example, title "Song", artist "Band", no album and year "1999" give "Song (Band,
                // 1999)", and a title with no metadata stays "Song".
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else { //haveYear
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Remote items also carry their URL, joined with one space, so a recipient can
                // open the stream or file.
                if (item.isRemote()) {
                    text = (text.length() > 0 ? text + " " : text) + item.url;
                }
            } else {
                // An untitled item falls back to its bare url, or stays empty when there is none.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        // Every result goes through the listening_to format string, even an empty one.
        return getString(R.string.listening_to, text);
    }

    //------------------------
    private void setRingtoneWithPermission(int typeOfRingtone, int trackIndex) {
        // Stored before any prompt because the dialog button, onRequestPermissionsResult and
        // onActivityResult all resume from these fields rather than from parameters.
        pendingRequestType = typeOfRingtone;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If the user has already declined once, an explanation dialog is shown first and the
            // real permission request is made only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending ringtone type (1, 2 or
                                        // 3), which onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(
                                                Audio492660.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    // Cancel falls through to default, so both it and any other
                                    // button clear the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //i.e. don't allow
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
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
                return;
            }
            // No rationale is needed, so the system prompt is shown directly. The pending fields
            // stay set until onRequestPermissionsResult consumes them.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    typeOfRingtone);
            return;
        }
        // Storage permission is already held, so the ringtone is set at once. An unknown type sets
        // nothing but still clears the pending state below.
        switch (typeOfRingtone) {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    //------------------------
    private void requestWriteSettings(int typeOfRingtone, int trackIndex) {
        // Records the request, then after OK opens the system write-settings screen for this
        // package with request code 50. onActivityResult picks up from there and goes on to the
        // storage permission step if writing is now allowed.
        pendingRequestType = typeOfRingtone;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev588280.app927269"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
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

    //-------------------
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to read the saved JSON playlist no older than maxAge
        // milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // and the latter triggers expandPlaylist.
        Intent intent = new Intent(
                "com.mivorio.dev588280.app927269.Audio492660.PlaylistManager.action.LOAD",
                null,
                this,
                Audio492660_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
                "Audio492660_playlist.json");
        intent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    //----------------
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        // Fills the dialog fields for a live stream. With real stream info, the title becomes the
        // item title, two line separators and the current song, e.g. "Radio\n\nSong", or just the
        // item title when the song title is empty. A status block lists online state, current and
        // unique listeners, peak, maximum and bitrate one per line. The info is compared with
        // ShoutcastInfo.empty() by reference.
        String shoutcast;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                    audioItem.title + eol + eol +
                            shoutcastInfo.getSongTitle() : audioItem.title;

            shoutcast = getString(
                    shoutcastInfo.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners)) + eol +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners)) + eol +
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners)) + eol +
                    getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Stream items get no artist, album or year, so these are blanked and onPrepareDialog
        // hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    //----------------
    private void showTrackInfo(final AudioItem audioItem,
                               final ShoutcastInfo shoutcastInfo) {
        // Clears the fetch state first so the progress dialog's cancel listener and
        // onSaveInstanceState no longer see a fetch in progress.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog calls are posted to the handler created with the activity, so the dialogs
            // are changed on the thread that created it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog (id 3) before opening the info dialog (id 2).
                    // onPrepareDialog fills id 2 from the fields just set.
                    removeDialog(3);
                    setTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.url);
                }
            });
        }
    }

    //================
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to the local playlist first, reshuffling it when shuffle is turned on.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        } else {
            pl = null;
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when it does not already have the
                // local playlist's order, e.g. when it is a different object from the one just
                // shuffled. Shuffling the same object twice is avoided this way.
                if (playlist == null || ! pl.hasSameOrder(playlist)) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE as the enum name; getShuffleMode reads it back with
                // valueOf, so the constant names must not change.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //----------------
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Sequential mode tints the icon with the dimmed colorActive, shuffle mode with the full
        // colorNormal. An unexpected mode falls back to the dimmed look.
        ImageButton indicator
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int filter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filter = colorActive;
                    break;

                case SHUFFLE:
                    filter = colorNormal;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    //================
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Sets the mode on both the service and the local playlist, updates the indicator,
        // persists the name under REPEAT_MODE and shows the optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //----------------
    /**
     * Displays an indicator for the repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Picks the icon and tint for the mode: OFF is the plain icon dimmed, ONE_TRACK the
        // repeat-one icon at full colour, ALL_TRACKS the plain icon at full colour. The SRC_IN
        // filter at the end decides the final tint for the first three cases.
        ImageView indicator
                = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int filter;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filter = colorActive;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filter = colorNormal;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filter = colorNormal;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    //------------------------
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by button id. Back or an
        // outside touch goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //-------------------
    private void showToast(String message) {
        // One Toast is created lazily and reused, so a new message replaces the text of one still
        // on screen instead of queueing another.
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

    //==============
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream, and, for TYPE_RINGTONE only, that the device has
        // telephony. Each failure shows its own toast. On success the item, playlist folder and
        // type go to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    //----------------
    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        int nameRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameRes);
    }

    //----------------
    private boolean isNewUrl(String url) {
        // A null uri is never new. Otherwise new means not equal to lastBadUrl.
        return url != null && ! url.equals(lastBadUrl);
    }

    //----------------
    private boolean isCachedFileOnDisk(String path) {
        // Resolves the cache file name to a path through the cache service and checks the file
        // exists. It returns false without the service or for a null or empty name.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    //----------------
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while trying to keep the service's current track. If
        // the service's playlist is neither equal to the local one nor the same as newPlaylist, it
        // returns and leaves the service alone. Otherwise the index comes from the service's
        // playlist when its item there matches the service's current item; if not, newPlaylist is
        // searched by item and then by URL. For example, a current track moved from row 4 to row 2
        // is found by indexOf and row 2 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // Copies the service's playback state so rows draw the right playing or paused
                // marker.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached even when the service has no playlist yet; startIndex is reset to 0 each
            // time the playlist is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    //----------------
    private void refreshList() {
        // Creates the adapter on the first call and swaps its playlist afterwards. It then scrolls
        // back to the row that savePlaylistState stored under listIndex.
        if (recyclerView == null) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio492660));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != playlistAdapter) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MivorioActivity.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a playlist and the service, so it runs from whichever of this method
        // and onServiceConnected comes second.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on another
                // playlist"; a paused track of this playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared so the track requested by the launching intent plays at most once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    //----------------
    private SharedPreferences getPrefs() {
        // Named preferences shared by the shuffle and repeat settings. The list position uses the
        // activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev588280.app927269.AudioActivity", MODE_PRIVATE);
    }

    //----------------
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf never returns null; it throws on a stored name that is not a RepeatMode
            // constant. So the fallbacks below run only when getPrefs returned null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    //----------------
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same scheme as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to
            // SEQUENTIAL, with playlist and service fallbacks only when no preferences object is
            // available.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    //----------------
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Stores the first fully visible row so refreshList can scroll back to it. NO_POSITION
            // (an empty or unlaid list) is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MivorioActivity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    //If we have a playlist, save its state so we can restore it
                    if (playlist != null) {
                        // Also records the playlist's playback state name and current index under
                        // playerState and currentTrack.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //================
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and holds the same playlist this screen shows. Most
        // controls use this test to choose between driving the service and just moving the local
        // selection.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    //------------------------
    private boolean canWriteSettings() {
        // From API 23 writing system settings needs the special write-settings grant; earlier
        // versions grant it with the manifest, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    //----------------
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable; only a reported PHONE_TYPE_NONE disables
        // ringtone setting.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //================
    //Methods we must override to complete this part of Mivorio activity

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //==================
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492660_activity_title);
    }

    //----------------
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //----------------
    //Blinks the current time while playback is paused
    private boolean blinkState = false;
    /**
     * Each run toggles the current time view between visible and invisible, so repeated runs make
     * it blink while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkState) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        // The flag flips only when the view exists, so the next run shows the
                        // opposite state.
                        blinkState = !blinkState;
                    }
                }
            }
    );

    //----------------
    private void startBlinking() {
        // Started from onServiceConnected, the Paused state broadcast and the playlist-loaded
        // path.
        if (blinker != null) {
            blinker.start();
        }
    }

    //----------------
    private void stopBlinking() {
        // Forces the time view back to VISIBLE so stopping mid-blink never leaves it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //----------------
    private void resetProgress() {
        // Looks the seek bar up again if it was dropped, e.g. after onStop cleared the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    //----------------
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    //----------------
    private void setCurrentTimeText(String time) {
        // The view is found lazily and cached. Unlike titleView and seekBar, onStop does not clear
        // this field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    //----------------
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    //----------------
    private void setTitleText(String title) {
        // statusText is updated even if the title view cannot be found, so saved state and later
        // comparisons still see the intended title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    //----------------
    private void applyColorScheme(int color) {
        // -1 means no swatch colour: the text colour of the toolbar theme is used, or the current
        // colour is kept if there is no theme. colorActive is then derived as the inactive variant
        // of colorNormal. Transport controls and times get colorNormal and both indicators get
        // colorActive.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colorNormal = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            colorNormal = color;
        }
        colorActive = colorNormal;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            colorActive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), colorNormal);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(colorNormal);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(colorNormal);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(colorNormal);
        }
    }

    //================
    //Handlers for clicks on playlist items
    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    //======================
    private void startRefreshAnimation() {
        // With no refresh item yet (menu not created, or refresh removed), the request is parked
        // in progressPending for onCreateOptionsMenu to replay.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            //start once the menu item is available
            progressPending = true;
        }
    }

    //----------------
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared unconditionally so a parked request cannot restart the animation after it has
        // been stopped.
        progressPending = false;
    }

    //================
    //Service connections
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service object out of the binder's serviceRef and marks the connection
            // complete.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls immediately; the blinking time shows a track that is paused
            // in this playlist.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this playlist, the activity
                // adopts the service's object so both share one current index and state. If the
                // service has none, it is given the local playlist without autostart.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio492660.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Same autoplay rule as refreshList. A pending autoplay without a specific track
                // plays track 0 without checking the service's state.
                if (autoPlayTrack >= 0) {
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
            // Indicators are redrawn here because getShuffleMode and getRepeatMode can fall back
            // to the service's modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // After connecting, the cache service is pointed at its shared data file and asked to
            // merge in this activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMerge("Audio492660_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    //------------------------
    //Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Moves the seek bar and time to the service's position. -1 means no position and
            // shows "0:00". It reposts itself every 1000 ms only while the service reports
            // playing, so pausing or stopping ends the loop.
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
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    //--------------------
    private void playTrack(int index) {
        // The current index is set locally first, so the row is selected even when playback cannot
        // start. recyclerView must already exist, as it does after onCreate.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service is
        // present. The service is given the local playlist and a play intent carrying TRACK_INDEX.
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTitleText look it up again.
            titleView = null;
            // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes
            // the UI once the connection exists.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    //------------------------
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
        {
            // Only user drags act. The service seeks only when it is playing this playlist, but
            // the time label follows the thumb either way.
            if (fromUser && audioService != null)
            {
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar sb)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar sb)
        {
        }
    };

    //----------------
    private void refreshPlaybackUi() {
        // Two outcomes. If the service plays this playlist, the seek bar is enabled with max set
        // to the duration and the position shown, the progress loop starts if playing, and the
        // title is filled if none is shown yet. Otherwise the controls are reset to 0:00 and
        // disabled, blinking stops and the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // shown or it still reads no_track, so a newer title from a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown and shows "0:00"; otherwise the formatted
                    // duration is shown.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekBarListener);
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            // Before the service connects, a title restored from saved state is kept; once the
            // service exists, the no_track text is shown.
            if (audioService != null || statusText == null) {
                setTitleText(getString(R.string.no_track));
            }
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    //==========================
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts only if the service is neither bound nor connecting, so repeated onStart
        // calls do not stack bindings.
        if (!serviceBound && ! serviceBinding) {
            serviceBinding = true;

            Intent launchIntent = new Intent("com.mivorio.dev588280.app927269.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            launchIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
            bindService(launchIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        //----------------
        //Listen for messages from AudioService
        if (audioServiceReceiver == null) {
            // The five service broadcasts (state, now-playing text, position, track change, error)
            // go through the local broadcast manager. onStop unregisters and clears the receiver
            // so the next onStart registers a fresh one.
            IntentFilter intentFilter = new IntentFilter(
                        "com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        //----------------
        if (ringtoneReceiver == null) {
            // Ringtone results from SetRingtoneService, success or error.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        //----------------
        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error results from the playlist manager.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev588280.app927269.Audio492660.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.Audio492660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.Audio492660.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.Audio492660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.Audio492660.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        //----------------
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //----------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                MenuItem checkable = shuffleSubMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatModeIdOff = R.id.repeat_mode_off;
                // Starts at the OFF item, which also covers an unexpected mode.
                int repeatModeId = repeatModeIdOff;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkable = repeatSubMenu.findItem(repeatModeId);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //----------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar instead of the overflow.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                int playIcon = R.drawable.ic_share_black_24dp;
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(playIcon);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists and is remembered so the
        // animation can expand its action view. A parked progressPending request starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //----------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only shows a toast; the list does not scroll.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, then asks the manager to rebuild the playlist
                // from resources; PLAYLIST_EXPANDED later replaces it and stops the animation.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.repeat_mode_all:
                // Without a playlist, result stays false and the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share: {
                String text = "";
                // Prefers what the service is playing: listening_to with its now-playing text
                // unless that is empty or no_track, plus the URL for remote items. For example,
                // "Song" from a remote source gives the formatted "Song" text, a space, and the
                // item's url.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                // If nothing was found, the share text names the app.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppNames.getName(this, appLabelRes)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Sends the service its own stop action; without a service nothing happens, but
                // the item still counts as handled.
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent2);
                }
                result = true;
                break;
        }
        if (! result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        return result;
    }

    //-------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with id -1 are not track rows, so the superclass handles them.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 only records the item and shows the progress dialog; onPrepareDialog case 3
        // starts the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    // Only the result of isLiveStream is computed here; the stream check that
                    // matters happens again in onPrepareDialog.
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound type first needs the system write-settings grant and then storage
            // permission; without the grant the settings screen is opened first.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, itemId);
                    }
                }
                return true;

            case 4:
                // Shares the selected row, not the playing track, and uses the app-name text when
                // buildShareText gives nothing.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildShareText(selected);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppNames.getName(this, appLabelRes)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            // Download, then play. Only cacheable items that are not live streams qualify. A play
            // intent for AudioService is wrapped in a PendingIntent that the cache service can
            // fire once the download finishes. Each PendingIntent gets its own request code from
            // IdGenerator so it is not matched to an earlier one. The play intent also carries the
            // playlist id, the manager prefix, the title and a nested PendingIntent that reloads
            // the playlist file.
            case 11:
                //download the track, then play it
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev588280.app927269.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio492660_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio492660_PlaylistManager.createLoadIntent(this,
                                "Audio492660_playlist.json");
                        playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.url, false, true, autoplayIntent);
                                // break instead of return, so the analytics calls after the switch
                                // run.
                                break;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", selected.url);
                            downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case 12:
                //download the track without playing it
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Same eligibility as case 11 but with no autoplay: a direct call when
                        // bound, else a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", selected.url);
                        downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.url);
                        return true;
                    }
                }
                return true;

            case 14:
            // Both ids play the row through playTrack and then fall through to the analytics
            // calls.
            case 15:
                playTrack(itemId);
                break;

            case 16:
                // Pausing applies only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                // Same guard as pause, but sends the stop action.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 18:
                //rewind the track
                if (audioService != null && playlist != null) {
                    // On the current track of the playing playlist, the service seeks to 0 and the
                    // cached progress resets. On any other row, only the cached progress resets,
                    // which needs the cache service. Rows are redrawn only if something changed.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 19:
                //delete the downloaded file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Deletes through the bound cache service, or sends a DELETE intent to
                        // AudioCacheService when not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", selected.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the break statements in cases 11, 14 and 15; every other case returns
        // earlier.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    //-------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the activity builds each id once and reuses it until removeDialog, and
        // onPrepareDialog refreshes the content before each showing. Id 2 is the track info
        // dialog; id 3 is the indeterminate progress shown during a fetch.
        switch (id) {
            case 2:
                // The inflated layout is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cleared on OK or cancel so saved state does not reopen
                                        // the dialog after rotation.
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

            case 3:
                ProgressDialog progressDialog =
                        new ProgressDialog(Audio492660.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog interrupts the running fetch and
                                // drops the pending item, so no result opens the info dialog
                                // afterwards.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    //-------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Filled only while an info display is active. Each section's heading, divider and
                // text are shown when its field is non-empty and set to GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title text rather than a blank
                        // line.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistHdrView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHdrView != null) {
                            artistHdrView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHdrView != null) {
                            artistHdrView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHdrView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHdrView != null) {
                            albumHdrView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHdrView != null) {
                            albumHdrView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHdrView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHdrView != null) {
                            yearHdrView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHdrView != null) {
                            yearHdrView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHdrView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHdrView != null) {
                            shoutcastHdrView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHdrView != null) {
                            shoutcastHdrView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descrHdrView = trackInfoView.findViewById(R.id.description_heading);
                    View descrLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descrView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descrHdrView != null) {
                            descrHdrView.setVisibility(View.VISIBLE);
                        }
                        if (descrLineView != null) {
                            descrLineView.setVisibility(View.VISIBLE);
                        }
                        if (descrView != null) {
                            descrView.setText(trackInfoDescription);
                            descrView.setVisibility(View.VISIBLE);
                            final ScrollView scroll =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Scrolling is posted so it runs after the newly set description
                                // has been laid out; before that there is no content to scroll.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descrHdrView != null) {
                            descrHdrView.setVisibility(View.GONE);
                        }
                        if (descrLineView != null) {
                            descrLineView.setVisibility(View.GONE);
                        }
                        if (descrView != null) {
                            descrView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // Takes the item saved by the menu handler or restored from saved state.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Stream info is fetched only when the uri differs from lastBadUrl.
                        // Otherwise the info dialog opens at once with empty stream info.
                        if (isNewUrl(item.url)) {
                            pendingItem = item; //allow for orientation change or user cancel
                            // The stream info task reports through showTrackInfo, which removes
                            // this progress dialog and shows the info dialog.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new MetadataTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                // Only codes -3 and -1 store the failed URL in lastBadUrl, as
                                // Audio492660$16 does. All other codes are ignored.
                                @Override
                                public void onError(String url, int errorCode) {
                                    if ((errorCode == -3 || errorCode == -1)) {
                                        lastBadUrl = url;
                                    }
                                }
                            });
                            pendingTask = task;
                            // The call returns as soon as the fetch starts; the dialog closes from
                            // the callback.
                            task.execute(new String[]{item.url});
                            return;
                        }
                        // A URL that failed before skips the network call and shows only the title
                        // and description.
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = item; //allow for orientation change or user cancel
                    // Used for non-stream items. Tag values from the result win; a null result
                    // falls back to the item's own artist, album and year. The stream section is
                    // blanked and the description comes from the item.
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            removeDialog(3);
                            AudioItem info = item;
                            trackInfoTitle = info.title;
                            trackInfoArtist = result != null ? result.getArtist() : info.artist;
                            trackInfoAlbum = result != null ? result.getAlbum() : info.album;
                            trackInfoYear = result != null ? result.getYear() : info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = info.description;
                            pendingTask = null;
                            pendingItem = null;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty: folder "Audio492660" and url "a.mp3" open
                            // "Audio492660/a.mp3".
                            String path = folder != null && ! "".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the dialog still opens from the
                            // item's title and description with empty stream info.
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Anything that is neither a stream nor an asset is fetched by URL.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{item.url});
                    return;
                }
                // With no item to fetch, e.g. a restore where nothing was pending, the progress
                // dialog is removed instead of waiting forever.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    //------------------------
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            // A fetch in progress is saved as the item itself, so onCreate can restore it and the
            // fetch can be restarted.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // These key strings must match the ones onCreate reads back, including LastBad7Html.
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View descrView = trackInfoView.findViewById(R.id.scrollview);
            if (descrView != null) {
                // The scroll offset is read from the live dialog view at save time, so the
                // restored dialog reopens at the same spot.
                trackInfoScrollY = descrView.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    //-------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //---------------
    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position on every pause so refreshList can restore it.
        savePlaylistState();

        retainingConfig = false;
    }

    //----------------
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to its JSON file on stop, unless the manager is
        // already saving or expanding.
        if (playlistExpandable && ! Audio492660_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whether connected or still connecting, and resets both flags so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Receivers are unregistered and cleared, which is what lets onStart register them again.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View caches are dropped so the next use looks the views up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    //----------------
    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its callback cannot open dialogs on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    //----------------
    @Override
    protected  void onRestart() {
        super.onRestart();

        // For expandable playlists, an EXPANDED status triggers a fresh expansion, while SAVED
        // reloads the file if it is no older than 24 × 60 × 60 × 1000 = 86,400,000 ms (one day).
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio492660_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long MAX_AGE = 24 * 60 * 60 * 1000L;
                loadPlaylist(MAX_AGE);
            }
        }
    }

    //-------------------
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming teardown as a configuration change; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //----------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the stored request only if writing is
        // now allowed and both pending fields are set. Otherwise the request is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //----------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 map to ringtone, notification and alarm, using the stored
        // pendingTrackIndex. A denial or empty result sets nothing. The pending fields are cleared
        // afterwards on every path, including codes passed to the superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    //----------------
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //----------------
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container that onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //----------------
    private void expandPlaylist() {
        // Builds an automatic-expansion seed from the playlist path, the stored shuffle and repeat
        // modes and the class name as id, and places it in the manager's last-playlist slot. It
        // then sends the resource array ids for files, titles, descriptions and types. The manager
        // also saves the result to the JSON file, and the refresh animation runs until
        // PLAYLIST_EXPANDED or an expansion error arrives.
        Intent intent = new Intent(
                "com.mivorio.dev588280.app927269.Audio492660.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio492660_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio492660/playlist_927269_588280_492660";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio492660_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio492660_track_files);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio492660_track_titles);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio492660_track_descriptions);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio492660_track_types);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
                "Audio492660_playlist.json");
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    //-----------------
    private void savePlaylist() {
        // Passes the current playlist through the manager's last-playlist slot, so it must be set
        // before the SAVE intent starts the service.
        Intent intent = new Intent(
                "com.mivorio.dev588280.app927269.Audio492660.PlaylistManager.action.SAVE",
                null,
                this,
                Audio492660_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
                "Audio492660_playlist.json");
        Audio492660_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    //----------------
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls bar colour alone; the foreground goes to
        // applyColorScheme, where -1 means use the theme's text colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(foregroundColor);
    }
    //----------------
    @Override
    protected void onUserLeaveHint() {
    }

    //----------------
    private void updatePlayPauseButtons(boolean pause) {
        // The pause button shows only when asked and the service is playing this playlist;
        // otherwise play shows. Exactly one of the two is visible when both views exist.
        pause = pause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(pause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(pause ? View.VISIBLE : View.GONE);
        }
    }
    //===========================
    //UI action handler

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Play gives the service the local playlist and starts the current
        // index, or 0 with no playlist. Pause and stop send the matching action. Previous and next
        // go to the service when it plays this playlist; otherwise they only move the local
        // selection and redraw.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio492660.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio492660.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each step.
            switch (repeatMode) {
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

    //----------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492660_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The controls layout is inflated before any button lookup below. With
            // setInflatedId(-1) the inflated layout keeps its own id instead of taking one from
            // the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator
                = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view and layout manager must exist before refreshList or playTrack run,
        // both of which use them without null checks for recyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppNames.getIndex(this);
        }

        boolean gettingTrackInfo;
        // Restores dialog and refresh state. gettingTrackInfo is true if the info dialog was
        // showing or a fetch was pending; it makes the playlist load below pass 0 instead of the
        // 86,400,000 ms one-day age.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A saved title is shown at once, before the service connects.
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launching intent may name a track to autoplay; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is idle, it is decided here whether the playlist can be expanded. An
        // expandable one is loaded from its file and appears later through
        // PlaylistManagerReceiver. A non-expandable one is built straight from the resource arrays
        // and shown immediately.
        if (! Audio492660_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio492660_track_types, R.array.Audio492660_track_files);
            if (playlistExpandable) {
                needRefresh = true; //tell onCreateOptionsMenu that we should enable refresh
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio492660/playlist_927269_588280_492660";
                builder = builder.fromResources(this,
                        R.array.Audio492660_track_files,
                        R.array.Audio492660_track_titles,
                        R.array.Audio492660_track_descriptions,
                        R.array.Audio492660_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // A load or expansion is already running, e.g. started before a rotation, so the
            // result broadcast is awaited. The flags are recomputed only when there is no saved
            // state to restore them from.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio492660_track_types, R.array.Audio492660_track_files);
            }
            if (Audio492660_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial tint from the toolbar theme, until onToolbarSwatchReady supplies swatch colours.
        applyColorScheme(-1);
    }

    //================
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev588280.app927269.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //================
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService is decided before the playlist field is replaced, so it compares the
            // service with the old playlist. It is false with no service, or when the service
            // holds some other playlist, so a freshly loaded list does not replace what the
            // service is playing.
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev588280.app927269.Audio492660.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Stored modes are read first and applied to the loaded playlist, so user
                // preferences override whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio492660_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (updateService) {
                        // audioService is non-null here because updateService stays true only when
                        // the service exists.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev588280.app927269.Audio492660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev588280.app927269.Audio492660.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, except there is no save here, because the expand
                // request already asked the manager to save. The refresh animation stops even when
                // no playlist came back.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio492660_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev588280.app927269.Audio492660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev588280.app927269.Audio492660.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error stops the refresh animation; save and load errors
                    // are ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    //================
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //================
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another playlist's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE");
                intent.getIntExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState name; valueOf throws on a missing or
                // unknown one.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the new title and the pause button and rewinds the seek
                        // bar before audio starts.
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, a real track title is cleared to empty, while the no_track text
                        // is left alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        // Playing re-reads duration and position and restarts the once-a-second
                        // updater through refreshPlaybackUi.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so their playing or paused markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A title arriving while stopped is blanked if
                // something other than no_track is already shown, matching the stopped case above.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
                return;
            }
            // Only ERROR broadcasts act, showing their message in the title line; TRACK_CHANGED
            // needs no handling here.
            if (!"com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    //================
    //Brings the cache status of the playlist's items in line with
    //the files on disk and the current playback state
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set before execute. doInBackground reads this activity's playlist and services from the
         * background thread.
         */
        Audio492660 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Brings each playlist item's cache record in line with the files on disk and, when
            // the service is bound, with playback. changed records whether any record was touched
            // so the list is redrawn.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is replaced by
                    // AudioItem.empty(), and the checks that need isCurrentPlaylist do not apply.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A record flagged as cached loses the flag if caching is
                                    // unavailable or its file is gone.
                                    if (!(cachingEnabled && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // With auto-download on, queued items are downloaded if they are
                                // cacheable and not live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // the status unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only the cached flags are reconciled and playback
                    // statuses are left unchanged.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only if the task was not cancelled and some record changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
