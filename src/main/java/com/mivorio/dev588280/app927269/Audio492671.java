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

import com.mivorio.dev588280.app927269.AudioService.PlaybackState;
import com.mivorio.dev588280.app927269.Playlist.AdvanceReason;
import com.mivorio.dev588280.app927269.Playlist.ExpandMode;
import com.mivorio.dev588280.app927269.Playlist.RepeatMode;
import com.mivorio.dev588280.app927269.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls for each row.
 */
public class Audio492671 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.AnalyticsHelper parentHelper = new MivorioActivity.AnalyticsHelper();
    /**
     * Holds the last toolbar swatch colour that was not -1, which onToolbarSwatchReady also paints
     * behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether a new title should
     * replace it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every method
     * checks it for null, because clicks and broadcasts can arrive before the connection
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog(2), filled in onPrepareDialog, and read in
     * onSaveInstanceState for the description scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description; onPrepareDialog restores it after layout and
     * onSaveInstanceState records it while the dialog shows.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings carry the dialog's content from the fetch callbacks to
     * onPrepareDialog and survive recreation through instance state; an empty or null value hides
     * that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched; it is saved as "GettingTrackInfo", and a non-null
     * value at onCreate means the activity was recreated mid-fetch.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, held so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataTask infoTask;
    /**
     * Volatile because the fetch task's onError callback writes it and the UI thread reads it; a
     * URL stored here skips the Shoutcast fetch for that stream next time.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist the PlaylistManager must expand, which
     * turns on the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once the service and playlist are both present; onServiceConnected
     * and refreshPlaylistView clear it after one use.
     */
    private boolean autoPlayPending;
    private boolean activityPaused;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set; startRefreshAnimation falls
     * back to the refreshAnimating flag while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means an expansion is running but no refresh item existed to animate, so onCreateOptionsMenu
     * starts the animation once the menu is built; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh item stays in the options menu; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; set when its content is ready and
     * cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; after onServiceConnected it can be the very object the service
     * holds, so changes to its index or modes then reach the service directly.
     */
    private Playlist playlist;
    private CacheLoader cacheMonitor;
    /**
     * These view fields are looked up with findViewById on first use; onStop clears trackTitleView
     * and seekBar so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNames.getIndex, and share text uses it
     * when no track text is available.
     */
    int appNameResId = -1;
    /**
     * This field and pendingItemIndex hold a ringtone request across the write-settings screen,
     * the permission dialog and the permission result; type 1, 2 and 3 mean ringtone, notification
     * and alarm, and -1 in either means no request.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours are replaced by applyToolbarColors, which onCreate calls before any indicator
     * is drawn.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true on connection; bindRequested stops a second bindService while one is
     * in flight; onStop unbinds when either is set and resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The three sound flags gate both the context-menu entries and their handlers; as initialised
     * here they are false, so those entries are left out of the menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Sharing is on by default, so the Share entry is added for each valid row.
     */
    private boolean canShare = true;
    private boolean showShareMenu = true;
    /**
     * Phase of the paused-time blink; each BlinkTimer tick shows the time view when true, hides it
     * when false, then flips.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from background task
     * callbacks run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; it is consumed once
     * the service and playlist are both ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Completes the bind started in onStart or playTrack and reconciles the service's playlist
     * with this screen's before any auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the reference inside may yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar and buttons first reflect
            // whatever the service was already doing.
            updatePlaybackUi();
            // A paused service on this playlist starts the blinking time right away, just as a
            // Paused broadcast would.
            if ((audioService != null) && (isPlayingCurrentPlaylist())
                    && (audioService.getState() == PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty list keeps it; this screen only adopts it when it
                // is the same list, so another screen's playlist keeps playing untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Sharing the service's object means the current index and modes the
                        // service changes show in this screen's rows without copying.
                        playlist = servicePlaylist;
                        // startIndex 0 and autoStart false keep the service from starting playback
                        // merely because it received a playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Reached when the service has no list or an empty one, so it takes this
                    // screen's playlist without starting it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A track from the launch intent takes precedence over autoPlayPending. Both are
                // cleared so a later rebind does not start playback again. As in
                // refreshPlaylistView, the intent's track first checks the player's state.
                if (autoPlayTrack >= 0) {
                    // The launch track only interrupts a stopped service or one paused on a
                    // different list; a playing service, or one paused on this list, is left
                    // alone.
                    if ((audioService.isStopped()) || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from stored preferences after reconciliation, so they match
            // what the shared playlist now uses.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The audioService reference is kept, but the false flag makes the next playTrack call
            // bind again.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it names the current cache file and asks for a
     * merge with this activity's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMerge("Audio492671_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clearing the monitor on disconnect drops any cache watcher tied to the lost service.
            cacheMonitor = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick alternates visible and hidden, so a paused time blinks
                // until stopBlinking forces it visible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            // Runs on the UI thread via seekBar.postDelayed and does nothing once onStop has
            // cleared seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is given -1, which the
                    // progress bar clamps to its minimum, and the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // It reposts itself every 1000 ms only while the service plays, so the ticks
                    // end by themselves on pause or stop; updatePlaybackUi starts them again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio492671.this.progressTicker, 1000L);
                    }
                }
            }
        }
    };

    // Task to synchronize the cache state with the contents of the playlist.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio492671 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false, so onPostExecute leaves the list alone.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current track counts only when the service plays this same list;
                    // otherwise an empty item stands in so no row matches it.
                    boolean thisTrackInAudioService =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack =
                            thisTrackInAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancel(true) in onStop ends the
                    // scan between tracks.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem listTrack = activity.playlist.getItem(i);
                        if (listTrack != null) {
                            String sourceUrl = listTrack.url;
                            boolean trackIsCurrentTrack = listTrack.matches(currentTrack);
                            // Only URLs the cache service has loaded are reconciled; tracks it
                            // knows nothing about are skipped apart from the current-track step
                            // below.
                            if (activity.audioCacheService.isLoaded(sourceUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUrl);
                                // A track flagged as cached whose file is gone, or whose storage
                                // is unavailable, loses the flag so the row stops claiming it is
                                // cached.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(sourceUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(sourceUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.status;
                                // With auto-download enabled, a queued track starts downloading
                                // when it is cacheable and not a live stream, since a live stream
                                // cannot be saved as a file.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((listTrack.isCacheable()) && (!listTrack.type.isLiveStream())) {
                                        activity.audioCacheService.download(listTrack.url);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!thisTrackInAudioService || !trackIsCurrentTrack)) {
                                    activity.audioCacheService.setStatus(sourceUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the service: playing and streaming
                            // gives STREAMING, playing from a file gives PLAYING, paused gives
                            // PAUSED; any other state leaves the mark as it was.
                            if (thisTrackInAudioService && trackIsCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(sourceUrl, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run: cached flags are dropped
                    // for missing files and DOWNLOADED entries are confirmed or reset to NONE.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem listTrack = activity.playlist.getItem(i);
                        if (listTrack != null) {
                            String sourceUrl = listTrack.url;
                            if (activity.audioCacheService.isLoaded(sourceUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUrl);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(sourceUrl, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(sourceUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returned as a Boolean so onPostExecute can decide whether the list needs redrawing.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The adapter is redrawn only when the task was not cancelled and actually changed an
            // entry, avoiding a redraw after each sync.
            if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but returns at once while the service plays
     * another playlist, so this screen keeps its idle look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE");
                intent.getIntExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                switch (PlaybackState.valueOf(state)) {
                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before being reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track text,
                        // which is kept as is.
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the service's now-playing text is shown and the pause
                    // button appears, so the user can cancel before sound starts.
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
                    // On pause the pause button gives way to play and the current time starts
                    // blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi sets the seek bar's maximum from the new track's
                        // duration and restarts the once-a-second ticker.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws all rows so the row of the current track shows its new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service reports a new position, for example after a seek, and the bar
                    // and time follow it without waiting for the next tick.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one is replaced by an empty title
                // while the player is stopped, unless the title already reads no_track.
                if ((newTitle == null) || (newTitle.length() == 0)) {
                    newTitle = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == PlaybackState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    newTitle = "";
                }
                setTrackTitle(newTitle);
            } else if ("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action)) {
                // A player error message replaces the track title; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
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
     * Receives the PlaylistManager's results and installs the loaded or expanded playlist in the
     * view and, when allowed, in the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev588280.app927269.Audio492671.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The playlist was loaded from the cache file; attach it to the service if the
                // service is not playing another playlist.
                boolean bool = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist)));
                // The stored modes are read before the swap and then forced onto the loaded
                // playlist, so the user's current choice wins over what the file held.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over results through this static holder rather than in the
                // intent.
                Playlist loadedPlaylist = Audio492671_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistToService keeps the service's current track where it can; the
                    // explicit setPlaylist below then covers a service that had no list or the old
                    // one.
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once so the saved file carries the modes
                    // just applied.
                    savePlaylist();
                    if (bool) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A service paused on the newly installed list starts the blinking time, as
                    // onServiceConnected does.
                    if ((audioService != null) && (isPlayingCurrentPlaylist())
                            && (audioService.getState() == PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev588280.app927269.Audio492671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Couldn't load the playlist from the cache.  Generate a new one.
                expandPlaylist();
            } else if ("com.mivorio.dev588280.app927269.Audio492671.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same installation as for a loaded playlist, but without saving here, since the
                // expand request already asked the manager to save after expanding.
                boolean bool = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio492671_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (bool) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not an expanded playlist arrived.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev588280.app927269.Audio492671.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev588280.app927269.Audio492671.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only an expansion error
                // affects the screen, by stopping the refresh animation.
                String playlistStatus =
                        intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus actualStatus = PlaylistStatus.valueOf(playlistStatus);
                    switch (actualStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    /**
     * Builds share text: the title, then album, artist and year in parentheses, then the URL when
     * isRemote is true. For title "Song", album "Blue" and year "1999" the inner text is
     * "Song (Blue, 1999)". Without a title the URL alone is used. The result always goes through
     * the listening_to format.
     */
    private String buildNowPlayingText(AudioItem localAudioItem) {
        String result = "";
        if (localAudioItem != null) {
            String trackTitle = localAudioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                result = trackTitle;
                String album = localAudioItem.album;
                String artist = localAudioItem.artist;
                String year = localAudioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    String meta = "";
                    if (hasAlbum) {
                        meta = meta + album;
                        if (hasArtist) {
                            meta = meta + ", " + artist;
                        }
                        if (hasYear) {
                            meta = meta + ", " + year;
                        }
                    } else if (hasArtist) {
                        meta = meta + artist;
                        if (hasYear) {
                            meta = meta + ", " + year;
                        }
                    } else if (hasYear) {
                        meta = meta + year;
                    }
                    result = result + " (" + meta + ")";
                }
                if (localAudioItem.isRemote()) {
                    String link = localAudioItem.url;
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + link;
                }
            } else {
                // Without a title the URL alone is used, and album, artist and year are ignored
                // even when present.
                trackTitle = localAudioItem.url;
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    result = localAudioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{result});
    }

    /**
     * Records the request first so the permission result can find it, then takes one of three
     * routes: permission held, apply now and clear; rationale needed, ask in a dialog; otherwise
     * request directly with requestType as the request code.
     */
    private void requestStoragePermissionAndApply(final int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        int permissionGranted =
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When the system asks for a rationale, the dialog's OK requests the permission and its
        // cancel or negative choice drops the pending request.
        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = new String[1];
                                        permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                        ActivityCompat
                                                .requestPermissions(Audio492671.this, permissions, pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }
            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // The pending fields stay set on this path; onRequestPermissionsResult reads
            // pendingItemIndex and then clears both.
            ActivityCompat.requestPermissions(Audio492671.this, permissions, requestType);
            return;
        }
        // Codes 1, 2 and 3 choose ringtone, notification or alarm sound; any other code does
        // nothing but clear the request.
        switch (requestType) {
            case 1:
                setRingtoneOfItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOfItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOfItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the PlaylistManager to load the saved playlist file; onCreate passes 0 when it is
     * recreated with track info showing or being fetched, otherwise 86400000 ms, one day; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistService(long maxAgeMsec) {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev588280.app927269.Audio492671.PlaylistManager.action.LOAD",
                null,
                this,
                Audio492671_PlaylistManager.class
        );
        serviceIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
                "Audio492671_playlist.json"
        );
        serviceIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMsec
        );
        startService(serviceIntent);
    }

    /**
     * Called from a fetch callback, so the dialog work is posted to the UI thread; the fetch
     * fields are cleared first so a state save no longer records a fetch in progress.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);// Getting Track Info
                        String infoTrackTitle;
                        String metadataShoutcast;
                        String systemNewline = System.getProperty("line.separator");
                        // Without Shoutcast data only the track title shows and the Shoutcast
                        // section stays hidden.
                        if ((info == null) || (info == ShoutcastInfo.empty())) {
                            infoTrackTitle = track.title;
                            metadataShoutcast = "";
                        } else {
                            metadataShoutcast = info.getSongTitle();
                            // With a song title, the dialog title becomes the track title, two
                            // line breaks, then that song title.
                            if (metadataShoutcast.length() > 0) {
                                infoTrackTitle =
                                        track.title + systemNewline + systemNewline + metadataShoutcast;
                            } else {
                                infoTrackTitle = track.title;
                            }
                            // Builds one line each for online status, current and unique
                            // listeners, peak listeners, maximum listeners and bitrate; an online
                            // value of 0 picks the offline text.
                            metadataShoutcast =
                                    getString(info.online == 0 ? R.string.metadata_status_offline
                                            :
                                            R.string.metadata_status_online) +
                                            systemNewline +
                                            getString(R.string.metadata_current_listeners,
                                                    info.currentListeners,
                                                    info.uniqueListeners
                                            ) +
                                            systemNewline +
                                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                            systemNewline +
                                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                                            systemNewline +
                                            getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        trackInfoTitle = infoTrackTitle;
                        trackInfoShoutcast = metadataShoutcast;
                        // Streams carry no tag data, so artist, album and year are blanked and
                        // onPrepareDialog hides those rows.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = track.description;
                        // A fresh dialog starts at the top of its description.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);// Track Info
                        isNewUrl(track.url);
                    }
                }
        );
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, stores it under
     * "PLAYLIST_MODE" and shows the optional toast text.
     */
    private void setPlaylistMode(ShuffleMode newMode, String toastText) {
        Playlist list = null;
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.shuffleMode = newMode;
            // When both fields hold the same object, or lists already in the same order, the
            // service's list is not shuffled a second time, so both keep one order.
            if ((newMode == ShuffleMode.SHUFFLE) && ((playlist == null) || (!list.hasSameOrder(playlist)))) {
                list.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        // getShuffleMode reads this key back, so the stored value, not the playlist field, is what
        // the indicators and menus show later.
        SharedPreferences localSharedPreferences = getPreferences2();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("PLAYLIST_MODE", newMode.name());
                localEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon with the inactive tint; SHUFFLE keeps the current
     * icon and gives it the active tint.
     */
    private void updateShuffleIndicator(ShuffleMode newMode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorFilterColor;
            switch (newMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    colorFilterColor = inactiveColor;
                    break;
                case SHUFFLE:
                    colorFilterColor = activeColor;
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colorFilterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service, on this playlist and in preferences under "REPEAT_MODE", where
     * getRepeatMode reads it back.
     */
    private void setRepeatMode(RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences localSharedPreferences = getPreferences2();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("REPEAT_MODE", newMode.name());
                localEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending with the active tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int targetColor;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    targetColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    targetColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatView.setColorFilter(ThemeUtils.resolveColor(
                            this,
                            R.attr.colorPrimary
                    ));
                    targetColor = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(targetColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the `which` argument; back or
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener okClickListener,
            DialogInterface.OnCancelListener cancelClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelClickListener)
                .create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible; the flag counts only when the service plays this
     * playlist, so another screen's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean playPauseFlag) {
        boolean isCurrentlyPlaying = playPauseFlag && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentlyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentlyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a missing service or an empty name; otherwise checks for the file at the path the
     * cache service gives.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && (new File(audioCacheService.getFilePath(fileName)).exists());
    }

    /**
     * False for null. A null lastBadUrl makes every non-null value count as different.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && (!url.equals(lastBadUrl));
    }

    /**
     * Stores the request, then on OK opens the system write-settings screen for this package with
     * request code 50, which onActivityResult picks up to move on to the storage permission.
     */
    private void showWriteSettingsPermissionDialog(final int type, final int itemIndex) {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse(
                                        "package:com.mivorio.dev588280.app927269"
                                        )
                                );
                                startActivityForResult(
                                        settingsIntent,
                                        50
                                );
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    // Hands the playlist to the audio service, keeping the service's current track if possible.
    private void applyPlaylistToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's list is not the same list as newPlaylist, the service plays
                // something else and is left untouched.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is reused only when its item is the one playing;
                    // otherwise the playing track is searched in the new list, first as an item,
                    // then by URL.
                    if ((currentTrackIndex == -1)
                            || (!AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem()))) {
                        AudioItem currentPlayingTrack = audioService.getCurrentItem();
                        if (currentPlayingTrack != null) {
                            // For example, if the playing track sits at index 2 of the new list,
                            // index 2 becomes current there, even when the old list had it at 4.
                            currentTrackIndex = newPlaylist.indexOf(currentPlayingTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUrl(currentPlayingTrack.url);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list records the service's state so rows can show playing or paused at
                // once.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queueing a toast
     * per tap.
     */
    private void showToast(String text) {
        if ((text == null) || (text.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * A swatch of -1 takes the toolbar theme's text colour, leaving activeColor unchanged if the
     * theme is missing; the inactive colour is derived from the active one by the theme when there
     * is one.
     */
    private void applyToolbarColors(int swatchRGB) {
        if (swatchRGB == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchRGB = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = swatchRGB;
            }
        } else {
            activeColor = swatchRGB;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Play, pause, previous, next and both time labels get the active colour; the shuffle and
        // repeat indicators start inactive until their update methods re-tint them.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for a ringtone; each failure shows its own long toast, and the
     * SetRingtoneService gets the item, its folder and the type.
     */
    private void setRingtoneOfItem(int itemIndex, int ringtoneType) {
        AudioItem track;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist != null) {
            // An out-of-range index yields null and so the could-not-get-item toast.
            track = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)
                            ),
                            Toast.LENGTH_LONG
                    ).show();
                } else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", track);
                    serviceIntent.putExtra(
                            "com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder
                    );
                    serviceIntent.putExtra(
                            "com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType
                    );
                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index as current, takes the item from the adapter, and needs both that item and a
     * service before anything is sent; recyclerView must already exist.
     */
    private void playTrack(int trackIndex) {
        AudioItem track;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        } else {
            track = null;
        }
        if ((track != null) && (audioService != null)) {
            // The service gets this playlist without auto-start, and the play request with the
            // index then comes in as a started-service intent.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up afresh.
            trackTitleView = null;
            // If the connection was lost the same intent also binds, so onServiceConnected
            // refreshes the UI; otherwise the UI refreshes at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone, notification and alarm type constants and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private void setTrackTitle(String text) {
        // Stored before the view check, so the text survives in saved state even before the view
        // exists.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Places a skeleton playlist with path, modes and id in the manager's static holder, then
     * sends the resource array ids and file name with save-after-expanding; the answer comes back
     * as PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING, and either one stops the
     * animation started here.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent(
                "com.mivorio.dev588280.app927269.Audio492671.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio492671_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio492671/playlist_927269_588280_492671";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio492671_PlaylistManager.setCurrentPlaylist(expander.build());

        expanderIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio492671_track_files);
        expanderIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio492671_track_titles);
        expanderIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio492671_track_descriptions);
        expanderIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio492671_track_types);
        expanderIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
                "Audio492671_playlist.json");
        expanderIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expanderIntent);
        startRefreshAnimation();
    }

    /**
     * Needs recyclerView; the first call creates the adapter with this activity as all three
     * listeners, later calls just swap in the current playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio492671
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from the activity's own preferences under "listIndex", which
        // savePlaylistState writes; it is a separate file from getPreferences2.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // Same auto-play rule as onServiceConnected: a stopped service, or one paused on
            // another list, starts the requested track; the request is cleared either way so it
            // runs once.
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.mivorio.dev588280.app927269.AudioActivity", 0);
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences2();
        // The stored name must be a RepeatMode constant or valueOf throws; OFF is the default, and
        // the playlist, service, OFF chain below runs only when no preferences object is returned.
        if (prefs != null) {
            repeatMode =
                    RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences2();
        // The same pattern as getRepeatMode: "PLAYLIST_MODE" defaults to SEQUENTIAL and must name
        // a ShuffleMode constant.
        if (prefs != null) {
            shuffleMode =
                    ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                    ShuffleMode.SEQUENTIAL.name()
                            )
                    );
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistState() {
        int listIndex;
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, which is stored as 0 so the next restore
            // scrolls to the top.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playback state and current index are stored only when a playlist exists;
                    // the scroll position is stored in any case.
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name()
                        );
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds the same list as this screen; broadcasts, buttons and
     * seeking use it to decide whether service state applies here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist())));
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0 (M) there is no runtime check for writing system settings, so the
        // answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // means no phone.
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With a menu item the action view is expanded now; without one the flag defers it to
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the flag even without a menu item, so a stale request does not start the animation
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks up the seek bar each time, then either shows the service's track, position, duration
     * and buttons for this playlist, or resets everything to an idle, disabled state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) &&
                    (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the duration, so progress values are the same units the
                    // service reports and seekTo accepts.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached yet, no text was
                    // set, or it still reads no_track, so an error or restored text is not
                    // overwritten.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The ticker is posted only while the service plays; it keeps itself going
                    // from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser) {
                                // Only user drags seek, and only when this playlist is the one
                                // playing; the time label follows the drag in either case.
                                if (fromUser && (audioService != null)) {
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
                        }
                );
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // The title falls back to no_track once the service is bound or when no text
                // exists; before the connection a restored statusText stays.
                if ((audioService != null) || (statusText == null)) {
                    setTrackTitle(getString(R.string.no_track));
                }
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static holder and asks it to write the
     * playlist file; success is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev588280.app927269.Audio492671.PlaylistManager.action.SAVE",
                null,
                this,
                Audio492671_PlaylistManager.class
        );
        serviceIntent.putExtra(
                "com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME",
                "Audio492671_playlist.json"
        );
        Audio492671_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Needs the time view; the view is made visible again so a tick that hid it does not leave it
     * hidden.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int menuIndex) {
        if ((playlist != null) && (playlist.isValidIndex(menuIndex))) {
            AudioItem item = playlist.getItem(menuIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        menuIndex,
                        0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setRingtoneOfItem makes.
            if ((canSetRingtone) && (hasTelephony())) {
                menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492671_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returns from the write-settings screen opened by showWriteSettingsPermissionDialog;
            // with the setting granted and a request pending, the chain moves on to the storage
            // permission, otherwise the request is dropped.
            case 50:// Write settings permission
                if (!canWriteSettings()) {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                } else if ((pendingRequestType != -1) && (pendingItemIndex != -1)) {
                    requestStoragePermissionAndApply(pendingRequestType, pendingItemIndex);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands this playlist to the service and sends its current index with player type
            // 0; nothing is sent before the service is connected.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrackIndex;
                    if (playlist != null) {
                        currentTrackIndex = playlist.getCurrentIndex();
                    } else {
                        currentTrackIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While this playlist plays, previous goes to the service; otherwise only the
                // playlist's cursor moves back and the rows redraw to show the new selection.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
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
                }
            } else if (viewId == R.id.next) {
                // Next mirrors previous: the service advances while this playlist plays, otherwise
                // the playlist advances itself with a manual reason.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle using the stored mode, so the indicator
                // and the lists stay in step.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setPlaylistMode(
                            ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode currentRepeatMode = getRepeatMode();
                // Taps cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its own
                // toast.
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(
                                RepeatMode.ONE_TRACK,
                                getString(
                                        R.string.repeating_current_song
                                )
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // itemId is the track index set by onCreateContextMenu, and -1 goes to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Each sound type asks for the write-settings permission first when it is missing,
            // then goes through requestStoragePermissionAndApply with the same code.
            case 1:// Set as Ringtone
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndApply(1, itemId);
                    } else {
                        showWriteSettingsPermissionDialog(1, itemId);
                    }
                }
                break;
            case 2:// Set as Notification Sound
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndApply(2, itemId);
                    } else {
                        showWriteSettingsPermissionDialog(2, itemId);
                    }
                }
                break;
            case 3:// Set as Alarm Sound
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndApply(3, itemId);
                    } else {
                        showWriteSettingsPermissionDialog(3, itemId);
                    }
                }
                break;
            case 4:// Share
                if (canShare) {
                    int errorStringId = 0;
                    Intent shareIntent = null;
                    AudioItem track;
                    // Share text comes from buildNowPlayingText for the chosen row; errors choose
                    // a toast and a built intent starts the share chooser.
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to,
                                        AppNames.getName(
                                                this,
                                                this.appNameResId
                                        )
                                );
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorStringId =
                                    R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorStringId = R.string.error_no_playlist;
                    }
                    if (errorStringId != 0) {
                        Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                    } else if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:// Track Info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        // A track with info opens the progress dialog; its onPrepareDialog starts
                        // the fetch that suits the track type.
                        trackItem.type.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(3);// Getting Track Info
                    }
                }
                break;
            case 11:// Download and play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    // Only cacheable tracks that are not live streams can be downloaded.
                    if ((item2 != null) && (item2.isCacheable()) && (!item2.type.isLiveStream())) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // earlier download-and-play requests are not overwritten by a newer one
                        // with an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist tmpPlaylist = playlist;
                        String finalTitle = item2.title;
                        Intent tmpIntent =
                                new Intent(
                                        "com.mivorio.dev588280.app927269.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );
                        tmpIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", itemId);
                        tmpIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                        if (tmpPlaylist != null) {
                            tmpIntent.putExtra(
                                    "com.mivorio.dev588280.app927269.extra.PLAYLIST_ID",
                                    tmpPlaylist.id
                            );
                        }
                        // The play intent carries the playlist id, the manager's action prefix,
                        // the title and a nested PendingIntent that reloads the playlist file, so
                        // the service can rebuild the list if the activity is gone when the
                        // download finishes.
                        tmpIntent.putExtra(
                                "com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio492671_PlaylistManager.getActionPrefix()
                        );
                        if ((finalTitle != null) && (!finalTitle.isEmpty())) {
                            tmpIntent.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", finalTitle);
                        }
                        Intent loadPlaylistIntent = Audio492671_PlaylistManager
                                .createLoadIntent(this, "Audio492671_playlist.json");
                        tmpIntent.putExtra(
                                "com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadPlaylistIntent,
                                        0
                                )
                        );
                        PendingIntent pi = PendingIntent.getService(
                                this,
                                requestCode,
                                tmpIntent,
                                0
                        );
                        if (pi != null) {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD intent with autoplay and the play PendingIntent starts the
                            // cache service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        item2.url, false, true, pi);
                            } else {
                                tmpIntent = new Intent(
                                        "com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                tmpIntent.putExtra(
                                        "com.mivorio.dev588280.app927269.extra.FROM_URI",
                                        item2.url
                                );
                                tmpIntent.putExtra(
                                        "com.mivorio.dev588280.app927269.extra.AUTOPLAY",
                                        true
                                );
                                tmpIntent.putExtra(
                                        "com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT",
                                        pi
                                );
                                startService(tmpIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            case 12:// Download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if ((item2 != null) && (item2.isCacheable()) && (!item2.type.isLiveStream())) {
                        // Same routing as download-and-play, but with autoplay off and no play
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.url);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item2.url);
                            intent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:// Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.url);
                    }
                }
                break;
            case 14:
            case 15:// Play
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:// Pause
                // Pause applies only when the chosen row is the current track of the playlist the
                // service is playing.
                boolean isCurrentPlaylist =
                        (audioService != null) && (playlist != null) &&
                                (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId));
                if (isCurrentPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent controlIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
                break;
            case 17:// Stop
                if (audioService != null) {
                    if (playlist != null) {
                        // Stop follows the same rule as pause: only the current track of this
                        // playlist, while it is the service's list.
                        if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent controlIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(controlIntent);
                        }
                    }
                }
                break;
            case 18:// Stop and rewind
                boolean updateCurrentTrackIndex;
                if (audioService != null) {
                    if (playlist != null) {
                        updateCurrentTrackIndex = false;
                        // The current track is rewound in the player and its saved progress reset;
                        // any other track only has its saved progress reset, which needs the cache
                        // service.
                        if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            }
                            updateCurrentTrackIndex = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            updateCurrentTrackIndex = true;
                        }
                        if (updateCurrentTrackIndex) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19:// Delete from cache
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // it with the track URL.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.url);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev588280.app927269.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item2.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Any handled group returns true, even when its checks stopped it from doing anything.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean inService;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio492671_activity_title);
        // The music controls come from a view stub; a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflateResult = stub.inflate();
            if (inflateResult == null) {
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
        // The recycler must exist in the layout, since it is used without a null check here and in
        // playTrack.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNames.getIndex(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            inService = false;
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was in progress when the activity was recreated.
            if (pendingItem != null) {
                inService = true;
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
                // The restored text is shown at once, before the service connects and may replace
                // it.
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            inService = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read on each creation, so a recreated activity sees the same launch track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, expandable playlists are requested from it and
        // fixed ones are built from the resource arrays here.
        if (!Audio492671_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio492671_track_types,
                    R.array.Audio492671_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a recreation with the info dialog open passes 0; a normal start
                // passes 86400000, one day.
                long maxPlaylistAgeMillisecs = (showingTrackInfo) || (inService) ? 0L : 86400000L;
                loadPlaylistService(maxPlaylistAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio492671/playlist_927269_588280_492671";
                expander = expander.fromResources(this,
                        R.array.Audio492671_track_files,
                        R.array.Audio492671_track_titles,
                        R.array.Audio492671_track_descriptions,
                        R.array.Audio492671_track_types
                );
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already working, so its result will arrive by broadcast once onStart
            // registers the receiver; flags are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio492671_track_types,
                        R.array.Audio492671_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh animation, deferred if the menu is not built
            // yet.
            if (Audio492671_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
        WindowManager wndMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wndMgr.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Colours come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:// Track Info
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later state save does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                AlertDialog dialog = builder.create();
                return dialog;
            }
            case 3:// Getting Track Info
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running fetch and discards the dialog; with
                                // no task running the dialog simply closes.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);// Getting Track Info
                                }
                            }
                        }
                );
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);// SHOW_AS_ACTION_ALWAYS
                if (item != null) {
                    item.setShowAsAction(2);// SHOW_AS_ACTION_ALWAYS
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        RepeatMode newMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, then re-expands the playlist and starts the
                // animation.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newMode = RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // With a track loaded, share text uses the service's now-playing text plus the URL
                // of a remote track; otherwise it is built from the playlist's current item, and
                // the app name is the last fallback.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && (currentTrack.isRemote())) {
                        String link = currentTrack.url;
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + link;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getName(this, this.appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent controlIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        activityPaused = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View separator, headingView;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:// Track Info
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (sv != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out; scrolling earlier would clamp to the old content
                                // height.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:// Getting Track Info
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // A live stream's Shoutcast info is fetched unless its URL equals lastBadUrl,
                    // in which case the dialog shows without that info.
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.url)) {
                            // Kept set during the fetch so onSaveInstanceState can save it if the
                            // activity is recreated.
                            pendingItem = item;
                            ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                // As TrackInfoFetchListener: only codes -3 and -1 keep the URL in lastBadUrl.
                                @Override
                                public void onError(String url, int errorCode) {
                                    if ((errorCode == -3) || (errorCode == -1))
                                        lastBadUrl = url;
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(shoutcastListener);
                            infoTask = task;
                            // Shoutcast info is read from the stream URL; its listener builds the
                            // dialog through showTrackInfo.
                            task.execute(new String[]{item.url});
                        } else {
                            // A URL in lastBadUrl skips the network fetch and shows the dialog
                            // with the track's own fields.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                            // Tags that could not be read (null) take the onFailure path.
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                if (info == null) onFailure();
                                else onMetadata(info.getTitle(), info.getAlbum(), info.getArtist(), info.getYear());
                            }

                            public void onMetadata(
                                    final String title,
                                    final String album,
                                    final String artist,
                                    final String year) {
                                // The fetch fields are cleared in the callback, before the dialog
                                // work is posted to the UI thread.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);// Getting Track Info
                                                    // An empty tag title falls back to the playlist
                                                    // title; album, artist and year go through as read,
                                                    // so a null one hides its row.
                                                    trackInfoTitle = (title != null) && (title.length() > 0)
                                                            ? title : item.title;
                                                    trackInfoAlbum = album;
                                                    trackInfoArtist = artist;
                                                    trackInfoYear = year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);// Track Info
                                                }
                                            }
                                    );
                                }
                            }

                            // On failure the progress dialog is simply removed and no info dialog
                            // opens.
                            public void onFailure() {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);// Getting Track Info
                                                }
                                            }
                                    );
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(metadataListener);
                            infoTask = task;
                            try {
                                String fileName = item.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // For example, folder "music" and URL "a.mp3" open the asset
                                // "music/a.mp3"; an empty or null folder uses the URL alone.
                                if ((folder != null) && (!"".equals(folder))) {
                                    fileName = folder + "/" + fileName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException err) {
                                err.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);// Getting Track Info
                                                    trackInfoTitle = item.title;
                                                    trackInfoAlbum = "";
                                                    trackInfoArtist = "";
                                                    trackInfoYear = "";
                                                    trackInfoDescription = item.description;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            // Other tracks are read from their URL by RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(metadataListener);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // No pending item, for example after a recreation once the fetch had finished,
                    // closes the progress dialog and explains with a toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                // As its twin TrackInfoErrorTask (.3), the toast tells why no info shows.
                                Toast.makeText(Audio492671.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        RepeatMode repeatMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem itemShuffle =
                        submenu.findItem(
                                getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on
                        );
                if (itemShuffle != null) {
                    itemShuffle.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatMode();

                int itemId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = submenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:// Set as Ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:// Set as Notification Sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:// Set as Alarm Sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio492671_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog shows; otherwise the saved
        // value stays unchanged.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent =
                    new Intent(
                            "com.mivorio.dev588280.app927269.audio.action.START",
                            null,
                            this,
                            AudioService.class
                    );
            // The START action with player type 0 binds and creates the service without asking it
            // to play.
            intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev588280.app927269.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter
                    = new IntentFilter(
                    "com.mivorio.dev588280.app927269.Audio492671.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction("com.mivorio.dev588280.app927269.Audio492671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492671.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the connection completes this shows the idle state; onServiceConnected refreshes
        // it again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Audio492671_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in flight, and clearing both flags lets the next
        // onStart bind again.
        if (bindRequested || serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int swatchTextRGB) {
        if (swatchRGB != -1) {
            toolbarColor = swatchRGB;
            LinearLayout controlsLayout;
            controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTextRGB);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
