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

public class Audio492656 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the two managed dialogs. DIALOG_TRACK_INFO shows the collected track details.
     * DIALOG_TRACK_INFO_PROGRESS is the spinner shown while a metadata task runs. onCreateDialog
     * builds each one, and onPrepareDialog fills it or starts its work on every showDialog call.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Playlist shown in the list. When the bound player already holds a playlist that isSameAs
     * this one, onServiceConnected replaces this reference with the player's instance, so both
     * sides share the current index and playback state.
     */
    private Playlist playlist;
    /**
     * Set from the binder in audioServiceConnection and left in place after a disconnect. Each use
     * checks it for null because it stays null until the first bind completes.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. When it is null, cache actions fall back to starting
     * AudioCacheService with an intent carrying the track URL.
     */
    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts the animation. The flag is kept across recreation through
     * the saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists in
     * onCreate and restored from saved state, so a recreated screen shows the same menu.
     */
    private boolean needRefreshAction;
    private CacheSyncTask cacheSyncTask;

    /**
     * Index resolved once by AppNames.getIndex in onCreate and passed to AppNames.getName for the
     * fallback share text; -1 means not yet resolved.
     */
    int appNameId = -1;
    /**
     * Static helper shared by every instance of this screen; isParentReachable delegates to it.
     */
    private static MivorioActivity.AnalyticsHelper analyticsHelper = new MivorioActivity.AnalyticsHelper();
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and list position of a sound request
     * waiting on a permission dialog, the system permission prompt or the write-settings screen.
     * Both are -1 when nothing is pending, and every refusal or completion resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private CacheLoader cacheLoader;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Accent and inactive tints for the control bar. applyToolbarTheme replaces both from the
     * toolbar theme during onCreate and again whenever a toolbar swatch arrives.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding marks a bindService call
     * whose connection has not arrived yet. onStart binds only when both are false, and onStop
     * unbinds when either is true, which also drops a bind still in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Switches for the context-menu sound and share entries and for their handlers. Ringtone,
     * notification and alarm start disabled; share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-time blink; each blinkTimer tick applies it to currentTimeView and then
     * flips it.
     */
    private boolean blinkOn = false;
    private final static String[] PERMISSIONS_REQUIRED = { "android.permission.WRITE_EXTERNAL_STORAGE" };
    /**
     * Created with the no-argument Handler constructor while the activity is constructed, so work
     * posted through it runs on the main looper. showTrackInfo and the info error paths post their
     * view work here.
     */
    private final Handler mainHandler = new Handler();
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand. It decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both playlist and service are ready. onCreate resets
     * it to false, and each auto-play path clears it after use.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Root view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info state that survives recreation. onSaveInstanceState writes these fields and
     * onCreate reads them back, so a re-shown managed dialog displays the same text at the same
     * scroll offset.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null from the moment the info entry is
     * chosen until showTrackInfo runs or the lookup is cancelled or fails. It is saved so a
     * recreated screen can restart the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata lookup, kept so that cancelling the progress dialog can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * URL of a live stream treated as already looked up without success; a matching live stream
     * skips the Shoutcast lookup. Declared volatile so a write from another thread is seen by the
     * UI thread.
     */
    volatile String lastBadUrl;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved with
     * the instance state and compared against the no_track string to decide whether a new
     * now-playing text may replace it.
     */
    private String statusText;

    /**
     * Reads the saved repeat mode from the REPEAT_MODE key, defaulting to OFF. Enum.valueOf never
     * returns null and throws on a name that is not a RepeatMode. The playlist, player and OFF
     * fallbacks below are therefore reached only when getSettings yields no preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sp = getSettings();
        Playlist.RepeatMode repeatMode = null;
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode but for the PLAYLIST_MODE key, defaulting to SEQUENTIAL. The
     * playlist and player fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sp = getSettings();
        Playlist.ShuffleMode shuffleMode = null;
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * True for a non-null URL that differs from lastBadUrl; a null URL counts as not new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Takes the result of a metadata lookup and shows the info dialog. The task fields are cleared
     * at once, so a save during the hop stores no trackInfoItem and does not restart the lookup.
     * The view work is posted to mainHandler so it runs on the UI thread, whichever thread calls
     * this.
     */
    void showTrackInfo(AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            final AudioItem audioItem = item;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed rather than dismissed, so the next showDialog
                    // rebuilds it with a fresh cancel listener.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String info2;

                    // Custom Info
                    if (info == null || info == ShoutcastInfo.empty()) {
                        // No stream data: the dialog carries just the item title and description,
                        // with an empty stream section.
                        info2 = "";
                        trackInfoTitle = audioItem.title;
                    } else {
                        // Shoutcast Info
                        String sep = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, two line
                        // breaks, then the song. For example, item title Radio One and song Blue
                        // give Radio One, a blank line, Blue. Without a song title the item title
                        // stands alone.
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? audioItem.title + sep + sep + info.getSongTitle() : audioItem.title;
                        // Five lines of stream status built from string resources: online or
                        // offline, current and unique listeners, peak, maximum, and bitrate.
                        info2 = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = info2;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog starts at the top of its scroll view, and showingTrackInfo lets
                    // onSaveInstanceState capture the offset later.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SEQUENTIAL resets the icon and uses the inactive color; SHUFFLE
     * keeps the current drawable and uses the accent color. A button missing from the layout is
     * skipped silently.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        int color = inactiveColor;
        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * True when the player is bound and holds a playlist that isSameAs the shown one. Seeking,
     * previous, next and the player broadcasts act on the player only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Applies a shuffle mode to both the shown playlist and the player's playlist, then updates
     * the icon, writes the preference and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Entering SHUFFLE reorders the shown playlist immediately.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            // The player's playlist is reshuffled only when hasSameOrder reports that its order
            // differs from the shown playlist's. This keeps the two lists aligned instead of
            // shuffling a shared ordering a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !playerPlaylist.hasSameOrder(playlist))) {
                playerPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences sp = getSettings();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit stores the mode name before returning, so the next getShuffleMode reads
                // the new value.
                ed.commit();
            }
        }
        // Menu choices pass null and stay silent; the indicator button passes a message to show.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when reset is true and the player is
     * on this playlist; otherwise play appears. Callers pass isPlaying or a state-derived flag.
     * The buttons are looked up lazily, and a missing one is skipped.
     */
    private void updateControls(boolean reset) {
        boolean showPause = reset && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Tints the repeat button. OFF shows the plain repeat icon in the inactive color. ONE_TRACK
     * shows the repeat-one icon in the accent color. ALL_TRACKS shows the plain icon in the accent
     * color, because the SRC_IN accent filter applied at the end replaces the primary-color filter
     * set in that case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        int color = inactiveColor;
        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(color);
                color = accentColor;
                break;
            default:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes a repeat mode to the player and to the shown playlist, then updates the icon and
     * persists the name under REPEAT_MODE. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sp = getSettings();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Request 50 returns from the system write-settings screen opened by requestWriteSettings. If
     * writing is now allowed and a request is pending, the flow resumes at the storage-permission
     * step; otherwise the pending request is dropped. Every code, including 50, is also passed to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Private preferences file holding the shuffle and repeat modes. The list position and
     * playback state go to getPreferences instead, a separate per-activity file.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.mivorio.dev588280.app927269.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reuses a single Toast, so repeated toggles replace the visible text instead of queueing new
     * toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Builds the share text for an item. Without a title it uses the URL, or nothing. With a title
     * it appends whichever of artist, album and year are present, in parentheses, and a remote
     * item also gets its URL. For example, title Song, artist Band and year 1999 give Song (Band,
     * 1999). The result is passed through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String info = "";
        if (item != null) {
            info = item.title;
            if (info == null || info.length() <= 0) {
                info = "";
                if (item.url != null && item.url.length() > 0) {
                    info = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    info = info + " (";
                    if (hasArtist) {
                        info = info + artist;
                        if (hasAlbum) {
                            info = info + ", " + album;
                        }
                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    } else if (hasAlbum) {
                        info = info + album;
                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            info = info + year;
                        }

                    }
                    info = info + ")";
                }
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info = info + " ";
                    }
                    info = info + item.url;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Yields the analytics event name audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492656_activity_title);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds as
     * the oldest acceptable age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistManagerIntent =
                new Intent("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.action.LOAD",
                        null, this, Audio492656_PlaylistManager.class);
        playlistManagerIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
                "Audio492656_playlist.json");
        playlistManagerIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManagerIntent);
    }

    /**
     * Rebuilds the playlist from its resource arrays through the manager. A fresh playlist
     * carrying the saved modes and this class name as its id goes into the manager's static slot
     * before the EXPAND request. The four array ids are passed for expansion, and the manager is
     * told to save afterwards. The refresh animation started here ends on PLAYLIST_EXPANDED or on
     * an ERROR broadcast with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent =
                new Intent("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio492656_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio492656/playlist_927269_588280_492656";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.playlistId = getClass().getName();
        Playlist pl = pe.build();
        Audio492656_PlaylistManager.setCurrentPlaylist(pl);
        playlistManagerIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio492656_track_files);
        playlistManagerIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio492656_track_titles);
        playlistManagerIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio492656_track_descriptions);
        playlistManagerIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio492656_track_types);
        playlistManagerIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
                "Audio492656_playlist.json");
        playlistManagerIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistManagerIntent);
        startRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases what onStart set up: the player binding and the three receivers. It also saves the
     * playlist and cancels the cache sync.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved only when the manager is not already saving or
        // expanding, so no second request reaches it while it is busy with the file.
        if (playlistExpandable == true) {
            if (!Audio492656_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The cache sync reads activity fields from a background thread, so it is cancelled and
        // dropped here.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress. Clearing both flags lets the next
        // onStart bind again.
        if (serviceBound == true || serviceBinding == true) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is nulled after unregistering because onStart registers a new one only
        // when the field is null.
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

        // Nulled so the next refresh looks them up again. With seekBar null, a pending
        // progressRunnable returns without reposting, which ends the polling loop.
        trackTitleView = null;
        seekBar = null;

        // Also ends the blink, so the time label is visible when the screen returns.
        stopRefreshAnimation();
        stopBlink();
    }

    /**
     * Stops the pause blink and forces the time label visible, since the timer may have stopped on
     * an invisible phase.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the current-time label on each tick to mark the paused state. It is started when the
     * player reports Paused and stopped on playing, stopping, or leaving the screen.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    /**
     * Polls the player for its position and mirrors it into the seek bar and the time label. It
     * reposts itself every 1000 ms while the player reports playing. A position of -1 is shown as
     * 0:00. It stops by itself once playback halts or seekBar is nulled.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int position;
            if (audioService != null && seekBar != null) {
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private void refreshControls() {
        // The seek bar is looked up on every refresh because onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the player is on this playlist; otherwise everything
            // resets to zero and is disabled.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration, so positions from getPosition
                    // and from the drag listener use the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached yet, nothing has
                    // been shown, or the no_track text is showing. Other text, such as an error
                    // message, stays while the view is cached.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the polling loop only while playing; pause and stop leave it idle
                    // until the next refresh.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user act here. The player seeks only when it is on this
                // playlist, and the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        }
                );

                // Shows pause while playing and play otherwise.
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // Before the service connects, a status text restored from saved state is left in
                // place. Once bound, or when nothing was restored, the no_track text is shown.
                if (audioService != null || statusText == null) {
                    setTrackTitle(getString(R.string.no_track));
                }
                stopBlink();
                // Redraws the rows so none stays marked as playing.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Attaches or updates the adapter and restores the scroll position saved by savePosition. Once
     * both playlist and service exist, it then handles auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio492656));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean playingSamePlaylist;
            // An AutoPlayTrack index from the launching intent is played when the player is
            // stopped, or paused on another playlist. The index is then consumed so it fires only
            // once.
            if (autoPlayTrackIndex >= 0) {
                playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending first-track request there is nothing more to do.
                if (autoPlayFirstTrack == false) {
                    return;
                }
                playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible and the layout manager
     * reports -1. It also saves the playlist's playback state name and current index into the
     * per-activity preferences; refreshList reads listIndex back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    e.putInt("listIndex", position);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Stores the shown playlist in the manager's static slot, then asks the manager to write it to
     * the JSON file. The slot is set first so it already holds this playlist when the SAVE intent
     * is handled.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent =
                new Intent("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.action.SAVE",
                        null, this, Audio492656_PlaylistManager.class);
        playlistManagerIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
                "Audio492656_playlist.json");
        Audio492656_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Track index requested by the launching intent's AutoPlayTrack extra; -1 means none. It is
     * consumed by onServiceConnected or refreshList, whichever sees both playlist and service
     * first.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Runs once the player is bound. It publishes the service, refreshes the controls, restores
     * the paused blink and reconciles the two playlists. It then performs any pending auto-play
     * and updates the mode icons from preferences.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            refreshControls();
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState ps = audioService.getState();
                if (ps == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A player with no tracks receives this playlist without auto-starting, so it is
                // ready for the next play press.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the player already holds the same playlist, its instance is adopted and
                    // handed to the adapter. The current index and state shown are then the
                    // player's own.
                    if (playlist.isSameAs(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                }
                // A pending AutoPlayTrack index plays only if the player is stopped or paused on
                // another playlist. Either way it is consumed, together with the first-track
                // request.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }

            Playlist.ShuffleMode sm = getShuffleMode();
            updateShuffleIcon(sm);
            Playlist.RepeatMode rm = getRepeatMode();
            updateRepeatIcon(rm);
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Selects a position, hands the playlist to the player and starts it with a play intent
     * carrying the track index. Nothing happens when the adapter has no item at that position or
     * no service is bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem playItem =
                adapter != null ?
                        ((PlaylistAdapter)adapter).getItem(position) : null;
        if (playItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null, Audio492656.this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", position);
            startService(audioIntent);
            // Nulling the cached title view makes refreshControls write the new now-playing text.
            trackTitleView = null;
            // When not yet bound, startService is followed by a bind so the controls attach once
            // the connection arrives. When already bound, the controls refresh at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Checks the radio items that match the stored modes each time the menu opens. SEQUENTIAL
     * checks shuffle-off and any other mode checks shuffle-on. ONE_TRACK and ALL_TRACKS check
     * their own items, and anything else checks repeat-off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets a track as a system sound by handing it to SetRingtoneService. The checks run in order:
     * external storage mounted, a valid item, not a live stream, and, for ringtones, a phone
     * radio. Each failure shows a toast and stops. The outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item =
                    playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                // A device that reports no phone type cannot take a ringtone, but notification and
                // alarm sounds still go through.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The service receives the item, the playlist folder used to locate it, and the
                // RingtoneManager type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Storage-permission step of the sound flow, entered once write-settings access is confirmed.
     * The request is recorded first so the permission callbacks can resume it. Without storage
     * permission it either explains first through a dialog or asks directly, then returns;
     * onRequestPermissionsResult continues with the same code.
     */
    private void requestSetSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pending code, so the result maps back to the
                                // same sound type.
                                ActivityCompat.requestPermissions(Audio492656.this,
                                        PERMISSIONS_REQUIRED, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, PERMISSIONS_REQUIRED,
                        requestCode);
            }
            return;
        }
        // With permission granted, codes 1, 2 and 3 map to ringtone, notification and alarm; other
        // codes do nothing. The pending request is then cleared.
        switch (requestCode) {
            case 1:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why write-settings access is needed. Accepting opens the system screen for this
     * package with request 50, which onActivityResult picks up. Declining, pressing any other
     * button or cancelling clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev588280.app927269"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(message, listener, cancelListener);

    }

    /**
     * Continues a sound request after the storage-permission prompt. Codes 1 to 3 set the matching
     * sound for pendingTrackIndex, but only on a grant. A denial, or an empty result array as for
     * an interrupted request, does nothing. Any other code goes to the superclass, and the pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        int type = 0;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(pendingTrackIndex, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(pendingTrackIndex, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(pendingTrackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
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
     * Before Build.VERSION_CODES.M, writing system settings needs no runtime grant, so this
     * returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Localized name for a RingtoneManager type, used in error toasts. Any other value throws
     * IllegalArgumentException; the callers here pass only the three sound types.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE. If no TelephonyManager is
     * returned, the device is assumed to have a phone.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    /**
     * On connection, points the cache service at its shared data file and asks it to merge this
     * screen's cache file into it. On disconnection, clears the bound flag and the cache loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMerge("Audio492656_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Sets up the views, restores saved state, reads the auto-play request and chooses how the
     * playlist is obtained. It then applies the volume stream, the ad, the display rotation and
     * the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492656_activity_title);

        // The control bar is inflated from a stub. An inflated id of -1 (View.NO_ID) leaves the
        // inflated root with the id from its own layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here and routed to onClick; any missing from the layout
        // are skipped.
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
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // Initialize the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, so they skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNames.getIndex(this);
        }

        boolean lastShowingTrackInfo = false;

        // Restores the state written in onSaveInstanceState. A saved trackInfoItem counts as
        // showing info, because the progress dialog will restart its lookup.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastShowingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem =
                    (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                lastShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown right away, so the title survives rotation before
            // the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent audioIntent = getIntent();
        if (audioIntent != null) {
            // AutoPlayTrack selects a track to start once the playlist and the service are ready;
            // -1 means none.
            autoPlayTrackIndex = audioIntent.getIntExtra("AutoPlayTrack", -1);
            audioIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // If the manager is already loading or expanding, no new request is sent. On a fresh start
        // the expandable flag is computed so the refresh action appears, and an expansion in
        // progress shows the refresh animation.
        if (Audio492656_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio492656_track_types,
                        R.array.Audio492656_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio492656_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Otherwise an expandable playlist is loaded through the manager with a maximum age of
            // 1000*60*60*24 = 86,400,000 ms, one day. The age is 0 when track info was showing
            // before recreation.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio492656_track_types,
                    R.array.Audio492656_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(
                        !showingTrackInfo && !lastShowingTrackInfo ? (1000 * 60 * 60 * 24) : 0);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays, with
                // the saved modes and this class name as its id. It is shown at once without
                // involving the manager.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio492656/playlist_927269_588280_492656";
                pe = pe.fromResources(this,
                        R.array.Audio492656_track_files,
                        R.array.Audio492656_track_titles,
                        R.array.Audio492656_track_descriptions,
                        R.array.Audio492656_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.playlistId = getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Stores the display rotation at creation in displayRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the accent and inactive colors come from the toolbar
        // theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Saves the track-info and status fields that onCreate restores. The scroll offset is read
     * from the live dialog only while it is showing. Otherwise the key is absent and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * starts playback of that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry carries the row position as its item id and its action
     * as its group id: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid position
     * adds nothing, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhoneService()) {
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

    /**
     * Dispatches on group id, with the row position in the item id. A case that breaks without
     * acting still reaches the final return true, so the event is consumed. Only item id -1 and
     * the default case go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        if (item.getGroupId() != 6) {
            switch (item.getGroupId()) {
                case 1:
                    // Sound requests first confirm write-settings access, then continue into the
                    // storage-permission step with the same code.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;
                // Shares the item's listening text as plain text. A missing playlist or item shows
                // a toast instead.
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppNames.getName(this, appNameId));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                // Downloads a cacheable, non-live item and plays it when done. The play intent
                // carries the index, player type, playlist id, manager prefix and title, plus a
                // nested PendingIntent that reloads the playlist. Each PendingIntent gets a fresh
                // IdGenerator request code, so it is not merged with an earlier one built from an
                // equal intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (audioItem.type.isLiveStream()) {
                                break;
                            }
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent(
                                    "com.mivorio.dev588280.app927269.audio.action.PLAY",
                                    null, Audio492656.this, AudioService.class);
                            intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX", Audio492656_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", title);
                            }
                            Intent intent2 = Audio492656_PlaylistManager.createLoadIntent(this,
                                    "Audio492656_playlist.json");
                            intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), intent2, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    intent, 0);
                            if (pendingIntent != null) {
                                // The bound cache service takes the download directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY set carries the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true,
                                            pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Downloads a cacheable, non-live item without autoplay, either through the bound
                // cache service or through a DOWNLOAD intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (audioItem.type.isLiveStream()) {
                                break;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Cancels a download; this needs the bound cache service.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                }
                case 14:
                case 15: { // Play Track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pause and stop act only when the row is the player's current track in this
                // playlist.
                case 16: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(),
                                null, Audio492656.this, audioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(),
                                null, Audio492656.this, audioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                    break;
                }
                // Resets a track's saved progress to 0. For the player's current track it also
                // seeks to 0; for any other track it needs the cache service. The list redraws
                // when something was reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        boolean resetCache = false;
                        if (currentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            resetCache = true;
                        } else {
                            if (audioCacheService != null) {
                                resetCache = true;
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }
                        }
                        if (resetCache == true) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file, either through the bound cache service or through a
                // DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev588280.app927269.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI",
                                        audioItem.url);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            // Info entry: records the item and shows the progress dialog, whose onPrepareDialog
            // starts the lookup.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    /**
     * On return to a stopped screen with an expandable playlist, refreshes the ads and then checks
     * the manager's last status. It re-expands if that status is EXPANDED, or reloads the saved
     * playlist with a one-day limit of 86,400,000 ms if it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio492656_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds each managed dialog once per id, until it is removed. The info dialog keeps its view
     * in trackInfoView. Both its OK button and a cancel clear showingTrackInfo, so it is no longer
     * saved as showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup and discards the dialog; with
                // no task running, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog, including the re-show after recreation. For the info dialog, each
     * of the five sections is shown only when its text is non-empty, and the title falls back to
     * track_has_no_title. For the progress dialog, it picks and starts the lookup for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // A section's heading, divider and text appear or hide together; for example, an
                // empty artist hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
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
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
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
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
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
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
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
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, so the scroll view has
                        // laid out its new text first.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scrollViewFinal = scrollView;
                            scrollViewFinal.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollViewFinal.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Live streams get a Shoutcast status lookup, assets are read from the app's assets,
            // and anything else is fetched by URL. Each task gets a listener bound to this
            // activity and the item.
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadUrl skips the lookup and goes
                    // straight to an info dialog with empty stream data.
                    if (isNewUrl(audioItem.url)) {
                        trackInfoItem = audioItem;
                        AudioFileSelectListener listener = new AudioFileSelectListener(this, audioItem);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[] { audioItem.url });
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = audioItem;
                AudioTrackInfoListener onCompletion = new AudioTrackInfoListener(this, audioItem);
                // An asset path is prefixed with the playlist folder when one is set; for example,
                // folder tracks and file a.mp3 open tracks/a.mp3.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(onCompletion);
                    metadataTask = assetInfoTask;
                    try {
                        String audioFilename = audioItem.url;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        String assetPath = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + audioFilename : audioFilename;
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new AudioShowInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(onCompletion);
                metadataTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { audioItem.url });
                return;
            }
            // With no item to look up, an error runnable is posted instead.
            if (mainHandler != null) {
                mainHandler.post(new AudioTrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Inflates the options menu. Share is shown as an action icon when allowed. Refresh is kept
     * only when needRefreshAction is set, and its animation starts if one was requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the options menu. The shuffle choices set handled to false, so after applying the
     * mode they also go to the superclass. The repeat choices need a playlist; without one they
     * fall through the same way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // A manual refresh saves the scroll position and re-expands the playlist from its
            // resources.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            // The share text comes from the player's now-playing text, excluding no_track, with a
            // remote item's URL appended. Without a track it uses the playlist's current item, and
            // if the text is still empty it names the app.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + item.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(item);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppNames.getName(this, appNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, Audio492656.this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Spins the refresh action if the menu item exists; otherwise it remembers the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if present and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Records the text in statusText before touching the view, so it is saved and compared even
     * when the title view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * True when the cache service is bound and the named file exists at its cache path. A null or
     * empty name gives false.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Keeps the player's position when the loaded playlist matches the one it is playing.
    private void syncWithPlayerPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                // Callers assign the new playlist to the field first, so this compares the
                // player's list with the new one. When the two differ and are not the same
                // playlist, the method returns and the player keeps its list. When they are the
                // same playlist with different contents, the player's current track index is
                // carried over.
                if (!playerPlaylist.isEqualTo(playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playerIndex = playerPlaylist.getCurrentIndex();
                    // If the player's index is unset or no longer points at the item it is
                    // playing, the playing item is looked up in the new list, first by identity
                    // and then by URL. Only a valid index is applied to the new list.
                    if (playerIndex == -1 ||
                            !AudioItem.areSame(playerPlaylist.getItem(playerIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem lastAudioItem = audioService.getCurrentItem();
                        if (lastAudioItem != null) {
                            playerIndex = newPlaylist.indexOf(lastAudioItem);
                            if (playerIndex == -1) {
                                playerIndex = newPlaylist.indexOfUrl(lastAudioItem.url);
                            }
                        } else {
                            playerIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playerIndex)) {
                        newPlaylist.setCurrentIndex(playerIndex);
                    }
                }
                // The new list takes the player's playback state, then replaces the player's list
                // with startIndex set to 0.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the player and starts its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent audioIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int position = 0;
                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                }
                audioIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", position);
                audioIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next move the player when it is on this playlist; otherwise they only
            // move the selection in the shown list.
            if (isPlayingCurrentPlaylist()) {
                Intent audioIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            } else {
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
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent audioIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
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
     * Mirrors player broadcasts into the controls while the player is on this playlist; broadcasts
     * about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.mivorio.dev588280.app927269.extra.STATE");
                intent.getIntExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState, since Enum.valueOf throws on a null
                // or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Playing refreshes the controls, which also restarts position polling, and
                    // ends the blink.
                    case Playing:
                        refreshControls();
                        updateControls(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped rewinds the display to 0:00 and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the upcoming title and the pause button, starting from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change so the playing marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked while the player is
                // stopped and something other than no_track is showing. For example, a text that
                // arrives after a stop leaves the title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
                // Error messages from the player replace the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results to the screen and to the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loadedPlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the player has
                // no playlist, or one that isSameAs the old shown list, and in that case the
                // player receives the new list.
                boolean hadPlayerPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list arrives through the manager's static slot, not the intent, and
                // takes the stored modes before syncing.
                loadedPlaylist = Audio492656_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithPlayerPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back to the file.
                    savePlaylist();
                    if (hadPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState ps = audioService.getState();
                        if (ps == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, one is built by expanding the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except that nothing is saved here, because the expand request
                // already asked the manager to save, and the controls are not refreshed. The
                // animation stops even when no playlist came back.
                boolean hadPlayerPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                loadedPlaylist = Audio492656_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithPlayerPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (hadPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name. Only ERROR_EXPANDING changes the screen, by
                // stopping the refresh animation.
                String stateName =
                        intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Marks a configuration-change retention; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the player without starting it, using a START action, and registers the three local
     * receivers; each step is skipped if it is already done. The closing refreshControls shows the
     * disabled state until the connection arrives on a first start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The preferred player type is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev588280.app927269.audio.action.START",
                    null, Audio492656.this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev588280.app927269.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev588280.app927269.Audio492656.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        refreshControls();
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the player's
     * state. It reports whether any record changed so the list can redraw. activity must be set
     * before execute, because doInBackground uses it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio492656 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Needs a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a player bound, the current item is the player's item, but only for
                    // this playlist. Otherwise it is AudioItem.empty, so no row matches.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem item = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so the cancel in onStop ends
                    // it between items.
                    for (int i = 0; i < count && isCancelled() == false; ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentItem = audioItem.matches(item);
                            if (activity.audioCacheService.isLoaded(uri) == true) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached loses that flag when its file is gone or
                                // storage is unavailable.
                                if (cacheItem.cached) {
                                    boolean delete = !(storageAvailable && activity.cacheFileExists(cacheItem.fileName));
                                    if (delete == true) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cache = storageAvailable && activity.cacheFileExists(cacheItem.fileName);
                                    if (cache == true) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.status;
                                // With auto-download enabled, queued items that are cacheable and
                                // not live start downloading. A PLAYING or STREAMING mark on
                                // anything other than the player's current item becomes STOPPED.
                                if (autoQueue &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (isCurrentPlaylist == false || isCurrentItem == false) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item is marked STREAMING, PLAYING or PAUSED according to
                            // the player's state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0;i < count && isCancelled() == false;++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.isLoaded(uri) == true) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean delete = !(storageAvailable && activity.cacheFileExists(cacheItem.fileName));
                                    if (delete == true) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cache = storageAvailable && activity.cacheFileExists(cacheItem.fileName);
                                    if (cache == true) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the pass finished without being cancelled and changed
         * something.
         */
        @Override
        protected void onPostExecute(Object resut) {
            Boolean changed = (Boolean)resut;
            if (isCancelled() == false && changed == true && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing the material style name.
        return analyticsHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background color of -1 means no toolbar color was given, and the controls background is
        // left unchanged.
        if (backgroundColor != -1) {
            // The swatch background also paints the control bar.
            toolbarColor = backgroundColor;
            LinearLayout sampleLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (sampleLayout != null) {
                sampleLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    /**
     * Takes the accent color from the swatch foreground, or from the toolbar theme's text color
     * when the foreground is -1. It then derives the inactive color from the accent through the
     * theme. The playback buttons, title and times take the accent; shuffle and repeat start
     * inactive until their update methods retint them.
     */
    private void applyToolbarTheme(int foregroundColor) {
        if (foregroundColor != -1) {
            accentColor = foregroundColor;
        } else {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        inactiveColor = accentColor;
        int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarStyleResId), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

}
