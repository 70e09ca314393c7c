/*
 * Shows one audio playlist in a RecyclerView under a play, pause, previous, next, shuffle and
 * repeat bar, and drives playback by sending action intents to a bound AudioService. The playlist
 * comes from one of two sources. Either it is built at once from four parallel string-array
 * resources, or, when it is expandable, a separate playlist manager service loads or expands it
 * and reports back through local broadcasts handled by PlaylistManagerReceiver. onStart binds the
 * audio service and registers three receivers, and onStop unbinds, unregisters them and saves the
 * playlist, so broadcast-driven UI updates happen only between those two calls. Shuffle and repeat
 * modes live in a private SharedPreferences file and are copied onto both the local playlist and
 * the service's playlist. A per-track context menu offers track info (fetched asynchronously
 * behind progress dialog 3, then shown in dialog 2), sharing, sound-setting after permission
 * checks, and cache actions.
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

/**
 * Acts as the control-bar click listener and as the adapter's item-click and context-menu
 * listener. The PlaylistAdapter built in refreshPlaylistView is given this activity three times,
 * so row taps arrive at onItemClick and long-press menus at onCreateContextMenu(ContextMenu, int).
 */
public class Audio492658 extends MivorioActivity
        implements	View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Gives the base activity a list of class names read from the activity_000_classes
     * string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Dispatches control-bar taps by view id. Play, pause and stop need a bound service and do
     * nothing until onServiceConnected has set audioService. Previous and next fall back to moving
     * only the local playlist cursor when this playlist is not the one the service is playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService == null) return;
            // The service is given this playlist before the start intent goes out, so the play
            // action refers to this list and not to one it held before.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // start the audio service (could already be started, in which case this message is ignored)
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The track index comes from the playlist's current index, so play starts from the row
            // last selected. For example, after next moved the cursor to 3 while idle, play starts
            // track 3. With no playlist it falls back to track 0.
            startIntent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            startService(startIntent);
            // analytics values are computed but not reported
            getEventName();
            getActivityTitleForAnalytics();
            return;
        }

        if (id == R.id.pause) {
            if (audioService == null) return;
            Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(startIntent);
            return;
        }

        if (id == R.id.stop) {
            if (audioService == null) return;
            Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(startIntent);
            return;
        }

        // When the service is playing this list, the service's previous action changes the actual
        // audio. Otherwise only the local cursor moves and the adapter redraws so the highlighted
        // row follows it.
        if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent startIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(startIntent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Reached only when no playlist has been built or loaded yet, for example while
                // the manager service is still loading.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Mirrors the previous branch. The local fallback passes AdvanceReason.MANUAL to the
        // playlist's advance call.
        if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // The shuffle button toggles between two modes. It reads the current mode from preferences
        // rather than from the playlist, so the toggle starts from the stored value even after the
        // activity is recreated.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step
        // persists the new mode and shows a toast naming it.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case  ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
            return;
        }

    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio492658_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Delegates to the shared static helper below, passing the fixed key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    // -------------------------------------------------------------------------
    // Instance vars
    // -------------------------------------------------------------------------

    private static MivorioActivity.AnalyticsHelper parentChecker = new MivorioActivity.AnalyticsHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's copy of the playlist. onServiceConnected may replace it with the service's
     * own instance when both are the same list, and from then on mode changes made here land
     * directly on the object the service plays.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader playlistLoader;
    /**
     * Background reconciliation task for cache state. onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Holds the last text passed to setTrackTitle. It is saved in the instance state bundle, and
     * refreshPlayerUi checks it so it does not overwrite a service message with the track title.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True while the track info dialog (id 2) is showing. The dialog's OK and cancel listeners
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Root view inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Refresh action item, kept only when needRefreshAction is set. It is null until the options
     * menu has been created.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spin is requested before the menu item exists, so onCreateOptionsMenu can
     * start the spin once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh action. onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean instanceRetained;

    /**
     * The trackInfo fields hold what dialog 2 displays. showTrackInfo or the onTrackInfo callback
     * fills them, and the instance state bundle saves and restores them so the dialog can be
     * rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Marked volatile because the Shoutcast callback writes it and isNewUrl reads it. It holds the
     * one URL whose metadata fetch last returned nothing.
     */
    volatile String lastBadUrl;
    /**
     * Track whose metadata is being fetched. When non-null it is saved as a parcelable, and
     * onCreate then counts track info as pending, which changes the playlist load age to 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task. Cancelling progress dialog 3 or destroying the activity cancels it.
     */
    MetadataTask trackInfoTask;

    private int toolbarColor;

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between onStart registering it and onStop unregistering
     * it. The null check in onStart prevents registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * audioServiceBinding is set when bindService is called, and audioServiceBound once the
     * connection arrives. onStart checks both so it binds only once, and onStop checks both so it
     * unbinds whenever a bind was issued.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheServiceBound;

    /**
     * Whether the track resources describe a playlist the manager service must expand. It is saved
     * across recreation and checked by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. The first
     * refreshPlaylistView or onServiceConnected that finds both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played as soon as both a playlist and the service are available.
     * onCreate sets it to false.
     */
    private boolean playFirstPending;

    /**
     * Feature switches for the context menu and the share action. As initialised here, ringtone,
     * notification and alarm items are off and share is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Flipped on each blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper. Task
     * callbacks use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    /**
     * Yields "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means not yet set; onCreate fills it from AppNames.getIndex.
     */
    int appNameResId = -1;

    /**
     * Reads the stored mode name from the audio preferences and defaults to OFF when nothing is
     * stored. valueOf throws IllegalArgumentException if the stored name matches no constant and
     * never returns null, so the playlist and service fallbacks apply only when the preferences
     * object itself is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getAudioPrefs();
        Playlist.RepeatMode mode = (preferences != null) ? Playlist.RepeatMode.valueOf(
                preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode :
                    (audioService != null) ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, persists the name
     * with commit (a synchronous write), and then toasts. Menu paths pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup as getSavedRepeatMode, with SEQUENTIAL as the default and PREF_PLAYLIST_MODE as
     * the key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences preferences = getAudioPrefs();
        Playlist.ShuffleMode mode = (preferences != null) ? Playlist.ShuffleMode.valueOf(
                preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode :
                    (audioService != null) ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The local playlist is reshuffled every time SHUFFLE is chosen. The service's list is
     * reshuffled only when there is no local list or when hasSameOrder reports that its order
     * differs from the local one. This avoids a second shuffle of a list that already matches the
     * local order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        // The icon, the stored value and the toast follow after both playlists have been updated.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable, and ALL_TRACKS keeps the plain repeat drawable
     * tinted with the active colour. OFF, and any unexpected value, shows the plain drawable
     * tinted with the inactive colour. A missing view makes this a no-op.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator == null) return;
        Resources resources = getResources();
        switch (mode) {
            case OFF:
                indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case  ONE_TRACK:
                indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * SHUFFLE only retints, so the drawable currently set stays in place. SEQUENTIAL and the
     * default reset it to the shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator == null) return;
        Resources resources = getResources();
        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Both colours start out equal. applyThemeColors recomputes them once in onCreate and again
     * whenever the toolbar swatch is ready.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * A themeColor of -1 means the active colour is derived from the toolbar theme's text colour.
     * Any other value is used as-is. The inactive colour is derived from the active one when a
     * toolbar theme resolves, and otherwise equals it.
     */
    private void applyThemeColors(int themeColor)
    {
        int toolbarTheme;

        if (themeColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Transport buttons and time and title text get the active colour. Shuffle and repeat
        // start inactive, and later update calls recolour them to match the actual mode.
        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * True only when the service is bound and its playlist is the same list as this one by
     * isSameAs. This gates the receiver's updates, the seek bar and the previous and next routing.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the service is playing and
     * this playlist is active. For example, if the service plays another activity's list, this
     * screen shows play. The buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isPlaylistActive()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * From API 23 the app needs the user's explicit write-settings grant, checked by
     * Settings.System.canWrite. Below that there is no runtime check, so it returns true.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the sound type and track index in fields, because the user leaves for the system
     * settings screen. onActivityResult reads them back when request code 50 returns. Declining or
     * cancelling the dialog resets both to -1.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int pendingTrackIndex)
    {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                // The package: URI names the app whose write-settings switch the
                                // system screen shows.
                                intent.setData( Uri.parse("package:com.mivorio.dev588280.app927269") );
                                startActivityForResult( intent, 50 );
                                break;
                            default:
                                Audio492658.this.permissionRequestCode = -1;
                                Audio492658.this.pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        Audio492658.this.permissionRequestCode = -1;
                        Audio492658.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one listener and are told apart by the which argument (BUTTON_POSITIVE
     * versus any other button). Back or outside-touch dismissal goes to the separate cancel
     * listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener doActionListener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, doActionListener )
                .setNegativeButton( android.R.string.cancel, doActionListener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent startIntent = new Intent("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.action.LOAD", null,
                this, Audio492658_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492658_playlist.json");
        startIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(startIntent);
    }

    /**
     * Builds a seed playlist carrying the saved modes and this class's name as its id, and
     * publishes it through the manager's static setter before the service starts. The intent then
     * passes the ids of the four parallel track arrays and asks for a save afterwards.
     * PLAYLIST_EXPANDED, handled in PlaylistManagerReceiver, delivers the result and stops the
     * spin.
     */
    private void expandPlaylist()
    {
        Intent startIntent = new Intent("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio492658_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio492658/playlist_927269_588280_492658";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();
        Audio492658_PlaylistManager.setCurrentPlaylist(builder.build());
        startIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492658_track_files);
        startIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492658_track_titles);
        startIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492658_track_descriptions);
        startIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492658_track_types);
        startIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492658_playlist.json");
        startIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        startRefreshSpin();
    }

    /**
     * If the menu item does not exist yet, the spin is deferred through startProgressWhenReady,
     * and onCreateOptionsMenu starts it once the item is inflated.
     */
    private void startRefreshSpin()
    {
        boolean spinLate = true;
        if (refreshMenuItem != null) {
            spinLate = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = spinLate;
    }

    /**
     * Also clears the deferred flag so a later menu creation does not start a spin.
     */
    private void stopRefreshSpin()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * On the first call it creates the adapter, and after that it only swaps the playlist. It then
     * scrolls to the row index saved by savePlaybackState. Finally, if both a playlist and the
     * service exist, it runs any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio492658));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore saved scroll position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean activePlaylistChanged;
            // Auto-play interrupts only a stopped service, or a paused one holding a different
            // list. For example, with autoPlayTrack 2 and the service paused on this same list,
            // nothing plays, but autoPlayTrack is still reset to -1 so the request is not retried.
            if (autoPlayTrack >= 0) {
                activePlaylistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && activePlaylistChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                activePlaylistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && activePlaylistChanged)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending it returns before the flag reset, which is already false in
                // this case.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Reuses one Toast object and updates its text, rather than creating a new toast for each
     * message. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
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
     * Runs each time the menu is about to show and checks the submenu entries that match the
     * stored shuffle and repeat modes, so the radio state follows changes made through the
     * indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int checkedId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The refresh action saves the scroll position and playback state before re-expanding. Repeat
     * entries act only when a playlist exists, and items not handled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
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
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Share text is built in order of preference. First comes the service's now-playing
            // text, with the URL appended for remote items. Next comes a label for the local
            // current item. The last fallback names the app.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                }
                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
        }

        // Any item this switch did not mark handled, including the shuffle entries, is passed to
        // the base class, and its answer is returned.
        if (!result) {
            if ( super.onOptionsItemSelected(item) ) return true;
            return false;
        } else {
            return true;
        }
    }

    private final static String EXTRA_PLAYER_TYPE = "com.mivorio.dev588280.app927269.extra.PLAYER_TYPE";
    private final static String ACTION_START_SERVICE = "com.mivorio.dev588280.app927269.audio.action.START";

    /**
     * A preference file separate from the activity's getPreferences store, which holds scroll and
     * playback state. It keeps the repeat and shuffle modes.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.mivorio.dev588280.app927269.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, as listIndex for
     * refreshPlaylistView to restore. With a playlist it also stores the playback state name and
     * current index. Nothing is written while layoutManager is null.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            // save scroll position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    // save playback position and play/pause state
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
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns true when no TelephonyManager is available, and false only for PHONE_TYPE_NONE. It
     * gates the ringtone menu entry and the ringtone request.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        boolean result = true;
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            result = (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Inflates the control stub, wires the click listeners and the list, and restores saved
     * fields. It then builds the playlist one of two ways: it asks the manager service to load the
     * list when the list is expandable, or builds it at once from resources when it is not. If the
     * manager is already busy, it only reflects that state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        long playlistExpirationMillisecs;
        boolean trackInfoPending;

        setToolbarTitle(R.string.Audio492658_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated root keep the id its own layout
            // gives it, instead of taking the stub's id.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            // If inflation yields nothing, the stub is hidden so no empty space remains.
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton imgButton = (ImageButton)findViewById(R.id.prev);
        if (imgButton != null) imgButton.setOnClickListener(this);

        imgButton = (ImageButton)findViewById(R.id.next);
        if (imgButton != null) imgButton.setOnClickListener(this);

        imgButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imgButton != null) imgButton.setOnClickListener(this);

        imgButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imgButton != null) imgButton.setOnClickListener(this);

        // Assumes the layout contains the recycler, since the result is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppNames.getIndex(this);

        trackInfoPending = false;
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, used as the default maximum age of a saved
        // playlist.
        playlistExpirationMillisecs = 1000 * 60 * 60 * 24; // 24 hours

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores lastBadUrl from the same key onSaveInstanceState writes, so a stream whose
            // metadata failed is not fetched again after rotation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a metadata fetch was in progress when the activity was
            // destroyed.
            trackInfoPending = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service connects, and refreshPlayerUi keeps it
            // while no service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent inIntent;
        inIntent = getIntent();
        if (inIntent != null) {
            autoPlayTrack = inIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = inIntent.getBooleanExtra("fromNotification", false);
        }

        // no auto-play by default
        playFirstPending = false;

        // When the manager is idle, the activity decides here. An expandable list is loaded with
        // max age 0 if track info was showing or pending, and with 24 hours otherwise. A fixed
        // list is built directly from the four string arrays with the saved modes.
        if (!Audio492658_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio492658_track_types, R.array.Audio492658_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(((showingTrackInfo || trackInfoPending) ? 0 : playlistExpirationMillisecs));
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio492658/playlist_927269_588280_492658";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio492658_track_files, R.array.Audio492658_track_titles,
                        R.array.Audio492658_track_descriptions, R.array.Audio492658_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getSavedShuffleMode();
                tracksBuilder.repeatMode = getSavedRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();
                // A resource-built list is shown at once, with no broadcast round trip.
                refreshPlaylistView();
            }
        } else {
            // A busy manager will deliver its result by broadcast later. Expandability is
            // recomputed only on a fresh launch, since a restored bundle already carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio492658_track_types, R.array.Audio492658_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio492658_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Cancels any running metadata task, stops the blinker and drops the service reference.
     * Unbinding and unregistering have already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * The binder is expected to be a ServiceBinder whose serviceRef yields the AudioService. The
     * UI is refreshed first, and the blinker starts if the service is paused on this list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            audioServiceBound = true;
            refreshPlayerUi();
            if ((audioService != null) && isPlaylistActive() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (progressBlinker != null)
                    progressBlinker.start();
            }
            // make sure the player always has a valid playlist if possible
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service list gets this playlist with auto-start off, so the
                // service has something to play without starting it.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    boolean servicePlaylistIsSame = playlist.isSameAs(serviceList);
                    // When both hold the same list, the activity adopts the service's instance and
                    // points the adapter at it. From then on cursor and mode changes here affect
                    // the object the service plays.
                    if (servicePlaylistIsSame) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Auto-play follows the same stopped-or-paused-elsewhere rule as
                // refreshPlaylistView. playFirstPending starts track 0 without checking the
                // service state.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Indicators are redrawn from the stored modes after the service list may have been
            // adopted.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the bound flag is cleared, and the audioService reference stays set.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * On connect it stores the cache service, sets its current file to audio_cache.dat, and asks
     * it to merge this activity's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMerge("Audio492658_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    // blinks the current time while paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time label and then flips titleBlinkVisible, so
        // consecutive ticks alternate.
        @Override
        public void run()
        {
            if (currentTimeView == null) return;
            if (titleBlinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            titleBlinkVisible = !titleBlinkVisible;
        }
    });

    /**
     * Updates the seek bar and time label from the service position, and reposts itself every 1000
     * ms while the service reports playing. Once playback stops, no further update is scheduled.
     * refreshPlayerUi starts the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    // A position of -1 means none. SeekBar clamps it to its minimum, and the label
                    // shows 0:00.
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Null is never new. A URL equal to lastBadUrl already failed, so it is not fetched again.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * True only with a cache service, a non-empty name, and a file that exists at the path the
     * service reports for that name.
     */
    private boolean isCachedFileAvailable(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Clears the task and item first, since the fetch has finished. The UI work is posted to the
     * handler: it removes progress dialog 3, builds the title and listener statistics, and opens
     * dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    Audio492658.this.removeDialog(3);
                    // The comparison is by reference against ShoutcastInfo.empty(), which is what
                    // the already-failed path passes, so that path shows only the title. For
                    // example, title "Radio" and song "Song" give "Radio", two line separators,
                    // then "Song".
                    if ((shoutcastInfo != null) &&
                            (shoutcastInfo != ShoutcastInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        String infoText;
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            infoText = item.title + newline + newline +
                                    shoutcastInfo.getSongTitle();
                        } else {
                            infoText = item.title;
                        }
                        trackInfoTitle = infoText;
                        // Online status, listener counts, peak, maximum and bitrate are joined
                        // with the platform line separator into one block for the Shoutcast
                        // section.
                        trackInfoShoutcast =
                                getString((shoutcastInfo.online != 0) ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        newline +
                                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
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
     * Forces the label visible after stopping, so the blinker cannot leave the time hidden.
     */
    private void stopTitleBlink()
    {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebinds the seek bar every time. With no service or an inactive playlist, it resets to an
     * idle disabled state. Otherwise it sets maximum and progress from the service, fills both
     * time labels, starts the updater while playing, and attaches the seek listener.
     */
    private void refreshPlayerUi()
    {
        // get the seekbar where we will display the song pos
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar == null) return;
        int pos;
        String label;

        if (audioService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            // With no service yet and a restored status text, that text is kept. Once a service
            // exists, the idle title becomes "no track".
            if (audioService != null || statusText == null) {
                setTrackTitle(getString(R.string.no_track));
            }
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // the playlist is active
        seekBar.setEnabled(true);
        // Without a track the bar is enabled but left at 0, and the labels keep their previous
        // values.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // show the title of the playing song
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                // don't overwrite preparing/buffering message displayed by
                // service
                setTrackTitle(audioService.getNowPlayingText());
            }
            pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                label = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
                label = "0:00";
            }
            setCurrentTime(label);
            pos = audioService.getDuration();
            // For example, a duration of 185000 is passed to TimeFormatter.format; -1 shows 0:00.
            label = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
            setTotalTime(label);
            // start the periodic update timer
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Only user drags seek, and only while this list is active. The time label follows the
        // drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int seekPos, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlaylistActive()) {
                        audioService.seekTo(seekPos);
                    }
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The three view getters cache their lookup. onStop clears trackTitleView and seekBar, so they
     * are looked up again after a restart.
     */
    private TextView getCurrentTimeView()
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        return currentTimeView;
    }

    private void setCurrentTime(String text)
    {
        TextView view = getCurrentTimeView();
        if (view != null) {
            view.setText(text);
        }
    }

    private TextView getTotalTimeView()
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        return totalTimeView;
    }

    private void setTotalTime(String text)
    {
        TextView view = getTotalTimeView();
        if (view != null) {
            view.setText(text);
        }
    }

    private TextView getTrackTitleView()
    {
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        return trackTitleView;
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the instance
     * state bundle.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        TextView view = getTrackTitleView();
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Publishes the current list through the manager's static setter and then asks the manager to
     * write it to the JSON file. The matching PLAYLIST_SAVED broadcast has no handler body.
     */
    private void savePlaylist()
    {
        Intent startIntent = new Intent("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.action.SAVE", null,
                this, Audio492658_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492658_playlist.json");
        Audio492658_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Background task that reconciles the cache service's records with files on disk and with the
     * player's state, track by track. Its activity field must be set before execute, because
     * doInBackground dereferences it at once. It returns a Boolean telling onPostExecute whether
     * to redraw.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio492658 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Audio492658 thisActivity = activity;
            // With no playlist or no cache service there is nothing to reconcile, and the result
            // is false.
            if (thisActivity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return false;
            }
            boolean modified = false;

            // Storage availability decides whether cached flags may stay set, and the
            // auto-download setting decides whether queued items are started.
            boolean doCaching = CacheSettings.isStorageAvailable();
            boolean doQueueing = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // The service's current item is used for matching only when the service plays this
                // list. Otherwise AudioItem.empty() takes its place.
                AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int i, trackCount;
                trackCount = activity.playlist.size();
                for (i = 0; i < trackCount; ++i) {
                    // Checking for cancellation on each pass lets onStop's cancel(true) end a long
                    // list early.
                    if (isCancelled()) break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    String url = item.url;
                    boolean isCurrentItem = item.matches(currentItem);

                    // Only URLs the cache service already knows about are reconciled here.
                    if (activity.audioCacheService.isLoaded(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        // A flagged item whose file is missing, or whose storage is unavailable,
                        // loses its flag. An unflagged DOWNLOADED item gains the flag if its file
                        // exists, and otherwise falls back to NONE.
                        if (cacheItem.cached) {
                            if (!(doCaching && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                activity.audioCacheService.setFlag(url, false);
                                modified = true;
                            }
                        } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                            // clear flag if file was deleted
                            if (doCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                activity.audioCacheService.setFlag(url, true);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }
                        CacheItem.CacheState itemState = cacheItem.status;

                        // make sure any queued file is started, if the setting is on
                        if (doQueueing && itemState == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.url);
                            }
                        } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                            if (!isCurrentPlaylist || !isCurrentItem) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                    }

                    // The service's current track takes STREAMING, PLAYING or PAUSED from the
                    // player. When the player is in none of these states, continue skips marking
                    // the list modified.
                    if (isCurrentPlaylist && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                        } else {
                            continue;
                        }
                        modified = true;
                    }
                }
            } else {
                // without a player only the cache flags are checked
                int i, trackCount;
                trackCount = activity.playlist.size();
                for (i = 0; i < trackCount; ++i) {
                    if (isCancelled()) break;
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null) continue;
                    String url = track.url;
                    if (!activity.audioCacheService.isLoaded(url)) continue;
                    CacheItem item2 = activity.audioCacheService.getItem(url);
                    // A flagged item stays as it is only when storage is available and its file
                    // exists. Otherwise its flag is cleared.
                    if (item2.cached) {
                        if (doCaching && activity.isCachedFileAvailable(item2.fileName)) {
                            continue;
                        }
                        activity.audioCacheService.setFlag(url, false);
                    } else {
                        // Only DOWNLOADED items are checked further. Other statuses are left alone
                        // in this branch.
                        if (item2.status != CacheItem.CacheState.DOWNLOADED) {
                            continue;
                        }
                        // clear flag if file was deleted
                        if (doCaching && activity.isCachedFileAvailable(item2.fileName)) {
                            activity.audioCacheService.setFlag(url, true);
                        } else {
                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                        }
                    }
                    modified = true;
                }
            }

            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            boolean modified = (Boolean)result;
            // A cancelled task leaves the UI untouched. The adapter redraws only when something
            // changed and the recycler still exists.
            if (isCancelled()) return;
            if (modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Saves the fetch-in-progress item, the failed URL, and everything dialog 2 shows. The scroll
     * offset is read from the live dialog only while it is showing; otherwise the last stored
     * value is written again.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle)
    {
        super.onSaveInstanceState(outBundle);
        if (trackInfoItem != null) {
            outBundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outBundle.putString("LastBad7Html", lastBadUrl);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    /**
     * For expandable lists it refreshes the ad, then repeats the step the manager last completed.
     * EXPANDED expands again, and SAVED reloads with a one-day age (24 * 60 * 60 * 1000 =
     * 86,400,000 ms).
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio492658_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000 /* 1 day */);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves scroll and playback state before the activity may be destroyed.
        savePlaybackState();

        instanceRetained = false;
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * task, unbinds, and unregisters the three receivers. It drops the cached title view and seek
     * bar and stops the spin, and onStart undoes each of these on the way back.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio492658_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The binding flag is checked too, because a bindService call whose connection has not
        // arrived yet still needs unbindService.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being retained across a configuration change, before the base
        // class returns its object.
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * An actionBarColor of -1 means there is no colour to apply to the control bar. themeColor is
     * passed through, and -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int themeColor)
    {
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    // hands a newly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newList)
    {
        // Callers assign playlist = newList first, so isEqualTo compares the service's list with
        // the new one. When they are equal, the index search is skipped and only the playback
        // state is copied before the handover.
        if (audioService == null || newList == null) return;
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.prepare();
            if (!serviceList.isEqualTo(playlist)) {
                // A service list that is a different playlist entirely is left alone, and the
                // method returns without handing anything over.
                if (!serviceList.isSameAs(newList)) {
                    return;
                }
                int index = serviceList.getCurrentIndex();
                // The service list's index is kept when it still points at the service's current
                // item. Otherwise the item is searched for in the new list, first by item and then
                // by URL. For example, if the playing track moved from row 4 to row 6, indexOf
                // returns 6 and the new list's cursor becomes 6.
                if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newList.indexOf(currentItem);
                        if (index == -1) {
                            index = newList.indexOfUrl(currentItem.url);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newList.isValidIndex(index)) {
                    newList.setCurrentIndex(index);
                }
            }
            newList.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newList);
        audioService.startIndex = 0;
    }

    /**
     * Handles the manager's outcomes. isBound is computed before the local playlist is replaced:
     * it is true when the service has no list or holds the same list as the old local copy, and
     * then the new list is handed to the service as well.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isBound = false;
            if ("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                isBound = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist()
                                .isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newList = Audio492658_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The stored repeat and shuffle modes replace whatever modes the loaded list
                    // carried.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The freshly loaded list is saved back through the manager.
                    savePlaylist();

                    // if the list was already bound to the player, update it there
                    if (isBound) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if ((audioService != null) && isPlaylistActive() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }

                }
            } else if ("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved list is rebuilt from the resources through expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isBound = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist()
                                .isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newList = Audio492658_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // if the list was already bound to the player, update it there
                    if (isBound) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spin stops after any expansion result, even when the manager provided no
                // list.
                stopRefreshSpin();
            } else if ("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable shadows the field of the same name. The status extra is
                // parsed with valueOf, and only ERROR_EXPANDING has an effect: stopping the spin.
                String statusText = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reads the player type, binds the audio service unless already bound or binding, and
     * registers each receiver whose field is null (onStop nulls them). It then refreshes the
     * player UI, which shows the idle state until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter;
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent startIntent = new Intent(ACTION_START_SERVICE,
                    null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            // BIND_AUTO_CREATE creates the service if it is not running. audioServiceConnection
            // receives the binder.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track change and error broadcasts from the audio
            // service all go to AudioServiceReceiver.
            filter = new IntentFilter("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED");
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
            // Results of setting a ringtone, notification or alarm sound arrive here.
            filter = new IntentFilter("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // All five playlist manager outcomes go to PlaylistManagerReceiver.
            filter = new IntentFilter("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev588280.app927269.Audio492658.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * For dialog 2 it fills the stored fields, hiding the heading, divider and text of any empty
     * field. For dialog 3 it starts the metadata fetch: Shoutcast for live streams whose URL has
     * not failed before, an asset file descriptor for bundled files, and a remote fetch otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title is replaced by the track_has_no_title string.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View label, line;
                    label = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (label != null) label.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) label.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (label != null) label.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) label.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (label != null) label.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) label.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null) label.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) label.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (label != null) label.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out, since
                                // a scroll applied before layout would be clamped.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (label != null) label.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    boolean isRemote = item.type.isLiveStream();
                    if (isRemote) {
                        // A URL equal to lastBadUrl skips the network fetch and goes straight to
                        // the title-only display.
                        if (isNewUrl(item.url)) {
                            trackInfoItem = item; // set here in case of restart from orientation change
                            MetadataTask.Listener callback = new MetadataTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    // The null-result case is already explained above. A non-null
                                    // info goes straight to showTrackInfo.
                                    if (info == null) {
                                        // A null result records this URL in lastBadUrl, so
                                        // isNewUrl skips the fetch for it next time.
                                        lastBadUrl = item.url;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            ShoutcastInfoTask task =
                                    new ShoutcastInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item; // set here in case of restart from orientation change
                        MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Fields are reset, and any missing metadata falls back to the
                                // item's own title and empty strings before dialog 2 opens.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = (info != null && info.getTitle().length() > 0) ? info.getTitle() : item.title;
                                trackInfoArtist = info != null ? info.getArtist() : "";
                                trackInfoAlbum = info != null ? info.getAlbum() : "";
                                trackInfoYear = info != null ? info.getYear() : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the item URL. For
                                // example, folder "music" and "a.mp3" give "music/a.mp3", while an
                                // empty or null folder gives "a.mp3".
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio492658.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is dismissed at once.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio492658.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Creates the two managed dialogs. Dialog 2 inflates trackInfoView, which onPrepareDialog
     * fills, and its OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog whose cancel stops the fetch. removeDialog(3) elsewhere discards it, so each
     * showDialog(3) creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and clears its
                        // item, so it is not resumed after recreation.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the list menu, shows share as an action when enabled, and keeps refresh only when
     * needRefreshAction is set. A spin requested earlier starts here, once refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends with the base class's three-argument overload, passing this inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Every broadcast is ignored while this playlist is not the one the service plays, so another
     * list's playback does not change this screen. STATE_CHANGED maps each playback state to
     * buttons, blinker and title, then redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            int pos;
            String nowPlayingText;
            RecyclerView.Adapter adapter;
            if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE");
                int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must hold a PlaybackState constant name, because valueOf throws
                // on a missing or unknown name.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateName);
                switch (audioState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio492658.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // When stopped, the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button appears during preparation already, and the position
                        // resets to 0:00.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // A full refresh sets the duration and restarts the one-second position
                        // updater.
                        Audio492658.this.refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                }
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    pos = intent.getIntExtra("com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". If the service has stopped and the title shows
                // something else, the title is blanked, which matches the Stopped state handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action)) {
                // Error messages from the service take the title slot. A missing message leaves
                // the title unchanged.
                nowPlayingText = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
                if (nowPlayingText != null) {
                    setTrackTitle(nowPlayingText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // results of the ringtone service are not shown
            if ("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
     * value. Callers pass RingtoneManager constants here, not the activity's 1, 2 and 3 codes.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int ringtoneTypeNameResId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeNameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeNameResId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneTypeNameResId);
    }

    /**
     * Requires mounted external storage, a playlist, a valid index and a non-null item. It refuses
     * live streams, and ringtones on devices without phone support, each with a toast. It then
     * starts SetRingtoneService with the item, the folder and the type, and the result returns by
     * broadcast.
     */
    private void setRingtoneAfterPermissionCheck(int ringtoneType, int position)
    {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes the activity's own code (1, 2 or 3) and stores it with the track index. With the
     * storage permission already granted it proceeds at once and clears the pending fields.
     * Otherwise it shows a rationale dialog or requests the permission directly, using the same
     * code as the request code so onRequestPermissionsResult can tell the types apart.
     */
    private void setSoundWithPermission(int ringtoneType, int position)
    {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case RINGTONE_TYPE:
                    setRingtoneAfterPermissionCheck(RingtoneManager.TYPE_RINGTONE, position);
                    break;
                case NOTIFICATION_SOUND_TYPE:
                    setRingtoneAfterPermissionCheck(RingtoneManager.TYPE_NOTIFICATION, position);
                    break;
                case ALARM_SOUND_TYPE:
                    setRingtoneAfterPermissionCheck(RingtoneManager.TYPE_ALARM, position);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio492658.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                default:
                                    Audio492658.this.permissionRequestCode = -1;
                                    Audio492658.this.pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio492658.this.permissionRequestCode = -1;
                            Audio492658.this.pendingTrackIndex = -1;
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneType);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the activity's sound code, and pendingTrackIndex supplies the track.
        // Both fields are cleared afterwards, whether or not the permission was granted.
        switch (requestCode) {
            case RINGTONE_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAfterPermissionCheck(RingtoneManager.TYPE_RINGTONE, pendingTrackIndex);
                }
                break;
            case NOTIFICATION_SOUND_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAfterPermissionCheck(RingtoneManager.TYPE_NOTIFICATION, pendingTrackIndex);
                }
                break;
            case ALARM_SOUND_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAfterPermissionCheck(RingtoneManager.TYPE_ALARM, pendingTrackIndex);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * -1 in these fields means no sound request is waiting for a permission result.
     */
    private int pendingTrackIndex = -1;
    private int permissionRequestCode = -1;

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // 50 is the request code used when the write-settings screen was opened. If the grant now
        // holds and a request is pending, the flow continues with the storage permission check.
        // Otherwise the pending request is dropped.
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if ( permissionRequestCode != -1 && pendingTrackIndex != -1 ) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Set in onServiceConnected and cleared in onDestroy. Almost every playback path checks it for
     * null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Extra name for the track index carried by every play intent sent to the service.
     */
    private final static String EXTRA_TRACK_INDEX = "com.mivorio.dev588280.app927269.extra.TRACK_INDEX";

    /**
     * Builds "title (album, artist, year)" from whichever parts are present, and appends the URL
     * for remote items. Without a title it uses the URL. The result is wrapped in the listening_to
     * string. For example, "Song", album "A" and year "1999" give "Song (A, 1999)"; a null item
     * gives listening_to with an empty string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String titleLabel;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    titleLabel = title + " (";
                    if (hasAlbum) {
                        titleLabel += album;
                        if (hasArtist) {
                            titleLabel += ", " + artist;
                        }
                        if (hasYear) {
                            titleLabel += ", " + year;
                        }
                    } else if (hasArtist) {
                        titleLabel += artist;
                        if (hasYear) {
                            titleLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        titleLabel += year;
                    }
                    titleLabel += ")";
                } else {
                    titleLabel = title;
                }

                if (item.isRemote()) {
                    String urlLabel = item.url;
                    if (titleLabel.length() > 0) titleLabel += " ";
                    titleLabel += urlLabel;
                }
                result = titleLabel;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    result = item.url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * These codes serve both as the sound type passed between methods and as the permission
     * request code.
     */
    static final private int RINGTONE_TYPE = 1;
    static final private int NOTIFICATION_SOUND_TYPE = 2;
    static final private int ALARM_SOUND_TYPE = 3;

    @Override
    public void onItemClick( int position )
    {
        // Negative positions, which an adapter can report for a row without a position, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor, then fetches the item through the adapter, so nothing is sent
     * without an adapter row. When the service exists, it hands over the list with auto-start off
     * and sends play with the index. It then rebinds if the connection was lost, or refreshes the
     * UI at once.
     */
    void playTrack(int trackIndex)
    {
        AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = (adapter != null) ?
                adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(startIntent);
            // Clearing the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id selects the action, and
     * onContextItemSelected reads both back. An invalid index produces no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * An item id of -1 belongs to the base class's menus. Most groups return true themselves.
     * Download-and-play and the play groups break out of the switch and reach the shared trailing
     * calls.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_GROUP_TRACK_INFO:
                if (this.playlist == null) return true;
                // The track-info group stores the item and opens progress dialog 3, whose
                // onPrepareDialog starts the fetch.
                final AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    boolean remoteSource = audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
                return true;

            case MENU_GROUP_SHARE:
                if (!shareEnabled) return true;

                intent = null;
                String shareText = "";
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        shareText = buildTrackLabel(selectedItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                        }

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
                return true;

            case MENU_GROUP_RINGTONE:
                if (!ringtoneEnabled) return true;

                // Each sound group first needs the write-settings grant (requested through the
                // system screen when missing), then the storage permission inside
                // setSoundWithPermission.
                if (canWriteSettings()) {
                    setSoundWithPermission(RINGTONE_TYPE, itemId);
                } else {
                    requestWriteSettingsPermission(RINGTONE_TYPE, itemId);
                }
                return true;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (!notificationEnabled) return true;

                if (canWriteSettings()) {
                    setSoundWithPermission(NOTIFICATION_SOUND_TYPE, itemId);
                } else {
                    requestWriteSettingsPermission(NOTIFICATION_SOUND_TYPE, itemId);
                }
                return true;

            case MENU_GROUP_ALARM_SOUND:
                if (!alarmEnabled) return true;

                if (canWriteSettings()) {
                    setSoundWithPermission(ALARM_SOUND_TYPE, itemId);
                } else {
                    requestWriteSettingsPermission(ALARM_SOUND_TYPE, itemId);
                }
                return true;

            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist == null) return true;

                final AudioItem downloadItem = playlist.getItem(itemId);
                if (downloadItem == null || !downloadItem.isCacheable() ||
                        downloadItem.type.isLiveStream()) return true;
                // Builds a play intent for the service, wrapped in a PendingIntent with a fresh
                // request code from IdGenerator so it stays distinct from earlier ones. A second
                // pending intent, which loads the saved playlist, rides along as an extra. The
                // cache service, bound or started by intent, receives the play intent as its
                // autoplay action after the download.
                int requestCode = IdGenerator.next();
                Playlist list = playlist;
                String description = downloadItem.title;

                Intent playIntent = new Intent("com.mivorio.dev588280.app927269.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                if (list != null) {
                    playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID", list.id);
                }
                playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio492658_PlaylistManager.getKeyPrefix());
                if (description != null && !description.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", description);
                }
                Intent loadIntent = Audio492658_PlaylistManager.createLoadIntent(this, "Audio492658_playlist.json");
                PendingIntent loadPendingIntent = PendingIntent.getService(this,
                        IdGenerator.next(), loadIntent, 0);
                playIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (serviceIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                if (audioCacheService != null) {
                    audioCacheService.startDownload(downloadItem.url, false, true, serviceIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", downloadItem.url);
                    downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT", serviceIntent);
                    startService(downloadIntent);
                }
                break;
            }

            case MENU_GROUP_DOWNLOAD: {
                if (playlist == null) return true;

                AudioItem downloadItem = playlist.getItem(itemId);
                if (downloadItem == null || !downloadItem.isCacheable() ||
                        downloadItem.type.isLiveStream()) return true;

                // With a bound cache service it downloads directly. Otherwise a DOWNLOAD intent
                // with autoplay off starts the service.
                if (audioCacheService != null) {
                    audioCacheService.download(downloadItem.url);
                    return true;
                }
                intent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", downloadItem.url);
                intent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }

            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist == null || audioCacheService == null) return true;

                AudioItem cancelItem = playlist.getItem(itemId);
                if (cancelItem == null) return true;

                audioCacheService.cancelDownload(cancelItem.url);
                return true;
            }

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY2:
                playTrack(itemId);
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service plays this list and the chosen row is
                // the current track.
                if (this.playlist == null || this.audioService == null) return true;

                if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case MENU_GROUP_STOP:
                if (this.playlist == null || this.audioService == null) return true;

                if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case MENU_GROUP_RESET:
                if (this.playlist == null || this.audioService == null) return true;

                boolean modified = false;
                // The current active track is rewound to 0 and its stored progress cleared. For
                // any other track only the stored progress is cleared, which needs a cache
                // service. The rows redraw only if something changed.
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                    }
                    modified = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                    modified = true;
                }
                if (modified) {
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case MENU_GROUP_DELETE_FILE:
                if (this.playlist == null) return true;

                AudioItem deleteItem2 = playlist.getItem(itemId);
                if (deleteItem2 == null) return true;

                // Deletes through the bound cache service when available, and otherwise through a
                // DELETE intent to the service.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(deleteItem2.url);
                } else {
                    intent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", deleteItem2.url);
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Menu group ids. onCreateContextMenu adds items in groups 1, 2, 3, 4 and 6, and
     * onContextItemSelected switches on all of these.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private final static int MENU_GROUP_ALARM_SOUND = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_PLAY2 = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_RESET = 18;
    private final static int MENU_GROUP_DELETE_FILE = 19;
}
