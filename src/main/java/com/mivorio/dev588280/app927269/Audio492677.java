/*
 * Shows one playlist in a RecyclerView, sends play, pause, seek and skip requests to a bound
 * AudioService, and mirrors its state through local broadcasts handled by AudioServiceReceiver.
 * The playlist is built from resource arrays in onCreate or loaded and expanded by
 * Audio492677_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into currentPlaylist
 * and hands to the service. Shuffle and repeat modes are stored in shared preferences and applied
 * to both playlists. Row context menus lead to track info dialogs fed by background metadata
 * tasks, sharing, cache actions and ringtone setting after permission round trips. onStart binds
 * and registers receivers; onStop undoes both.
 */
package com.mivorio.dev588280.app927269;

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

public class Audio492677 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Inflated each time onCreateDialog builds DIALOG_TRACK_INFO; onPrepareDialog fills its
     * sections and onSaveInstanceState reads the scroll offset of its scroll view, so both depend
     * on that dialog having been created at least once.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from the moment showTrackInfo or the metadata callback opens the info dialog until its
     * OK button or a cancel clears it. It is saved across rotation, and onCreate uses it to pass a
     * max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's text, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog; reset to 0 whenever new track info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * trackTitle through trackDescription hold the text the info dialog displays. onPrepareDialog
     * hides any section whose string is null or empty, and all six are written to the saved state
     * bundle so the dialog can be rebuilt after rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched; non-null while a fetch is pending. The context menu
     * sets it before showing the progress dialog, onPrepareDialog starts the fetch from it, and it
     * is saved as a parcelable so a restored progress dialog can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * The background fetch in flight, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it; each completion path sets it back to null.
     */
    MetadataTask metadataTask;
    /**
     * A uri equal to this skips the Shoutcast query, as checked by isNewUrl. It is kept across
     * rotation under the key LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * -1 until onCreate asks AppNames.getIndex for it; the share actions pass it to
     * AppNames.getName to build fallback text when no track description is available.
     */
    int appIndex = -1;

    /**
     * Background colour taken from onToolbarSwatchReady and painted onto the music controls bar;
     * it changes only when the swatch background is not the 0xFFFFFFFF value.
     */
    private int toolbarColor;
    /**
     * Context menu group ids. onCreateContextMenu uses them as the group and the row position as
     * the item id, so onContextItemSelected recovers both the action and the row from the selected
     * item.
     */
    private static final int MENU_ID_SET_RINGTONE = 1;
    private static final int MENU_ID_SET_NOTIFICATION = 2;
    private static final int MENU_ID_SET_ALARM = 3;
    private static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_TRACK_DETAILS = 6;
    private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ID_DOWNLOAD_ONLY = 12;
    private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ID_PLAY = 14;
    private static final int MENU_ID_PLAY_SELECTED = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_RESTART = 18;
    private static final int MENU_ID_REMOVE_FROM_CACHE = 19;
    /**
     * These three codes are stored in permissionRequest and mapped by setSoundWithPermission and
     * onRequestPermissionsResult to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM respectively.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Ids for the legacy managed dialogs; onCreateDialog builds and onPrepareDialog fills the
     * dialog for each.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean enabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static MivorioActivity.AnalyticsHelper analyticsHelper = new MivorioActivity.AnalyticsHelper();
    /**
     * permissionRequest and pendingIndex hold a ringtone request and its row across a permission
     * dialog or the settings screen; -1 in either means nothing is pending, and each path that
     * finishes or abandons the request puts both back to -1.
     */
    private int permissionRequest = -1;
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queuing another toast behind it.
     */
    private Toast toast = null;
    /**
     * accentColor tints active controls and text, secondaryColor tints the shuffle and repeat
     * indicators when they are off. Both start at 0xDFFFFFFF and are replaced by applyTheme.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * The three receivers are non-null exactly while registered: onStart creates and registers
     * each only when null, and onStop unregisters each and sets it back to null.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Both are taken from the binder's service reference in the matching ServiceConnection
	 * callback. audioService is cleared only in onDestroy, so it can still point at the service
	 * after onStop has unbound.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
    /**
     * Playlist shown in the list. It is replaced by a playlist-manager result, by the
     * resource-built playlist in onCreate, or by the service's own instance when
     * onServiceConnected finds the two are the same playlist.
     */
    private Playlist currentPlaylist;

	/**
	 * Views cached on first lookup. onStop clears titleView and seekBar so the next refresh finds
	 * them again, and refreshPlayback looks the seek bar up afresh every time it runs.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Other code
	 * compares it with the no_track string, and it is saved and restored with the instance state.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * The menu's refresh item, non-null only after onCreateOptionsMenu has run with needRefresh
     * set. startProgressWhenReady records that beginRefresh was called before the item existed, so
     * onCreateOptionsMenu can start the progress display then.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefresh;

    /**
     * True when the track resources describe a playlist that must be expanded by the playlist
     * manager rather than built directly; it enables the refresh action, loading on restart and
     * saving on stop.
     */
    private boolean playlistExpandable;

    /**
     * serviceBinding is set as soon as bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, which stops a second bind while the first
     * connection is still pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    /**
     * Gate the context menu entries for ringtone, notification sound, alarm sound and sharing;
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When set and no autoPlayTrack is pending, refreshList or onServiceConnected plays track 0
     * and then clears it; onCreate sets it to false.
     */
    private boolean startFromBeginning;
	
	private boolean showShareAction = true;

    /**
     * Cancelled and dropped in onStop so its result is not applied after the screen has stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Visibility flag toggled on each blink tick so the elapsed-time label alternates between
     * shown and hidden while playback is paused.
     */
    private boolean blinkOn = false;
    private final Runnable progressUpdater = new Runnable() {
        // Reads the service position once and reposts itself after 1000 ms only while the service
        // reports playing, so the seek bar advances once a second during playback and the loop
        // ends by itself after a pause or stop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has no position to report; the label then
                    // shows 0:00 instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                    return;
                }

                isSeekBarTraceEnabled();
            }
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted to it from background task
     * callbacks update dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the elapsed-time label between visible and invisible. It is started when
     * playback is paused and stopped by stopBlink, which also forces the label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    private static boolean isPlaybackRefreshEnabled() {
        return true;
    }

    private static boolean isSeekBarTraceEnabled() {
        return false;
    }

    private static boolean isNowPlayingTraceEnabled() {
        return true;
    }

    /**
     * Returns false, so onServiceConnected passes false to setAutoStart on the service.
     */
    private static boolean isAutoStartEnabled() {
        return false;
    }

    /**
     * Builds the share text for one item. A non-empty title gets album, artist and year in
     * parentheses, joined with ", " and omitting empty ones; a remote item then has its url
     * appended after a space. Example: title Song, album A, no artist, year 1999 gives "Song (A,
     * 1999)". With an empty title only the url is used. The result is the listening_to string
     * formatted with that text, which is built even when item is null and the text stays empty.
     */
    private String describeItem(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Only remote items get their url appended; a local item's url names a bundled
                // file and is left out of the shared text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }

                s = title;
            }
            else {
                String uri = item.url;

                if ((uri != null) && (uri.length() > 0)) {
                    s = item.url;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }
	
    /**
     * Stores the request code and row before anything else because the rationale dialog and
     * onRequestPermissionsResult read them later. With storage write permission already granted it
     * calls setRingtone at once and clears the pending pair; otherwise it shows a rationale dialog
     * first when the system asks for one, or requests the permission directly, and the outcome
     * arrives in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(final int requestCode, int index) {
        permissionRequest = requestCode;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio492677.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                break;
                            // Negative, back-out and any other button abandon the request, so the
                            // pending pair is cleared here and a later result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequest = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(Audio492677.this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Maps the request code to the ringtone type; a code outside the three constants
            // reaches no case and only clears the pending pair.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Explains the need for the write-settings permission, then on OK opens the system screen for
     * this package with WRITE_SETTINGS_PERMISSION_REQUEST. onActivityResult then rechecks
     * canWriteSettings and resumes through setSoundWithPermission using the stored code and row;
     * cancelling clears both.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequest = requestCode;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev588280.app927269"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequest = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequest = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing maxAge in
     * milliseconds as an extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492677.PlaylistManager.action.LOAD",
                null, Audio492677.this, Audio492677_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492677_playlist.json");
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the task and pending item first, so a later save or cancel sees no fetch in flight,
     * then posts the UI work to the handler because callers include background task callbacks. The
     * info dialog is opened with the item title and, for a stream with details, a status block.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";

                    // Stream details are built only for a non-null info that is not
                    // ShoutcastInfo.empty(); otherwise the dialog shows just the item title and no
                    // stream section.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // The stream's current song is placed under the item title after two
                            // line separators, e.g. "Radio" and "Song" give "Radio", a blank line,
                            // then "Song".
                            trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }

                        String status;

                        // Any non-zero online value reads as online.
                        if (info.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        // Status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, one per line, each formatted from its string resource.
                        shoutcast = status + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                    }

                    trackShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this kind of entry.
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
     * SHUFFLE only retints the current drawable with the accent colour; SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it with the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode status) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            switch (status) {
                case SHUFFLE:
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to currentPlaylist, shuffling it for SHUFFLE, then to the service's
     * playlist. The service copy is shuffled only when there is no local playlist or hasSameOrder
     * reports that its order differs from the local one. The mode name is committed under
     * PLAYLIST_MODE and the message is toasted when non-empty; the options menu passes null so its
     * changes are silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist playlist = null;

        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    boolean sameOrder = playlist.hasSameOrder(currentPlaylist);

                    if (!sameOrder) {
                        playlist.shuffle();
                    }
                }
                else {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as the enum name, which getShuffleModeSetting turns back with valueOf;
                // renaming a ShuffleMode constant would make an older stored value throw there.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in the
     * accent colour; OFF and any other value use the plain drawable in the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode status) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (status) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on currentPlaylist, updates the indicator and commits the
     * name under REPEAT_MODE, which getRepeatModeSetting reads back; the message is toasted only
     * when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, so it must tell them apart by the which
     * argument; dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * With present false the buttons show the stopped layout; otherwise playing means the service
     * holds this playlist, whatever its state. Play and pause are shown one at a time, each looked
     * up on first use.
     */
    private void updatePlayButtons(boolean present) {
        boolean playing;

        if (present) {
            playing = isPlayingThisPlaylist();
        }
        else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri is never new, so a live item without a url skips the stream query.
     */
    private boolean isNewUrl(String uri) {
        return (uri != null) && (!uri.equals(lastBadUrl));
    }

    // Brings the given playlist in line with the one the service is playing, then hands it to the service
    private void syncServicePlaylist(Playlist playlist) {
        // With the service's playlist non-null, Playlist.prepare() runs before the comparisons. If
        // that playlist is not equal to currentPlaylist and isSameAs says it is a different
        // playlist from the argument, the method returns without handing anything over.
        if ((audioService != null) && (playlist != null)) {
            Playlist currentServicePlaylist = audioService.getPlaylist();

            if (currentServicePlaylist != null) {
                Playlist.prepare();

                if (!currentServicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!currentServicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // The service's own index is kept when it points at the item the service is
                    // playing; otherwise the playing item is looked up in the new playlist, first
                    // as an item and then by url, and -1 results when nothing matches or nothing
                    // is playing.
                    int index = currentServicePlaylist.getCurrentIndex();

                    if ((index == -1) ||
                            !AudioItem.areSame(currentServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = playlist.indexOf(item);

                            if (index == -1) {
                                index = playlist.indexOfUrl(item.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that fails isValidIndex, such as -1 from a failed lookup, leaves
                    // the new playlist's current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Take this opportunity to match the states
                playlist.playbackState = audioService.getState();
            }

            // Make sure the updated playlist goes back to the service
            audioService.setPlaylist(playlist);
            // Reset to 0 whenever a playlist is handed to the service here and elsewhere in this
            // class.
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's success and
     * error actions; both branches take no action.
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
     * Receives the playlist manager's results. LOADED and EXPANDED install the new playlist with
     * the stored modes, sync it with the service and redraw; NOT_LOADED falls back to expanding
     * from resources; ERROR ends the progress display only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev588280.app927269.Audio492677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it tells whether the service was
                // on the previous playlist; it is also true when the service has no playlist yet.
                boolean playingThisPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist playlist = Audio492677_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    // We have a new playlist from the playlist manager
                    currentPlaylist = playlist;
                    // The stored preferences override whatever modes the loaded file carried, so
                    // the user's last choice wins.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    // Writes the playlist back so the saved file carries the modes and index just
                    // applied.
                    savePlaylist();

                    // Make sure the updated playlist goes back to the service
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    isPlaybackRefreshEnabled();
                    refreshPlayback();
                    isSeekBarTraceEnabled();
                    
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        // A paused player restarts the blinking time display, matching what the
                        // Paused broadcast would have done.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }

                    isAutoStartEnabled();
                }
            }
            else if ("com.mivorio.dev588280.app927269.Audio492677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a fresh one is built by expansion; its
                // result arrives later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev588280.app927269.Audio492677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case except that nothing is saved here, since
                // expandPlaylist asks the manager to save after expanding, and the progress
                // display is ended afterwards whether or not a playlist arrived.
                boolean playingThisPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist playlist = Audio492677_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    // We have a new playlist from the playlist manager
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    // Make sure the updated playlist goes back to the service
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    isAutoStartEnabled();
                }

                endRefresh();
            }
            else if ("com.mivorio.dev588280.app927269.Audio492677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist has been saved
            }
            else if ("com.mivorio.dev588280.app927269.Audio492677.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");

                if (s != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            endRefresh();
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is on another playlist, so playback
            // elsewhere does not move this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf on the state string throws if the extra is missing or is not a
                // PlaybackState name.
                String s = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE");
                intent.getIntExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(s)) {
                    case Preparing:
                        // Preparing resets progress to 0:00, stops any blinking and shows the
                        // pause button while the track loads.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

						updatePlayButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
						break;

                    case Playing:
                        isPlaybackRefreshEnabled();
                        refreshPlayback();
                        updatePlayButtons(true);
						stopBlink();
						break;
                        
					case Paused:
						// A pause shows the play button and starts the blinking elapsed time.
						updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
						break;
                        
					case Stopped:
                        // The seek bar is looked up again here because onStop may have cleared it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
						updatePlayButtons(false);

                        stopBlink();

                        // The title is cleared only when it shows something other than the
                        // no_track text, so that text survives a stop.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
						break;
				}

                // Every state change redraws the rows so per-track indicators follow playback;
                // recyclerView is set in onCreate and is assumed present.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    isSeekBarTraceEnabled();
                }
            }
            else if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTraceEnabled();
                String s = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");

                // An empty text falls back to no_track. A non-empty text arriving while the
                // service is stopped and the title shows something other than no_track becomes
                // empty, so a stopped player does not reshow stale track text.
                if ((s == null) || (s.length() == 0)) {
                    s = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    s = "";
                }

                setTrackTitle(s);
			}
			else if ("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");

				if (s != null) {
					setTrackTitle(s);
				}
			}
		}
	}

    /**
     * Calls isAutoStartEnabled for any broadcast it receives and changes no state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoStartEnabled();
        }
    }

	/**
	 * Named preference file that keeps shuffle and repeat modes; the scroll position and playback
	 * state go to getPreferences instead.
	 */
	private SharedPreferences getAppPrefs() {
	    return getSharedPreferences("com.mivorio.dev588280.app927269.AudioActivity", MODE_PRIVATE);
	}

    /**
     * Reads the stored mode name with OFF as default. Enum.valueOf returns a constant or throws,
     * so the fallback chain below runs only when prefs is null, and a stored name that is not a
     * RepeatMode constant throws.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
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

    /**
     * Same lookup as getRepeatModeSetting for PLAYLIST_MODE with SEQUENTIAL as default; the
     * playlist and service fallbacks run only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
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
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
	}

    /**
     * 0xFFFFFFFF means no colour was given: the accent then comes from the text colour of the
     * toolbar theme, and stays at its previous value if that theme attribute is absent. Any other
     * value becomes the accent directly. The inactive colour is derived from the accent through
     * the toolbar theme, and every control present in the layout is tinted.
     */
    private void applyTheme(int color) {
        if (color == 0xFFFFFFFF) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            accentColor = color;
        }

        // Defaults to the accent so shuffle and repeat still get a colour when the toolbar theme
        // attribute resolves to 0.
        secondaryColor = accentColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
     * the item is not a live stream, and the device has telephony or the type is not
     * TYPE_RINGTONE; the first failed check shows its own toast. When all pass, SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {
                AudioItem item = null;

                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean hasTelephony = hasTelephony();

                        // A device whose phone type is PHONE_TYPE_NONE may still set notification
                        // and alarm sounds; only the ringtone type is refused, with the
                        // unable_to_set_ringtone_on_wifi toast.
                        if (hasTelephony || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // can set ringtone/notification, alarm, etc.
                            Intent intent = new Intent(Audio492677.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else { // can't set ringtone
                            Toast.makeText(Audio492677.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else { // can't set live stream
                        // getTypeName throws for any type other than the three ringtone types, so
                        // only those may reach the toast paths here and below.
                        Toast.makeText(Audio492677.this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else { // can't set unknown item
                    Toast.makeText(Audio492677.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else { // can't set - no playlist
                Toast.makeText(Audio492677.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else { // can't set - no external storage
            Toast.makeText(Audio492677.this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
	
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Settings.System.canWrite exists from API 23; earlier versions have no runtime check, so the
	 * answer is true.
	 */
	private boolean canWriteSettings() {
		boolean grant = true;

        if (Build.VERSION.SDK_INT >= 23) {
            grant = Settings.System.canWrite(Audio492677.this);
        }

		return grant;
	}

    /**
     * Counts as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as having it.
     */
    private boolean hasTelephony() {
        boolean has = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }

        return has;
    }

    /**
     * Moves the local current index first, then reads the item through the adapter, which shows
     * the same playlist. With an item and a service, the playlist is handed over, auto-start
     * turned off and a play intent with TRACK_INDEX started, so the service keeps running beyond
     * the binding. It then binds if not yet bound, or refreshes the controls.
     */
    private void playTrack(int index) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}

        // recyclerView is set in onCreate; the adapter is absent until refreshList has created
        // one, in which case no item is found and only the index moves.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio492677.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayback();
            }
        }
    }
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Returns "audio_event": "Audio" lowercased plus the "_event" suffix.
	 */
	private static String getEventName() {
		String s = "Audio".toLowerCase();
		s += "_event";

		return s;
	}

	private String getTypeName(int type) {
		int id = 0;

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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

		return getString(id);
	}

    /**
     * statusText is updated even when no title view is found, so saving state and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }
	
	/**
	 * Stores a playlist built by the expander as the manager's current playlist before sending the
	 * EXPAND request with the four track resource arrays and the JSON file name. Because
	 * SAVE_AFTER_EXPANDING is true, the manager is asked to save the result; the outcome arrives
	 * as PLAYLIST_EXPANDED or ERROR, and the progress display starts now.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492677.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio492677_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio492677/playlist_927269_588280_492677";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.playlistId = getClass().getName();

        Audio492677_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492677_track_files);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492677_track_titles);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492677_track_descriptions);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492677_track_types);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492677_playlist.json");
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      
        startService(intent);
        beginRefresh();
    }

    /**
     * Creates the adapter once, with this activity as click and context menu listener, and
     * afterwards only swaps its playlist. It scrolls to the row saved under listIndex and, with a
     * service connected, consumes a pending auto-play request.
     */
    private void refreshList() {
 		if (recyclerView == null) {
    		return;
    	}

    	if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
    			currentPlaylist, R.layout.audio_list_row_audio492677));
    	}
    	else {
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
    	}
    	
    	int index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
			index = prefs.getInt("listIndex", 0);

	        if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
	        }
 		}
 		
 		if (currentPlaylist != null) {
            if (audioService != null) {
                // autoPlayTrack from the launch intent plays that track when the service is
                // stopped, or paused on a different playlist; either way it is set back to -1 so
                // it runs once. startFromBeginning does the same with track 0.
                if (autoPlayTrack >= 0) {
                    boolean isPlayingThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    }
                    else if (audioService.isPaused()) {
                        if (!isPlayingThisPlaylist) {
                            playTrack(autoPlayTrack);
                        }
                    }

                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else if (startFromBeginning) {
                    boolean isPlayingThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()) {
                        playTrack(0);
                    }
                    else if (audioService.isPaused()) {
                        if (!isPlayingThisPlaylist) {
                            playTrack(0);
                        }
                    }

                    startFromBeginning = false;
                }
            }
        }
 	}

    /**
     * Expanding the refresh item's action view is what shows progress; without the item yet,
     * startProgressWhenReady lets onCreateOptionsMenu start it once the menu exists.
     */
    private void beginRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void endRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar afresh, then, when the service is on this playlist, enables it and
     * syncs range, position, times and title from the service. Otherwise the controls are disabled
     * and reset to 0:00.
     */
    private void refreshPlayback() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when nothing useful is shown, so
                    // restored or error text is not overwritten.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String time;

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);
                    int duration = audioService.getDuration();

                    // A duration of -1 means no known length and shows 0:00; the seek bar maximum
                    // above takes the raw value.
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    else {
                        time = "0:00";
                    }

                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service is still on this playlist; the
                // elapsed label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The service's playing flag is passed as the present argument, so a paused or
                // preparing service shows the play button.
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // The no_track text is shown once the service is connected, or before it when no
                // status text exists; a restored status text therefore stays until the service is
                // known.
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
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; it is consumed once
     * by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the cache service's per-url records with the files on disk and with playback, off
     * the UI thread. The activity field must be set before execute. It returns a Boolean saying
     * whether any record changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio492677 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;

            if ((activity.currentPlaylist != null) && (activity.cacheService != null)) {
                // Read once per run, so a change in storage or auto-download settings during the
                // pass is not seen until the next run.
                boolean defaultCacheable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playing = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, AudioItem.empty() is used as the
                    // current item so no row is treated as playing.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalTracks = activity.currentPlaylist.size();

                    // The loop checks isCancelled on each step, so a cancel in onStop ends the
                    // pass at the next track.
                    for (int i = 0; (i < totalTracks) && !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    // A record counts as cached only with storage available, a
                                    // non-empty file name and an existing file at getFilePath.
                                    // Example: a cached record whose file has been deleted loses
                                    // its cached flag; a DOWNLOADED record with its file present
                                    // gains it, and without the file its status drops to NONE.
                                    boolean cacheable = (defaultCacheable &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (!cacheable) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheable = (defaultCacheable &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (cacheable) {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.status;

                                // With auto-download on, a queued track starts downloading if it
                                // is cacheable and not a live stream.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.url);
                                        }
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A record left in PLAYING or STREAMING for a track the
                                    // service is not playing is set to STOPPED.
                                    if (!playing || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused.
                            if (playing && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(uri,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; no playback status is changed.
                    int totalTracks = activity.currentPlaylist.size();

                    for (int i = 0; (i < totalTracks) && !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.url;

                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean cacheable = (defaultCacheable &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (!cacheable) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheable = (defaultCacheable &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (cacheable) {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                if (activity.cacheService == null) {
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task leaves the list alone even if records changed.
            if (!isCancelled()) {
                boolean changed = ((Boolean) result).booleanValue();

                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Takes the service from the binder, refreshes the controls and resumes blinking if paused. A
     * non-empty service playlist that isSameAs currentPlaylist replaces it, so index and state
     * come from the service; an empty or missing one is replaced by ours. A pending auto-play
     * request is then consumed and the mode icons redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayback();
            isSeekBarTraceEnabled();

            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (currentPlaylist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (currentPlaylist.isSameAs(servicePlaylist)) {
                            currentPlaylist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(isAutoStartEnabled());
                            isAutoStartEnabled();
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // Auto-start is set from isAutoStartEnabled, which returns false.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isAutoStartEnabled());
                    }

                    isAutoStartEnabled();

                    if (autoPlayTrack >= 0) {
                        // A requested track plays when the service is stopped, or paused on a
                        // different playlist; a playing service keeps its track.
                        if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        startFromBeginning = false;
                    }
                    else if (startFromBeginning) {
                        // Unlike refreshList, track 0 is played here without checking the
                        // service's state.
                        playTrack(0);
                        startFromBeginning = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only clears the flag; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at the shared audio_cache.dat file and asked to
     * merge this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMerge("Audio492677_cache.dat");
            isAutoStartEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
            isAutoStartEnabled();
        }
    };

    /**
     * True whenever the service holds a playlist that isSameAs currentPlaylist, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
    	return (audioService != null) && (currentPlaylist != null) &&
    		currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible and the layout
     * manager reports -1, plus the playback state name and current track. refreshList reads
     * listIndex back to restore the scroll.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is published as the manager's current one before the SAVE intent is sent; the
     * result arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492677.PlaylistManager.action.SAVE",
                null, Audio492677.this, Audio492677_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492677_playlist.json");
        Audio492677_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Forcing the label visible keeps the time from staying hidden when blinking stops mid-cycle;
     * nothing happens before the label has been looked up.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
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
     * Inflates the controls stub and wires every control to onClick, then restores dialog, title
     * and refresh state from the bundle. The playlist is then loaded through the manager, built
     * from resources, or, while the manager is already loading, left to its broadcasts. Volume
     * keys are tied to the music stream and the default theme colours applied.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492677_activity_title);
		
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        
        if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID is -1, so the inflated controls keep the id from their layout.
			viewStub.setInflatedId(-1);
			View contentView = viewStub.inflate();

			if (contentView == null) {
				viewStub.setVisibility(View.GONE);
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
		
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Later code dereferences recyclerView without checks, so the layout must contain this
        // view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = AppNames.getIndex(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, which disables auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;

        // While the manager is already loading, its broadcasts will deliver the playlist, so no
        // new request is started.
        if (!Audio492677_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio492677_track_types, R.array.Audio492677_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAge = 24 * 60 * 60 * 1000; // 1 day in ms

                // When the info dialog or a fetch is being restored, the load is requested with a
                // max age of 0 instead.
                if (showingTrackInfo || (pendingItem != null)) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else {
                // A playlist that needs no expansion is built straight from the resource arrays
                // with the stored modes and shown without waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio492677/playlist_927269_588280_492677";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio492677_track_files,
                        R.array.Audio492677_track_titles, R.array.Audio492677_track_descriptions,
                        R.array.Audio492677_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleModeSetting();
                loaded.repeatMode = getRepeatModeSetting();
                loaded.playlistId = getClass().getName();
                currentPlaylist = loaded.build();

                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes these flags; after rotation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio492677_track_types, R.array.Audio492677_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion still running shows the progress action until PLAYLIST_EXPANDED or
            // ERROR ends it.
            if (Audio492677_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

		// 0xFFFFFFFF tells applyTheme to take the accent from the toolbar theme.
		applyTheme(0xFFFFFFFF);
	}

    /**
     * A background of 0xFFFFFFFF leaves the controls bar colour as it is; the foreground goes to
     * applyTheme, where the same value again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        if (bg != 0xFFFFFFFF) {
            toolbarColor = bg;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(fg);
    }

    /**
     * Builds the two managed dialogs. Cancelling the progress dialog cancels the fetch and removes
     * the dialog, so the next showDialog builds it again and onPrepareDialog starts a new fetch.
     * OK or cancel on the info dialog clears showingTrackInfo so it is not reshown after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog p = new ProgressDialog(this);
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                DialogInterface.OnCancelListener l = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                p.setOnCancelListener(l);
                dialog = p;
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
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
                        });
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills the title, falling back to track_has_no_title, and shows each
     * optional section's heading, divider and text only when its string is non-empty. For the
     * progress dialog, starts the metadata fetch for pendingItem; with no pending item it only
     * posts the dialog's removal.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out the new
                            // text.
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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live item gets a Shoutcast query unless its uri equals lastBadUrl. In
                    // that case, and when the query is skipped, the dialog opens with empty stream
                    // info.
                    if (isNewUrl(item.url)) {
                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new MetadataTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            // As its twin MetadataSelectListener: only codes -3 and -1 keep the URL.
                            @Override
                            public void onError(String url, int errorCode) {
                                // Codes -3 and -1 record the url in lastBadUrl, so later requests
                                // for it skip the query.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadUrl = url;
                                }
                            }
                        });
                        metadataTask = task;
                        task.execute(new String[] {item.url});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info gives null fields; the title then falls back to the item's
                        // own title and the album, artist and year sections stay hidden.
                        final String title = info != null ? info.getTitle() : null;
                        final String album = info != null ? info.getAlbum() : null;
                        final String artist = info != null ? info.getArtist() : null;
                        final String year = info != null ? info.getYear() : null;
                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                    trackAlbum = album;
                                    trackArtist = artist;
                                    trackYear = year;
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Bundled items are opened from the assets under the playlist folder. Example:
                // folder music and url a.mp3 give music/a.mp3; a null or empty folder uses a.mp3
                // alone. An IOException from openFd opens the dialog with the item title only.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;

                    try {
                        String uri = item.url;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }

                    return;
                }

                // Any other item is read from its url by a RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                metadataTask = task;
                task.execute(new String[] {item.url});
                return;
            }

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Dispatches the control buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist. Prev and next go to the service when it is on this playlist
     * and otherwise only move the local index. Shuffle toggles on the stored setting; repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
	public void onClick(View source) {
		if (source != null) {
			int id = source.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, Audio492677.this, audioService.getClass());

                    int index = 0;

                    if (currentPlaylist != null) {
                        index = currentPlaylist.getCurrentIndex();
                    }

					intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
					startService(intent);
			        getEventName();
					getActivityTitleForAnalytics();
				}

				return;
			}
	
			if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, Audio492677.this, audioService.getClass());
					startService(intent);
				}

				return;
			}
			
			if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio492677.this, audioService.getClass());
					startService(intent);
				}
				
				return;
			}
			
			if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, Audio492677.this, audioService.getClass());
					startService(intent);
				}
				else if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio492677.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				return;
			}
			
			if (id== R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, Audio492677.this, audioService.getClass());
					startService(intent);
				}
				else if (currentPlaylist != null) {
					currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio492677.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				return;
			}
			
			if (id == R.id.indicator_shuffle) {
				// Any stored mode other than SEQUENTIAL counts as on, so the toggle turns it off.
				if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
				return;
			}
			
			if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();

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
	}

    @Override
	protected String getActivityTitleForAnalytics() {
		String s = getString(R.string.Audio492677_activity_title);

		return s;
	}
	
    @Override
	protected String getActivityTypeForAnalytics() {
		String s = "Audio";

		return s;
	}

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
    @Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
	protected boolean isParentReachable() {
		// Asks the shared analytics helper whether the parent screen can be reached, passing the
		// fixed key "material".
		return analyticsHelper.isParentReachable(this, "material");
	}
	
    @Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		String[] strings = resources.getStringArray(R.array.activity_000_classes);

		return strings;
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
    /**
     * Inflates the options menu. With showShareAction the share item always appears in the action
     * bar with its icon; otherwise it is removed. The refresh item is kept only when needRefresh
     * is set, and a progress request made before the menu existed starts now.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                beginRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
	
    /**
     * Handles the options menu. Shuffle items set the mode silently and still fall through to the
     * superclass, repeat items need a playlist, refresh saves the scroll position and rebuilds the
     * playlist, and share sends a text/plain ACTION_SEND.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.goto_current_track:
                Toast.makeText(Audio492677.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

			case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio492677.this, audioService.getClass());
                    startService(intent);
                }
				break;

			case R.id.share:
			    // Provide update text to send out
                String text = "";
                AudioItem currentItem = null;

                // With a service track, the text is listening_to with the now-playing text, unless
                // that text is empty or no_track, and a remote item's url is appended after a
                // space. Example: now playing Song with url U gives the formatted Song text, a
                // space, then U.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.url;
                    }
                }
                else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    currentItem = currentPlaylist.getCurrentItem();
                    text = describeItem(currentItem);
                }
				
				// Nothing to describe falls back to the app name in the listening_to text.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppNames.getName(Audio492677.this, appIndex));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds to AudioService unless bound or binding, and registers the three local receivers, each
     * only when not already registered. The refresh at the end shows the idle controls until the
     * connection arrives.
     */
    @Override
	protected void onStart() {
		super.onStart();
	    playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent intent = new Intent("com.mivorio.dev588280.app927269.audio.action.START",
                        null, Audio492677.this, AudioService.class);
                intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
		}

        if (audioServiceReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.Audio492677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayback();
	}
	
    @Override
	protected void onResume() {
		super.onResume();
	}

    /**
     * Sets retainingInstance and returns the superclass's result.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
 		retainingInstance = true;
 		return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, title and refresh state for onCreate to restore. The pending item is written
     * only during a fetch, and the scroll offset only while the info dialog is showing; otherwise
     * onCreate reads the default 0.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown, so changes made with the buttons appear there too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu shuffleModeMenu = item.getSubMenu();

            if (shuffleModeMenu != null) {
                MenuItem shuffleModeItem = shuffleModeMenu.findItem(getShuffleModeSetting() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu repeatModeMenu = item.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();

                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeItem = repeatModeMenu.findItem(id);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, returning from the stopped state re-expands after an EXPANDED
     * status or reloads with a one-day max age (86,400,000 ms) after a SAVED status; any other
     * status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio492677_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 1 day in ms
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Saves the scroll position every time the screen leaves the foreground, and clears the
     * retaining flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
	protected void onPause() {
		super.onPause();
        savePosition();
 		retainingInstance = false;
	}

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds if
     * bound or still binding, and unregisters the receivers. The cached title view and seek bar
     * are cleared so the next start finds them again, and progress and blinking are stopped.
     */
    @Override
	protected void onStop() {
   	   	super.onStop();

        if (playlistExpandable && !Audio492677_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        endRefresh();
        stopBlink();
	}
	
    /**
     * Cancels any running metadata fetch so its callback does not post to a destroyed screen, and
     * drops the pending item and service reference.
     */
    @Override
	protected void onDestroy() {
	    if (metadataTask != null) {
	        metadataTask.cancel(true);
	        metadataTask = null;
	    }

        pendingItem = null;
        audioService = null;
		super.onDestroy();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Coming back from the write-settings screen, a granted permission resumes the stored ringtone
     * request through setSoundWithPermission; a refusal clears it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if ((permissionRequest != -1) && (pendingIndex != -1)) {
                        setSoundWithPermission(permissionRequest, pendingIndex);
                    }
                }
                else {
                    permissionRequest = -1;
                    pendingIndex = -1;
                }
            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A grant runs setRingtone with the stored row and the type matching the request code, e.g.
     * code 2 sets a notification sound. An empty grantResults array means the request was
     * cancelled. The pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequest = -1;
        pendingIndex = -1;
    }

    /**
     * Adds the track info entry when the row has an item, then the ringtone, notification, alarm
     * and share entries allowed by their flags; the ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                int menuId = MENU_ID_TRACK_DETAILS;
                menu.add(menuId, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_ID_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_ID_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Recovers the row from the item id and the action from the group id. Sound actions go through
     * the write-settings check and then the storage permission; cache actions use the bound cache
     * service or fall back to starting it with an intent; play, pause, stop and restart act on the
     * service only for the row it is playing. Track details open the progress dialog, which starts
     * the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();

            if (groupId != MENU_ID_TRACK_DETAILS) {
                Intent intent = null;

                switch (groupId) {
                    case MENU_ID_SET_RINGTONE:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                            }
                            else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                            }

                            return true;
                        }

                        break;

                    case MENU_ID_SET_NOTIFICATION:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                            }
                            else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                            }

                            return true;
                        }

                        break;

                    case MENU_ID_SET_ALARM:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(PERMISSION_REQUEST_SET_ALARM, position);
                            }
                            else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
                            }

                            return true;
                        }

                        break;

                    case MENU_ID_SHARE:
                        if (shareAllowed) {
                            if (currentPlaylist != null) {
                                AudioItem audioItem = currentPlaylist.getItem(position);

                                if (audioItem != null) {
                                    String s = describeItem(audioItem);

                                    if (s.length() == 0) {
                                        s = getString(R.string.listening_to, AppNames.getName(Audio492677.this, appIndex));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, s);
                                }
                                else {
                                    Toast.makeText(Audio492677.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(Audio492677.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }

                        break;

                    case MENU_ID_DOWNLOAD_AND_PLAY:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);

                            // Only cacheable items that are not live streams can be downloaded.
                            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // IdGenerator.next(), since PendingIntents differing only in
                                // extras would otherwise be treated as the same one.
                                int id = IdGenerator.next();
                                Playlist playlist = currentPlaylist;
                                String title = audioItem.title;
                                Intent serviceIntent = new Intent("com.mivorio.dev588280.app927269.audio.action.PLAY",
                                        null, Audio492677.this, AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", position);
                                serviceIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);

                                if (playlist != null) {
                                    serviceIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID", playlist.id);
                                }

                                serviceIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio492677_PlaylistManager.getActionPrefix());

                                if ((title != null) && !title.isEmpty()) {
                                    serviceIntent.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", title);
                                }

                                // A pending load intent travels with the play request so the
                                // service can have the manager reload this playlist file.
                                Intent loadIntent = Audio492677_PlaylistManager.createLoadIntent(
                                        Audio492677.this, "Audio492677_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(Audio492677.this,
                                        IdGenerator.next(), loadIntent, 0);
                                serviceIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent pIntent = PendingIntent.getService(Audio492677.this,
                                        id, serviceIntent, 0);

                                // Without a PendingIntent no download starts and the failure is
                                // toasted.
                                if (pIntent == null) {
                                    Toast.makeText(Audio492677.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.url, false, true, pIntent);
                                }
                                else {
                                    Intent i = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", audioItem.url);
                                    i.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT", pIntent);
                                    startService(i);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }

                        break;

                    case MENU_ID_DOWNLOAD_ONLY:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);

                            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url);
                                    return true;
                                }

                                Intent i = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", audioItem.url);
                                i.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                                startService(i);
                                return true;
                            }
                        }

                        break;

                    case MENU_ID_CANCEL_DOWNLOAD:
                        if ((currentPlaylist != null) && (cacheService != null)) {
                            AudioItem audioItem = currentPlaylist.getItem(position);

                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                                return true;
                            }
                        }

                        break;

                    case MENU_ID_PLAY:
                    case MENU_ID_PLAY_SELECTED:
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;

                    case MENU_ID_PAUSE:
                        // Pause and stop act only when the service is on this playlist and the row
                        // is its current track.
                        if ((audioService != null) && (currentPlaylist != null)
                                && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent2 = new Intent(audioService.getPauseAction(),
                                    null, Audio492677.this, audioService.getClass());
                            startService(intent2);
                            return true;
                        }

                        break;

                    case MENU_ID_STOP:
                        if ((audioService != null) && (currentPlaylist != null)
                                && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent2 = new Intent(audioService.getStopAction(),
                                    null, Audio492677.this, audioService.getClass());
                            startService(intent2);
                            return true;
                        }

                        break;

                    case MENU_ID_RESTART:
                        if ((audioService != null) && (currentPlaylist != null)) {
                            boolean changed = false;

                            // Restarting the row being played seeks the service to 0 and resets
                            // its stored progress; any other row only has its stored cache
                            // progress reset, which needs the cache service.
                            if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setProgress(currentPlaylist.getUrl(position), 0);
                                }

                                changed = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUrl(position), 0);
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

                        break;

                    case MENU_ID_REMOVE_FROM_CACHE:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);

                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.url);
                                    return true;
                                }

                                Intent i = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", audioItem.url);
                                startService(i);
                                return true;
                            }
                        }

                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(position);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The fetch is driven by the dialog: onPrepareDialog reads pendingItem and
                    // starts the matching task.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            // A valid row counts as handled even when the details branch finds no playlist or
            // item.
            return true;
        }

        return super.onContextItemSelected(item);
    }

}
