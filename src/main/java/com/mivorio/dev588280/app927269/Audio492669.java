/*
 * Runs an audio playlist screen: a list of tracks, a control bar with play, pause, previous, next,
 * shuffle and repeat, and per-track context actions. Playback runs in a bound AudioService, which
 * the activity drives partly through direct calls and partly through intents sent with
 * startService. Playlist loading, saving and expanding go to Audio492669_PlaylistManager, and
 * setting a track as a system sound goes to SetRingtoneService. Results from these services come
 * back as local broadcasts to three receivers registered in onStart and removed in onStop. The
 * activity and the service share the `playlist` object, kept in step by onServiceConnected and
 * syncServicePlaylist. Shuffle and repeat modes persist in shared preferences.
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

public class Audio492669 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstStart = true;

    /**
     * Checks whether the parent activity's theme is available
     */
    private static MivorioActivity.AnalyticsHelper themeChecker = new MivorioActivity.AnalyticsHelper();

    /**
     * Starts at 0xffffffff and is replaced in onCreate with AppNames.getIndex(this). It is only
     * read as the argument to AppNames.getName, which builds the share text when no track text is
     * available.
     */
    int appNameResId = 0xffffffff;

    /**
     * Remember the type of permission we requested so we can use it
     * after we get permission from the user; -1 if no request pending
     */
    private int permissionRequestType    = -1;
    /**
     * Playlist position that goes with permissionRequestType. The two are always set together and
     * reset to -1 together once a request is granted, refused or cancelled. onActivityResult
     * resumes a request only when both differ from -1.
     */
    private int permissionItemIndex      = -1;

    /**
     * Flag for handling refresh
     */
    private boolean needRefresh;

    /**
     * Handle notification from service
     */
    private AudioServiceReceiver serviceReceiver;

    /**
     * Handle broadcasts from the playlist manager
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handle broadcasts from the ringtone service
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Player type read from the podcast preferences
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the shown
     * toast instead of queuing a second one behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause, previous and next buttons and the time and title texts, and for
     * the shuffle and repeat indicators when their mode is active. applyToolbarTheme recomputes
     * it.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for inactive indicators. applyToolbarTheme first copies primaryColor into it, then
     * replaces it with ThemeUtils.getInactiveColor when the toolbar_theme attribute resolves.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * Assigned only when onToolbarSwatchReady receives a color other than 0xffffffff, and then
     * used as the background of the music control bar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, even when the title view was missing. It is saved in the
     * instance state and restored in onCreate. The service receiver and updatePlaybackUi compare
     * it with the no_track string to decide whether to overwrite the title.
     */
    private String statusText;

    /**
     * Flag to indicate that we can show the "Ringtone" item in the context menu
     */
    private boolean ringtoneEnabled = false;

    /**
     * Flag to indicate that we can show the "Notification Sound" item in the context menu
     */
    private boolean notificationEnabled = false;

    /**
     * Flag to indicate that we can show the "Alarm Sound" item in the context menu
     */
    private boolean alarmEnabled = false;

    /**
     * Flag to indicate that we can show the "Share" item in the context menu
     */
    private boolean shareEnabled = true;

    /**
     * Flag to indicate that we can show the "Share" icon in the toolbar
     */
    private boolean shareMenuEnabled = true;

    /**
     * Listen for notifications from the audio service
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cache some of the controls
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily in setCurrentTime. The blinker toggles its visibility, and stopTitleBlink
     * always leaves it visible.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * updatePlayPauseButtons keeps exactly one of playButton and pauseButton visible. Each view is
     * found on first use if it is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set in onCreate and assumed non-null after that. Several methods call recycler.getAdapter()
     * without checking recycler itself.
     */
    protected RecyclerView recycler;

    /**
     * Layout manager for the list view
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item for refresh action
     */
    private MenuItem refreshMenuItem;

    /**
     * Set to true if we should show the progress spinner when opening the options menu
     */
    private boolean progressWhenReady;

    /**
     * Reference to playlist
     */
    private Playlist playlist;

    /**
     * Indicate whether the audio service is running and bound
     */
    private boolean serviceBound = false;

    /**
     * Keep track of this activity's binding to the audio service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. Later code checks audioService
            // for null before using it, and updatePlaybackUi copes with a null service.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();

            // Remember when we've bound successfully
            serviceBound = true;

            // The controls are refreshed before the playlist is reconciled below, so the seek bar
            // and buttons reflect the service even when this activity has no playlist yet.
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                // If the service is paused, make the blinker start after we're bound to it
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSameAs ours, the activity adopts the service's object so both share one current
            // index and state. If the service's playlist is non-empty but different, nothing is
            // swapped. If the service has none or an empty one, it receives ours.
            if (playlist != null && audioService != null) {
                // Reload service playlist if we can
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist) {
                        // Use the service's copy of the same playlist
                        playlist = servicePlaylist;
                        // The startIndex = 0 plus setAutoStart(false) pair also appears in
                        // playTrack and in the pause, stop and restart context actions, wherever
                        // the activity hands the service a track without starting it here.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service is probably not running (and could have been killed by the
                    // system).  Set its playlist anyway.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track requested by the launching intent plays only if the service is stopped,
                // or paused on a different playlist, so a track already playing is not
                // interrupted. Example: autoPlayTrack 3 while the service plays this same playlist
                // leaves playback alone. In every case the value resets to -1, so it is used at
                // most once.
                if (autoPlayTrack >= 0) {
                    // Start playing this track requested via notification
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // Start the playlist from the beginning
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Make sure that the shuffle and repeat indicators show the correct states
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared. audioService keeps its reference and serviceBinding is
            // left as it is, so onStart does not issue another bind until onStop has reset
            // serviceBinding.
            serviceBound = false;
        }
    };

    /**
     * Set in onServiceConnected and cleared in onDestroy. Every use in this class checks it for
     * null first or goes through isPlayingCurrentPlaylist.
     */
    private AudioService audioService;


    private boolean cacheBound = false;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // Same binder pattern as the audio connection. Here cacheService is used right away,
            // with no null check.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file and then requests a merge with this activity's own
            // cache file, in that order.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMerge("Audio492669_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache loader state is dropped together with the bound flag, since it belongs to
            // the service that went away.
            cacheState  = null;
        }

    };

    private CacheLoader cacheState;

    private AudioCacheService cacheService;

    /**
     * Each tick of the blink timer flips currentTimeView between VISIBLE and INVISIBLE. Example:
     * blinkState false hides the view and sets the flag true, and the next tick shows it again. It
     * is started when the service reports Paused and stopped by stopTitleBlink.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    private boolean blinkState;

    /**
     * Created with the activity, so it posts to the main thread. The metadata callbacks use it to
     * close and open dialogs from wherever they run.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and current time once, then schedules itself again on the seek bar
     * every 1000 ms for as long as the service reports isPlaying. When playback stops, the chain
     * ends on its next run.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                // Update the progress bar and current time
                int position = audioService.getPosition();

                // A position of -1 from the service is passed to setProgress unchanged, but the
                // text shows "0:00" instead of a formatted -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Keep the progress slider going
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private int rotation = -1;

    /**
     * Track to play automatically, passed in the launching intent; -1 if none
     */
    private int autoPlayTrack = -1;

    /**
     * Set if we're in the middle of refreshing the playlist
     */
    private boolean refreshPending;

    /**
     * Handle broadcast from service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Event name for this activity type
     */
    private static String getEventName()
    {
        // Create an event name consisting of the app type in lowercase letters
        // followed by _event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Return the appropriate string for a sound type
     */
    private String getSoundTypeName(int type)
    {
        // Maps a RingtoneManager type to its display label for error toasts. Any type other than
        // ringtone, alarm or notification throws IllegalArgumentException. The callers in this
        // class pass only those three constants.
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return getString(resId);
    }

    /**
     * Return the name of the Activity for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The toolbar title resource also serves as the analytics title, so the two stay the same.
        return getString(R.string.Audio492669_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    /**
     * Build the "listening to" text for the given track
     *
     * @param currentTrack The track to describe
     * @return The share text
     */
    private String buildNowPlayingText(AudioItem currentTrack)
    {
        // Builds "title (album, artist, year)" and leaves out empty parts, then appends the URL
        // for remote items. Example: title "Song", empty album, artist "Band", year "1999" gives
        // "Song (Band, 1999)". With no title, the URL alone is used, and a null item gives an
        // empty value. The result is always wrapped in the listening_to template.
        String titleText = "";
        if (currentTrack != null)
        {
            // First the title...
            String trackTitle = currentTrack.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                // ...then any other common elements that we can use...
                String album = currentTrack.album;
                String artist = currentTrack.artist;
                String year = currentTrack.year;

                boolean needAlbum = (album != null && album.length() > 0);
                boolean needArtist = (artist != null && artist.length() > 0);
                boolean needYear = (year != null && year.length() > 0);
                // The brackets are added only when at least one of album, artist or year is
                // non-empty, so a bare title gets no "()".
                boolean needArtistText = (needAlbum || needArtist || needYear);

                if (needArtistText)
                {
                    trackTitle += " (";
                    if (needAlbum)
                    {
                        trackTitle += album;
                        if (needArtist)
                        {
                            trackTitle += ", " + artist;
                        }
                        if (needYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (needArtist)
                    {
                        trackTitle += artist;
                        if (needYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (needYear)
                    {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                titleText = trackTitle;

                // The URL is added only on this branch, where a title exists. The untitled branch
                // below already uses the URL as the whole text.
                if (currentTrack.isRemote())
                {
                    if (titleText.length() > 0)
                    {
                        titleText += " ";
                    }
                    titleText += currentTrack.url;
                }
            }
            else
            {
                String tempTitle = currentTrack.url;
                if (tempTitle != null && tempTitle.length() > 0)
                {
                    titleText = currentTrack.url;
                }
            }
        }

        // The template is applied even when titleText is empty, so the returned string still holds
        // the template's fixed text.
        return getString(R.string.listening_to, titleText);
    }

    /**
     * Type codes 1, 2 and 3 mean ringtone, notification and alarm. They match the context menu
     * group ids and are reused as the permission request code. The request is stored first so
     * onRequestPermissionsResult knows which item and type to finish with. When storage permission
     * is already granted, the sound is set right away and the stored state is cleared.
     */
    private void handleStoragePermission(int type, int index) {
        // Remember the request until the permission is resolved
        permissionRequestType    = type;
        permissionItemIndex      = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain to the user why we need to write the permission.
                String msg = getString(R.string.file_save_permission_request);
                // With the rationale shown, the positive button issues the real request using the
                // stored type as request code. Negative, any other button, or cancelling drops the
                // pending request.
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio492669.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestType = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {
                // The request code is the type, which lets onRequestPermissionsResult switch on it
                // without reading permissionRequestType.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request finished synchronously, so the stored state is cleared here. No callback
            // will do it.
            permissionRequestType = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Ask the ringtone service to set the given track as a ringtone, notification or alarm sound
     */
    private void setAsSound(int index, int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid index with a
        // non-null item, not a live stream, and phone support for ringtones. Each failed check
        // shows a toast and returns. On success the work goes to SetRingtoneService, whose outcome
        // comes back as RINGTONE_SET or ERROR broadcasts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony. Notification and alarm sounds are
                    // still allowed on devices whose phone type is NONE.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item itself, the playlist folder (needed to locate
                    // files inside a subfolder) and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    // Callback from the playlist adapter when a track is tapped
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as -1 are ignored, so a click on a row that no longer has an
        // adapter position does nothing.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Callback from the playlist adapter to build a track's context menu
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id encodes the playlist position, which
        // onContextItemSelected reads back through getItemId. The info entry (group 6) is added
        // only when the item exists. With the initial field values, ringtone, notification and
        // alarm are off and share is on.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and telephony, matching the check that
            // setAsSound makes later.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * See if the parent activity can be reached with the material theme
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper with the "material" theme name. The helper is shared by
        // all instances of this activity.
        return themeChecker.isParentReachable(this, "material") ;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void applyToolbarTheme(int toolbarColor) {
        // 0xffffffff means no color was supplied. primaryColor then comes from the toolbar theme's
        // text color, or keeps its previous value if that attribute does not resolve.
        // secondaryColor is derived from primaryColor, so primaryColor must be settled first. The
        // shuffle and repeat indicators are tinted with the secondary color here, and
        // updateShuffleIndicator and updateRepeatIndicator retint them according to mode.
        if (toolbarColor == 0xffffffff) {
            // No color given; use the toolbar theme's color if there is one
            int fallbackToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (fallbackToolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, fallbackToolbarTheme));
            }
        } else {
            primaryColor = toolbarColor;
        }

        // Secondary color derived from the toolbar theme
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarSwatchColor) {
        // The swatch background is applied only for a real color. The swatch color is always
        // passed on, so a 0xffffffff swatch makes applyToolbarTheme fall back to the theme.
        if (toolbarColor != 0xffffffff) {
            this.toolbarColor = toolbarColor;

            // Set music control background color to the toolbar color
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(toolbarSwatchColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and playlist state on every pause, so refreshList can
        // restore the position when the activity returns.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Every playback command is sent as a startService intent to the service's own class, even
        // though the service is bound. A command is dropped silently while audioService is null.
        if (view != null) {
            int id = view.getId();
            boolean updateTitle = false;

            if (id == R.id.play) {
                // Make sure the service is running before we start manipulating it
                if (audioService != null) {
                    // Set the track to either the current track or the first one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    updateTitle = true;
                }
            } else if (id == R.id.pause) {
                // Make sure the service is running before we start manipulating it
                if (audioService != null) {
                    // Serialize commands through the service
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Make sure the service is running before we start manipulating it
                if (audioService != null) {
                    // Serialize commands through the service
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this playlist is playing, previous and next are service commands.
                // Otherwise they only move the local cursor and redraw the list, so the next play
                // press starts from the chosen row.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Move the track back so the user can start here if they click play
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes. The toast text passed in also confirms
                // the new state to the user.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF. Example: a tap while at
                // ONE_TRACK selects ALL_TRACKS and shows repeating_all_songs.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    default:
                        break;
                }
            }

            if (updateTitle) {
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateContextMenu. A -1 id goes straight
        // to super. Any case that breaks out of the switch still ends in return true, so only
        // groups with no case reach super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need WRITE_SETTINGS (asked for through the system screen
                // when missing), then storage permission. Both paths end in setAsSound.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Builds a plain-text ACTION_SEND intent for the chosen row. An intent is
                        // started only when both the playlist and the item exist. Otherwise a
                        // toast explains the problem.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String shareText = buildNowPlayingText(item2);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppNames.getName(this, appNameResId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null
                                && item2.isCacheable()
                                && !item2.type.isLiveStream()) {
                            // Download and play. A play intent for AudioService carries the index,
                            // playlist id, manager action prefix, optional title, and a
                            // PendingIntent that reloads the saved playlist. It is wrapped in a
                            // PendingIntent that the cache service fires after downloading. Fresh
                            // request codes from IdGenerator keep these PendingIntents from being
                            // merged with earlier ones of the same kind.
                            int id = IdGenerator.next();
                            Playlist p = playlist;
                            String title = item2.title;
                            Intent notificationIntent = new Intent("com.mivorio.dev588280.app927269.audio.action.PLAY",
                                    null, this, AudioService.class);
                            notificationIntent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);
                            notificationIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                notificationIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID",
                                        p.id);
                            }
                            notificationIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio492669_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                notificationIntent.putExtra("com.mivorio.dev588280.app927269.extra.TITLE", title);
                            }

                            // Also load the playlist if it can't be loaded by the service itself
                            Intent loadIntent = Audio492669_PlaylistManager.buildLoadIntent(this,
                                    "Audio492669_playlist.json");
                            PendingIntent playListLoadIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);
                            notificationIntent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT",
                                    playListLoadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, id,
                                    notificationIntent, 0);
                            if (pendingIntent != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // an explicit DOWNLOAD intent starts AudioCacheService with the
                                // same PendingIntent and AUTOPLAY set to true.
                                if (cacheService != null) {
                                    // Load the item then play it via pendingIntent
                                    cacheService.startDownload(item2.url, false, true,
                                            pendingIntent);
                                } else {
                                    // Make sure the service is running before we manipulate it
                                    Intent intent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item2.url);
                                    intent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null
                                && item2.isCacheable()
                                && !item2.type.isLiveStream()) {
                            // Download only, with AUTOPLAY false. Streams and items that are not
                            // cacheable are skipped.
                            if (cacheService != null) {
                                cacheService.download(item2.url);
                                return true;
                            } else {
                                // Make sure the service is running before we manipulate it
                                Intent intent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item2.url);
                                intent.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service. There is no intent-based
                    // fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.url);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.type.isLiveStream();

                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // that dialog reads pendingItem to decide which metadata fetch to
                            // start.
                            pendingItem     = item2;

                            showDialog(3);
                        }
                    }
                    return true;

                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:
                    // Pause and stop affect only the row that is the service's current track
                    // within the same playlist. A long press on any other row leaves playback
                    // alone.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    // Restart: on the current track, the service seeks to 0 and the cached
                    // progress resets. On another track, only the cached progress resets, and only
                    // if the cache service is bound. The list is redrawn so the progress display
                    // updates.
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file, either directly on the bound service or through a
                    // DELETE intent to AudioCacheService.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.url);
                                return true;
                            } else {
                                // Make sure the service is running before we manipulate it
                                Intent intent = new Intent("com.mivorio.dev588280.app927269.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", item2.url);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onStart registers the three receivers, which all go through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar
        setToolbarTitle(R.string.Audio492669_activity_title);

        // Swaps the stub for the music controls layout. View.NO_ID leaves the inflated root with
        // the id from its own layout.
        ViewStub vsm = (ViewStub)findViewById(R.id.music_controls);
        if (vsm != null) {
            vsm.setLayoutResource(R.layout.music_controls);
            View view = null;
            vsm.setInflatedId(View.NO_ID);
            view = vsm.inflate();
            if (view == null) {
                vsm.setVisibility(View.GONE);
            }
        }

        // Set up click listeners
        if (playButton == null) {
            // Buttons are looked up only if still null, since the same fields are also filled
            // lazily by updatePlayPauseButtons.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list uses a fixed-size RecyclerView with a vertical LinearLayoutManager. The adapter
        // is attached later by refreshList.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Replaces the 0xffffffff "not set" value before appNameResId is used for the share
        // fallback text.
        if (appNameResId == 0xffffffff) {
            appNameResId = AppNames.getIndex(this);
        }

        boolean wasShowingTrackInfo = false;
        // Restores the track info dialog contents and the menu flags from the keys written in
        // onSaveInstanceState. A pending info fetch counts as showing track info, which turns off
        // the one-day age limit on the saved playlist below.
        if (savedInstanceState != null) {
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may name a track to start. -1 means none, and the value is
            // consumed in onServiceConnected or refreshList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // Three cases. If the manager is idle and the playlist is fixed, it is built here from
        // resource arrays. If the manager is idle and the playlist can be expanded, the saved copy
        // is requested, limited to one day old. If the manager is busy, the expandable flag is
        // recomputed only on a fresh start, and the spinner shows when an expansion is running.
        if (!Audio492669_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio492669_track_types,
                    R.array.Audio492669_track_files);

            if (!playlistExpandable) {
                // The playlist is fixed, so build it directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio492669/playlist_927269_588280_492669";
                expander = expander.fromResources(this, R.array.Audio492669_track_files,
                        R.array.Audio492669_track_titles,
                        R.array.Audio492669_track_descriptions,
                        R.array.Audio492669_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, the same id that expandPlaylist gives
                // its playlist.
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshList();
            } else {
                // The playlist can be expanded; load the saved copy
                needRefresh = true;

                // The age limit only applies when not showing track info
                loadPlaylist(wasShowingTrackInfo ? 0 : ONE_DAY_MILLISECS);
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio492669_track_types,
                        R.array.Audio492669_track_files);
            }

            if (Audio492669_PlaylistManager.isExpanding(this)) {
                // We already have a loading request in process
                startRefreshSpinner();
            }
        }

        // Use volume buttons to control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display the bottom banner
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies theme-based tints right away. onToolbarSwatchReady applies them again once a
        // swatch color is known.
        applyToolbarTheme(0xffffffff);
	}

    /**
     * Root view of the track info dialog. It is inflated when dialog 2 is created and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    View trackInfoView;

    /**
     * True while dialog 2 is meant to be visible. The OK button and cancelling clear it, and it
     * survives recreation through the instance state.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the description area. It is read from the live view when state is saved and
     * applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings hold what dialog 2 displays. Each section is hidden when its string is
     * null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose metadata is being fetched. It is saved as "GettingTrackInfo" so a rotation
     * during the fetch can restore it.
     */
    AudioItem pendingItem;

    /**
     * The running fetch, kept so cancelling the progress dialog or onDestroy can stop it.
     * Callbacks set it to null when they finish.
     */
    MetadataTask pendingTask;

    /**
     * Stream URL whose server query last came back empty. isNewUrl skips querying it again.
     * volatile makes a write from any thread visible to the others.
     */
    volatile String lastBadUrl;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog, while
        // onPrepareDialog runs on every showDialog. Dialog 3 is therefore always removed after
        // use, so its prepare step, which starts the fetch, runs again next time.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;

            case 3:
                // Show an indeterminate progress while we're getting the track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and clears the pending
                // state. With no task running, the cancel only closes the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop the task if the progress dialog is cancelled
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Close the dialog
                            Audio492669.this.removeDialog(3);
                        }
                    }
                });
                return progress;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each of the artist, album, year, stream info and description sections is shown
                // with its text when the matching field is non-empty. Otherwise its heading,
                // divider and text are set to GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide artist area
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
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide album area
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
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide year area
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
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide shoutcast area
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
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                            // The scroll is posted so it runs after the dialog has laid out the
                            // description text. Scrolling earlier would be clamped to a shorter
                            // content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        // Hide description area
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
                break;

            case 3:
                // Copied to a final local so the callbacks below keep this item even after
                // pendingItem is cleared.
                final AudioItem dialogPendingItem = pendingItem;
                if (dialogPendingItem != null) {
                    if (dialogPendingItem.type.isLiveStream()) {
                        // Live streams get server information unless the URL is the one that last
                        // failed. In that case the dialog opens straight away with empty info and
                        // makes no network call.
                        if (isNewUrl(dialogPendingItem.url)) {
                            // Make sure the dialog can handle a cancel while the stream info is fetched
                            pendingItem = dialogPendingItem;
                            MetadataTask.Listener callback = new MetadataTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    // A null result, or one identical by reference to
                                    // ShoutcastInfo.empty(), marks the URL as bad so the next info
                                    // request skips the query.
                                    if (info == null || info == ShoutcastInfo.empty()) {
                                        // Remember the stream so it isn't queried again
                                        lastBadUrl = dialogPendingItem.url;
                                    }
                                    showTrackInfo(dialogPendingItem, info);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] {dialogPendingItem.url});
                        } else {
                            showTrackInfo(dialogPendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Try local metadata
                        pendingItem = dialogPendingItem;
                        MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo values) {
                                // The pending state is cleared in the callback itself, before the
                                // UI work is posted, so a later cancel of the progress dialog
                                // finds no task to cancel.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio492669.this.removeDialog(3);
                                            // A null metadata result falls back field by field to
                                            // what the playlist knows about the item. The
                                            // description always comes from the playlist.
                                            trackInfoTitle = values != null ? values.getTitle() : dialogPendingItem.title;
                                            trackInfoAlbum = values != null ? values.getAlbum() : dialogPendingItem.album;
                                            trackInfoArtist = values != null ? values.getArtist() : dialogPendingItem.artist;
                                            trackInfoYear = values != null ? values.getYear() : dialogPendingItem.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = dialogPendingItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            Audio492669.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are read through an AssetFileDescriptor. Other tracks are
                        // fetched by URL with RemoteInfoTask.
                        if (dialogPendingItem.isAsset()) {
                            AssetInfoTask task2 = new AssetInfoTask(callback);
                            pendingTask = task2;
                            try {
                                String trackFile = dialogPendingItem.url;

                                // Deal with optional subfolder for this track
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed to the asset name. Example:
                                // folder "music" and url "a.mp3" open "music/a.mp3". A null or
                                // empty folder leaves the name unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    trackFile = folder + "/" + trackFile;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(trackFile);
                                task2.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the same dialog is shown using
                                // only the playlist's own fields.
                                ex.printStackTrace();
                                // Could not open asset file
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show what the playlist knows about the track
                                            Audio492669.this.removeDialog(3);
                                            trackInfoTitle = dialogPendingItem.title;
                                            trackInfoAlbum = dialogPendingItem.album;
                                            trackInfoArtist = dialogPendingItem.artist;
                                            trackInfoYear = dialogPendingItem.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = dialogPendingItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            Audio492669.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataTask task2 = new RemoteInfoTask(callback);
                            pendingTask = task2;
                            task2.execute(new String[] {dialogPendingItem.url});
                        }
                    }
                } else {
                    // Nothing to fetch (e.g. after a configuration change)
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio492669.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Show the track info dialog for a stream
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the pending state, then posts the dialog swap to the main thread, since this can
        // be called from a metadata callback.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio492669.this.removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio492669.this.showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Fill the track info fields from the stream's server info
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // With usable server info, the title becomes the item title, a blank line, then the
        // current song title when there is one. The stream text lists online status, current and
        // unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
        // blanked so their sections hide.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Return true if the given stream is not the one that last failed
     */
    private boolean isNewUrl(String uri) {
        // A null location never counts as changed. Any location counts as changed while
        // lastBadUrl is null.
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * We've had a response to the WRITE_SETTINGS permission
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent rqData) {
        // 50 is the request code that requestWriteSettingsPermission passes to
        // startActivityForResult. The settings screen gives no useful result code, so
        // canWriteSettings is checked again. If the permission is now granted, the stored request
        // moves on to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionItemIndex != -1) {
                    handleStoragePermission(permissionRequestType, permissionItemIndex);
                }
            } else {
                // Nothing to do here if they changed their minds
                permissionRequestType = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, rqData);
    }

    /**
     * The user has asked to set the selected item as a sound, but we need permission
     * to write system settings first.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        // The request is stored before the dialog opens, because the grant arrives later through
        // onActivityResult.
        permissionRequestType    = type;
        permissionItemIndex      = index;

        // Explain to the user why we need to write the permission.
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case Dialog.BUTTON_POSITIVE:
                        // Open the system screen for the write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the system screen opens the
                        // write-settings toggle for this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev588280.app927269"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionItemIndex = -1;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled so its callback does not try to show dialogs on a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. The product fits in an int, so it is exact before it is
     * widened to long.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action in the toolbar if enabled
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only show the refresh action if the playlist can be refreshed
        if (needRefresh) {
            // refreshMenuItem is kept so the spinner can expand its action view. A spinner
            // requested before the menu existed is started here through progressWhenReady.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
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
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share text comes from the first available source: the service's now-playing text
            // (ignored if it equals no_track, plus the URL for remote items), then the playlist's
            // current item, then the app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();

                    if (index != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            // Playback state is saved before expanding, so the scroll position survives the list
            // being replaced.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // handled stays false for the shuffle items, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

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

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Sends stop to the service when bound. The item counts as handled even without a
            // service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the persisted shuffle mode. Any mode other than
        // SHUFFLE checks "off".
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = -1;

                switch (getShuffleMode()) {
                    case SHUFFLE:
                        itemId = R.id.shuffle_mode_on;
                        break;

                    case SEQUENTIAL:
                        default:
                            itemId = R.id.shuffle_mode_off;
                        break;
                }

                shuffleMenuItem = subMenu.findItem(itemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        // Same pattern for repeat: ONE_TRACK, ALL_TRACKS, or "off" for anything else.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = -1;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                repeatMenuItem = subMenu.findItem(itemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from handleStoragePermission. A grant finishes
        // the stored item with setAsSound. The stored request is cleared for every request code,
        // granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-checked when returning from the background. An EXPANDED
        // status triggers a new expansion, and a SAVED status reloads the saved copy limited to
        // one day old.
        if (playlistExpandable) {
            // See if we've got a saved playlist
            AdManager.refresh();
            PlaylistStatus result = Audio492669_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                // Reload the saved playlist
                loadPlaylist(ONE_DAY_MILLISECS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match the reads in onCreate. The scroll offset is taken from the live dialog view
        // only while the info dialog is showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Preserve the scroll position if they chose to scroll
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollViewView != null) {
                    trackInfoScrollY = scrollViewView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save state for (re)initing action bar button
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Set while a bind to the audio service is in progress
     */
    private boolean serviceBinding = false;

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from preferences on every start, so a change made elsewhere
        // takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding stops a second bindService while the first is still connecting. It is
            // only cleared in onStop.
            serviceBinding = true;

            // The bind uses the START action with player type 0. BIND_AUTO_CREATE creates the
            // service if it is not running, and onServiceConnected finishes the setup.
            Intent intent = new Intent("com.mivorio.dev588280.app927269.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Listen for notifications from the audio service
        if (serviceReceiver == null) {
            // Receivers are registered only when null. onStop unregisters them and sets them back
            // to null, so they stay paired one to one across start and stop cycles.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }

        // Listen for notification that the ringtone has been set
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listen for notification that playlist manager is loading or saving it
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev588280.app927269.Audio492669.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.Audio492669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.Audio492669.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.Audio492669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev588280.app927269.Audio492669.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls at once from whatever service reference is already held, before
        // any new bind completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it can be expanded
        if (playlistExpandable) {
            if (!Audio492669_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            // Stop any thread updating the playlist
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService is only called after a completed connection or a pending bind. Unbinding a
        // connection that was never bound throws IllegalArgumentException.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear cached controls; they are looked up again in onStart
        titleView = null;
        // seekBar is set to null so the progress runnable and the position updates stop touching
        // it while stopped. updatePlaybackUi finds it again.
        seekBar = null;

        stopRefreshSpinner();
        stopTitleBlink();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set if the playlist can be expanded and has to be saved
     */
    private boolean playlistExpandable;

    /**
     * Reload playlist from internal storage
     *
     * @param maxAgeMillis Maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver. A NOT_LOADED result falls back to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492669.PlaylistManager.action.LOAD",
                null, this, Audio492669_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492669_playlist.json");
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void refreshList() {
        // The adapter is created once and later only given the new playlist. The scroll position
        // saved by savePlaybackState is restored, and then any pending autoplay is handled.
        if (recycler == null) {
            return;
        }

        // Refresh the list
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null) {
            PlaylistAdapter recyclerAdapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio492669);
            recycler.setAdapter(recyclerAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Return to the previous scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PLAYLST_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing the requested track
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: the requested track plays only if the service is
            // stopped, or paused on another playlist. Example: service paused on this same
            // playlist plus autoPlayTrack 2 means nothing plays, but the request is still
            // consumed.
            if (autoPlayTrack >= 0) {
                // Don't change the service playlist if they're already playing one the same as
                // this one.
                boolean refresh = false;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    refresh = true;
                } else if (audioService.isPaused() && !samePlaylist) {
                    refresh = true;
                }
                if (refresh) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (!refreshPending) {
                return;
            } else {
                boolean refresh = false;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    refresh = true;
                } else if (audioService.isPaused() && !samePlaylist) {
                    refresh = true;
                }
                if (refresh) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private static final String PLAYLST_LIST_INDEX_KEY = "listIndex";

    /**
     * Preferences file for the audio activity's playback modes
     */
    private SharedPreferences getPrefs() {
        // A named preferences file keeps the shuffle and repeat modes. The scroll index and
        // playback state go to the activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev588280.app927269.AudioActivity", Context.MODE_PRIVATE);
    }

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private Playlist.ShuffleMode getShuffleMode() {
        // A stored name is read through the enum's valueOf, which throws for an unknown name. The
        // fallbacks to the playlist, then the service, then SEQUENTIAL apply only when prefs is
        // null.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private Playlist.RepeatMode getRepeatMode() {
        // Mirrors getShuffleMode: the stored name first, with fallbacks only when prefs is null,
        // ending at OFF.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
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

    private void savePlaybackState() {
        // Remember where we are in the list in case we go away and come back
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list, so 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save the current scroll position and playback state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PLAYLST_LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Return true if we're playing the current playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // The gate used by the controls and the service receiver. It is true only when both
        // references exist and the service's playlist isSameAs this one.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylist() {
        // Save the playlist contents to internal storage
        Intent intent = new Intent("com.mivorio.dev588280.app927269.Audio492669.PlaylistManager.action.SAVE",
                null, this, Audio492669_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492669_playlist.json");
        // The playlist object goes through a static setter in the manager. The intent carries only
        // the file name.
        Audio492669_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Return true if we can write system settings
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 (M), WRITE_SETTINGS needs no runtime grant, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Return true if the device can make phone calls so we know if it can use ringtones
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;

        // Defaults to true when no TelephonyManager is available. A phone type of NONE marks a
        // device without calling, such as a tablet.
        TelephonyManager teleMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (teleMan != null) {
            hasPhone = teleMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is made once with empty text and updated with setText on later calls. Null
            // or empty text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        // The activity's playlist is shuffled when SHUFFLE is chosen. The service's copy gets the
        // same mode and is shuffled only when its order differs from the activity's, or when the
        // activity has no playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle indicator
        updateShuffleIndicator(shuffleMode);

        // Save the result so we can initialize with the current mode next time
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // Stored so getShuffleMode returns this mode next time, including when a new
                // playlist is built.
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            // Toggle the indicator
            int color = 0;
            // SHUFFLE keeps the current icon and uses the active tint. Any other mode sets the
            // plain shuffle icon with the inactive tint.
            switch (shuffleMode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        // The service takes the mode through a setter, while the local playlist field is assigned
        // directly. The mode is then persisted like the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat indicator
        updateRepeatIndicator(repeatMode);

        // Save the result so we can initialize with the current mode next time
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = 0;
            // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF share the repeat icon,
            // and only the tint tells them apart: primary means on, secondary means off.
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // The same click listener serves both buttons, and callers switch on whichButton. Back or
        // a tap outside goes to cancelListener instead.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Stops the blinker and leaves the current time visible. It does nothing while the time view is
     * not found yet.
     */
    private void stopTitleBlink() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                // Stop blinking and leave the current time visible
                progressBlinker.stop();

                // Forces the view visible, because stopping the timer could otherwise leave it in
                // its hidden blink phase.
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so it can still be saved and shown
        // again later.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and this playlist is the service's. Example: the
        // service playing another playlist shows the play button here.
        boolean showPause = playing && isPlayingCurrentPlaylist();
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

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            // Looked up on first use, like the other cached controls.
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The cursor moves even when nothing plays. Playback needs an adapter item at the index
        // and a service. The service gets the playlist and a play intent with the index. If the
        // service is not bound yet, the same intent is used to bind, and serviceBinding is set so
        // onStop unbinds it.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Only play if the adapter has an item at this index
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Set the playlist before changing tracks
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", index);
            startService(intent);

            // Set to null so setTrackTitle looks the view up again, and so updatePlaybackUi treats
            // the title as unset and takes it from the service.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's playback state. It returns whether anything changed, and onPostExecute
     * redraws the list only then. isCancelled is checked before each item, so cancel(true) from
     * onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio492669 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                String itemUri;

                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean needDownload = CacheSettings.isAutoDownloadEnabled();

                AudioCacheService cacheService = activity.cacheService;
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so matches()
                    // fails for every item and no row is treated as the playing one.
                    AudioItem playlistItem = playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            itemUri = item.url;
                            boolean isPlaylistItem = item.matches(playlistItem);

                            // Downgrade the item status if it's no longer downloaded
                            if (cacheService.isLoaded(itemUri)) {
                                CacheItem cacheItem = cacheService.getItem(itemUri);

                                // Pinned items whose file is gone are unpinned. Downloaded but
                                // unpinned items are pinned if the file exists and reset to NONE
                                // otherwise. A file counts only if storage is available and the
                                // name is non-empty.
                                if (cacheItem.cached) {
                                    // Make sure the pinned file still exists
                                    boolean keepOffline = storageAvailable
                                            && cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(cacheService.getFilePath(
                                            cacheItem.fileName))).exists();
                                    if (!keepOffline) {
                                        // The file is gone, so unpin it
                                        cacheService.setFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        // Make sure the file still exists
                                        boolean keepOffline = storageAvailable
                                                && cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && (new File(cacheService.getFilePath(
                                                cacheItem.fileName))).exists();
                                        if (keepOffline) {
                                            cacheService.setFlag(itemUri, true);
                                        } else {
                                            cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.status;
                                // Queued items start downloading only when auto-download is
                                // enabled. Rows marked PLAYING or STREAMING that are not the
                                // service's current item are set back to STOPPED.
                                if (needDownload && status == CacheItem.CacheState.QUEUED) {
                                    // Start downloading queued items
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // Update state to Stopped for item that's not playing
                                    if (!playingCurrentPlaylist || !isPlaylistItem) {
                                        cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item then gets its real state (STREAMING,
                            // PLAYING or PAUSED), overriding what the steps above wrote for it.
                            if (playingCurrentPlaylist && isPlaylistItem) {
                                // Get the true playing status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service we can only check the cached files
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            itemUri = item.url;

                            // Downgrade the item status if it's no longer downloaded
                            if (cacheService.isLoaded(itemUri)) {
                                CacheItem cacheItem = cacheService.getItem(itemUri);

                                if (cacheItem.cached) {
                                    // Make sure the pinned file still exists
                                    boolean keepOffline = storageAvailable
                                            && cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(cacheService.getFilePath(
                                            cacheItem.fileName))).exists();
                                    if (!keepOffline) {
                                        // The file is gone, so unpin it
                                        cacheService.setFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        // Make sure the file still exists
                                        boolean keepOffline = storageAvailable
                                                && cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && (new File(cacheService.getFilePath(
                                                    cacheItem.fileName))).exists();
                                        if (keepOffline) {
                                            cacheService.setFlag(itemUri, true);
                                        } else {
                                            cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed2 = (Boolean) result;

            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed2 && activity.recycler != null) {
                // Update the list
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}

    }

    private CacheSyncTask cacheTask;

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Respond only if we're playing the currently-selected playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev588280.app927269.broadcast.STATE_CHANGED".equals(action)) {
                String oldPlayerString = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.STATE");
                intent.getIntExtra("com.mivorio.dev588280.app927269.extra.PLAYER_TYPE", 0);
                // The state name is parsed with the enum's valueOf, which throws on an unknown
                // name.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(oldPlayerString);
                switch (playState) {
                    // Preparing shows the title and the pause button, stops blinking and resets
                    // the progress. Stopped resets the controls and clears the title unless it
                    // shows no_track. Playing refreshes everything. Paused starts the time
                    // blinking.
                    case Preparing:
                        // Show the track that is being prepared
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Reset the seek bar and current time
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Set the button to match the state
                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // Clear the status text unless it already shows "no track"
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Refresh the status text if we left and are coming back
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking the current time while paused
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev588280.app927269.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is cached, so none arrive between
                // onStop and the next updatePlaybackUi.
                if (seekBar != null) {
                    int progress = intent.getIntExtra(
                            "com.mivorio.dev588280.app927269.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev588280.app927269.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, new text is replaced by "" unless
                // the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Don't show the text if playback is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev588280.app927269.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
             } else if ("com.mivorio.dev588280.app927269.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title. Null messages are ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Hand the newly loaded playlist to the audio service, keeping its current track
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign `playlist` before calling, so playlist and newPlaylist are the same
        // object here. If the service plays an unrelated playlist, it is left untouched. Otherwise
        // the service's current track is found in the new list and made current there. Example:
        // the service's current item X sat at index 4 and is at 6 in the new list, so index 6
        // becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlay = audioService.getPlaylist();
            if (servicePlay != null) {
                Playlist.prepare();
                if (!servicePlay.isEqualTo(playlist)) {
                    if (!servicePlay.isSameAs(newPlaylist)) {
                        // The service is playing another playlist; leave it alone
                        return;
                    }
                    // Find the current track in the service
                    int selectedItem = servicePlay.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the
                    // service's current item. Otherwise the item is looked up by equality, then by
                    // URL.
                    if (selectedItem == -1 ||
                            !AudioItem.areSame(servicePlay.getItem(selectedItem),
                                    audioService.getCurrentItem())) {
                        // Look up the service's current track in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            selectedItem = newPlaylist.indexOf(item);
                            if (selectedItem == -1) {
                                // Fall back to matching by location
                                selectedItem = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            selectedItem = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedItem)) {
                        newPlaylist.setCurrentIndex(selectedItem);
                    }
                }

                // Sync the playback state
                newPlaylist.playbackState = audioService.getState();
            }

            // The service always ends up with the new playlist, including when it had none.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // alreadyPlaying is worked out before `playlist` is replaced, so it compares the
            // service with the old list. It is true when the service has no playlist or the same
            // one.
            if ("com.mivorio.dev588280.app927269.Audio492669.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Sync the playlist if the audio service has one
                boolean alreadyPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio492669_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The loaded list takes the modes persisted by this activity, not whatever was
                    // saved with it.
                    playlist = newList;

                    // Apply the activity's repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Make sure that the shuffle and repeat indicators show the correct states
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // A service paused on this playlist gets the blinking time, as after a bind.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // If the service is paused, start the blinker
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev588280.app927269.Audio492669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist; expand it instead
                expandPlaylist();
            } else if ("com.mivorio.dev588280.app927269.Audio492669.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, except nothing is saved here (the expand request asked the
                // manager to save) and the spinner stops when done.
                boolean alreadyPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio492669_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    // Apply the activity's repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Make sure that the shuffle and repeat indicators show the correct states
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev588280.app927269.Audio492669.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev588280.app927269.Audio492669.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is parsed with valueOf, which throws on an unknown name. Only
                // an expansion error stops the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Called when we've started to begin loading the playlist
     */
    private void startRefreshSpinner() {
        // Without a menu item yet, the request is stored in progressWhenReady, which
        // onCreateOptionsMenu checks and onSaveInstanceState preserves.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in every case so a deferred start is not replayed by onCreateOptionsMenu.
        progressWhenReady = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev588280.app927269.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev588280.app927269.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void updatePlaybackUi() {
        // Refresh the seek bar, times and buttons from the service
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Make sure the time bar shows the correct duration, and has the correct progress
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service when it was never set, when the view was
                    // dropped (as playTrack does), or when it shows no_track.
                    if (titleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        // If we did not set a track title, set it from the service's current track
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    // The service reports -1 for an unknown position or duration, which shows as
                    // "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Keep the progress slider going
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while this playlist is still the service's. The time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Tell the service to move to the given point if we're playing the current playlist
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
                });

                // Turn on the correct play/pause button for the current state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Nothing of this playlist is playing; reset the controls
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // The title is reset to no_track when a service is bound, or when nothing has been
                // shown yet. A restored title stays while the service is still unbound.
                if (audioService != null || statusText == null) {
                    setTrackTitle(getString(R.string.no_track));
                }

                stopTitleBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources
     */
    private void expandPlaylist() {
        // The manager receives an empty playlist configured with the persisted modes through its
        // static setter, plus the resource array ids to fill it from. It saves the result to the
        // named file when done. The outcome arrives as PLAYLIST_EXPANDED or ERROR, which stop the
        // spinner started here.
        Intent intent = new Intent(
                "com.mivorio.dev588280.app927269.Audio492669.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio492669_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio492669/playlist_927269_588280_492669";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio492669_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio492669_track_files);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio492669_track_titles);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio492669_track_descriptions);
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio492669_track_types);

        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", "Audio492669_playlist.json");

        // Save the playlist when it's done
        intent.putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }
}
