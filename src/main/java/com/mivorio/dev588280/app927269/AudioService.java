/*
 * Holds one MediaPlayer at a time on the main thread. playCurrent builds a fresh player for each
 * track and calls prepareAsync; onPrepared starts playback, and onCompletion either advances or
 * stops. A PLAY for a playlist the service does not hold parks the id and index and fires the
 * caller's load intent. The static onPlaylistLoaded later hands the loaded playlist to the running
 * instance, which adopts it and plays. Every state change goes through setState, which mirrors the
 * state into the playlist, switches foreground mode and broadcasts the new state. Bound clients
 * use the public getters through ServiceBinder.
 */
package com.mivorio.dev588280.app927269;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the Playlist a screen hands it, on Android's MediaPlayer: assets from the
 * playlist's folder, other tracks from their URL. Commands arrive as intents (PLAY with
 * TRACK_INDEX, PAUSE, STOP, NEXT, PREVIOUS); state goes out as local broadcasts. While playing it
 * shows an ongoing notification that reopens the screen owning the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the gap between prepareAsync and onPrepared; only Playing and Paused have a
     * prepared player.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "com.mivorio.dev588280.app927269.";
    private static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
    private static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Static so that the static callbacks, called on any thread, can post onto the main thread,
     * where running and all player state are touched.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy; while it is null, loaded playlists are dropped.
     */
    private static AudioService running;

    /** Reset by a screen before each command; the next PLAY starts its track from the beginning. */
    public int startIndex;

    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private String nowPlayingText = "";
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * The index of the track held by the player. play compares against it: paused on track 2, PLAY
     * with 2 resumes, while PLAY with 3 starts track 3 afresh.
     */
    private int loadedIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /** A PlaylistManager loaded a playlist: a PLAY waiting for it now plays. Any thread. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (running != null) {
                    running.adoptPending(playlist);
                }
            }
        });
    }

    /** A PlaylistManager expanded a playlist; it is handled as a loaded one. Any thread. */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A stored name that is not a RepeatMode constant makes valueOf throw here.
        repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(PACKAGE + "AudioActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action and does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(PACKAGE + "extra.TRACK_INDEX", -1);
            final String playlistId = intent.getStringExtra(PACKAGE + "extra.PLAYLIST_ID");
            // Only a playlist id that differs from the held playlist triggers a load; a missing id
            // or the same id plays from the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(PACKAGE + "extra.PLAYLIST_LOAD_INTENT"));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false nothing changes, and the current track keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        // The system does not recreate the service after killing it unless new commands arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The check keeps a newer instance's registration from being cleared.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        // A second PLAY before the load finishes replaces the pending request, so only the latest
        // is adopted.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // Without a load intent the request simply waits for a matching onPlaylistLoaded.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                sendError(e.toString());
            }
        }
    }

    private void adoptPending(Playlist loaded) {
        // A playlist with another id, or one that rejects the index, is ignored and the pending
        // request stays, so a later load can still satisfy it.
        if (loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.isValidIndex(pendingTrackIndex)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    /** Plays the track at index; -1 or the paused track's index resumes it, or plays the current. */
    private void play(int index) {
        // A PLAY with no playlist or an empty one is dropped.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (state == PlaybackState.Paused && (index == -1 || index == loadedIndex)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // -1 means the current track; if there is none yet, Math.max turns a current index of -1
        // into 0, the first track.
        playlist.setCurrentIndex(index == -1 ? Math.max(playlist.getCurrentIndex(), 0) : index);
        playCurrent();
    }

    private void playCurrent() {
        final AudioItem item = playlist.getCurrentItem();
        // The old player is released before any new one is made, so at most one player exists.
        releasePlayer();
        if (item == null) {
            return;
        }
        loadedIndex = playlist.getCurrentIndex();
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // Assets are opened relative to the playlist's folder; folder "music" with url
                // "a.mp3" opens "music/a.mp3".
                final AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closing right after setDataSource is allowed, because the player does not need
                // the caller's descriptor once that call returns.
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
            // State, text and TRACK_CHANGED go out before prepareAsync, so listeners learn of the
            // new track before onPrepared can report Playing.
            setState(PlaybackState.Preparing);
            sendNowPlayingText();
            broadcast(new Intent(PACKAGE + "broadcast.TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source releases the player and reports Stopped, then
            // the error.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // advance decides the next track under the repeat mode; false ends playback and clears the
        // text.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Unable to play track (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Unlike stop, fail leaves nowPlayingText as it was.
     */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(message);
    }

    private void pause() {
        // Pause only applies while Playing; a pause during Preparing is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Each change to Playing rebuilds the notification with the current text; Paused keeps
            // the service in the foreground and leaves the notification showing.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
        }
        broadcast(new Intent(PACKAGE + "broadcast.STATE_CHANGED")
                .putExtra(PACKAGE + "extra.STATE", newState.name())
                .putExtra(PACKAGE + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private android.app.Notification buildNotification() {
        // Channels exist only from API 26; creating one that already exists again is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The playlist id is used as the class name of the activity to open; SINGLE_TOP reuses
        // that activity if it is already on top.
        final Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    private void sendNowPlayingText() {
        broadcast(new Intent(PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PACKAGE + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void sendError(String message) {
        broadcast(new Intent(PACKAGE + "broadcast.ERROR").putExtra(PACKAGE + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist != null) {
            // The service's repeat mode, read from preferences, overrides whatever the playlist
            // carried.
            newPlaylist.repeatMode = repeatMode;
        }
        playlist = newPlaylist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Screens only ever clear it: a track starts when a PLAY asks for it, and at no other time. */
    public void setAutoStart(boolean autoStart) {
    }

    public AudioItem getCurrentItem() {
        // null once stopped, even though the playlist still has a current item.
        return playlist != null && state != PlaybackState.Stopped ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from a bundled asset. */
    public boolean isStreaming() {
        final AudioItem item = getCurrentItem();
        // True for both REMOTE and LIVE tracks.
        return item != null && !item.isAsset();
    }

    /** A track is prepared, so position and duration are known. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getPosition() {
        // -1 whenever no prepared track exists, including during Preparing.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            // The broadcast carries the requested position, sent right after the seek is
            // requested.
            broadcast(new Intent(PACKAGE + "broadcast.POSITION_CHANGED").putExtra(PACKAGE + "extra.SEEK_POSITION", millis));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept on the service as well, so playlists adopted later receive the same mode.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // The action getters let bound screens build command intents without knowing the action
        // strings.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
