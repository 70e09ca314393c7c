/*
 * Plays tracks from each screen that Screens lists through AudioService, and checks state, list
 * position, on-screen time, controls and the notification. Every test starts a fresh Host with its
 * own AudioService, opens the screen and drives it with clicks, menu items and intents. After each
 * action host.pump runs the main looper and any started services until idle, and elapse moves the
 * main looper clock forward. Every track reports TRACK_MILLIS as its length unless a test replaces
 * the media info provider.
 */
package com.mivorio.dev588280.app927269;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback from each screen through AudioService, with Robolectric's MediaPlayer as the decoder.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.all();
    }

    private final String name;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * This is the Host's own AudioService instance, read directly to check state rather than
     * through the screen.
     */
    private AudioService service;

    public PlaybackTest(String name) {
        this.name = name;
    }

    @Before
    public void start() throws Exception {
        host = new Host();
        service = host.audioService;
        controller = host.start(name);
        screen = controller.get();
    }

    /**
     * The list is measured at 480x800 and laid out first because view holders only exist after
     * layout. Without it, findViewHolderForAdapterPosition returns null for the row.
     */
    private void tapRow(int position) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * idleFor runs the main-looper tasks due within the given milliseconds and advances the clock;
     * pump then handles any services started meanwhile.
     */
    private void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    @Test
    public void tappingARowPlaysIt() {
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertEquals(service.getPlaylist().getItem(1).title, text(R.id.track_title));
        // TRACK_MILLIS is 5000, so the total must match TimeFormatter's text for 5000. After 2000
        // ms the current time must read 0:02 and the seek bar must sit within 100 of 2000.
        assertEquals(TimeFormatter.format(Host.TRACK_MILLIS), text(R.id.time_total));
        elapse(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 100);
    }

    @Test
    public void pauseBlinksAndPlayResumes() {
        tapRow(0);
        elapse(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        final int pausedAt = service.getPosition();
        final View time = screen.findViewById(R.id.time_current);
        // While paused, the current time must change visibility within 500 ms. Resuming must keep
        // the position within 100 ms of where it paused.
        final int before = time.getVisibility();
        elapse(500);
        assertNotEquals(before, time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(pausedAt, service.getPosition(), 100);
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnceAndARotationDoesNotRestartIt() throws Exception {
        // The screen opened in setup is torn down first, so the launch intent carrying
        // AutoPlayTrack 1 is the only request to play.
        controller.pause().stop().destroy();
        final Intent launch = new Intent(host.app, Class.forName(getClass().getPackage().getName() + "." + name)).putExtra("AutoPlayTrack", 1);
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        elapse(2000);
        // After 2000 ms of playback, a recreate must not replay from the start, so the position
        // must stay at or past 2000.
        controller.recreate();
        host.pump();
        assertTrue("not played again from the start", service.getPosition() >= 2000);
    }

    @Test
    public void stopFromTheMenu() {
        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        tapRow(0);
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void whileAnotherListPlaysNextMovesOnlyThisScreensRow() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.playlistId = "another list";
        // A second list with its own id becomes the service's list and is played at index 2. After
        // next is clicked on the screen, that list must still point at 2 and the screen's own list
        // at 0, with playback still going.
        final Playlist other = expander.fromResources(host.app, R.array.Audio492642_track_files, R.array.Audio492642_track_titles,
                R.array.Audio492642_track_descriptions, R.array.Audio492642_track_types).build();
        final Playlist own = service.getPlaylist();
        service.setPlaylist(other);
        host.deliver(new android.content.Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", 2));
        click(R.id.next);
        assertEquals(0, own.getCurrentIndex());
        assertEquals(2, other.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void playingShowsANotificationThatReopensTheScreen() {
        tapRow(0);
        final android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification must be ongoing, and its content intent must reopen this
        // screen's class with fromNotification set to true.
        assertTrue((notification.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
        final android.content.Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getClass().getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aPlayForAListTheServiceDoesNotHoldLoadsItFirst() throws Exception {
        final Class<?> manager = Class.forName(screen.getClass().getName() + "_PlaylistManager");
        final Playlist saved = service.getPlaylist();
        android.content.Intent load = null;
        // Every declared method is made accessible. The method returning Intent is called
        // statically with the app and the file name to get the load intent. The static Playlist
        // setter receives the service's current list, so SAVE has that list to write.
        for (java.lang.reflect.Method method : manager.getDeclaredMethods()) {
            method.setAccessible(true);
            if (method.getReturnType() == android.content.Intent.class) {
                load = (android.content.Intent) method.invoke(null, host.app, name + "_playlist.json");
            } else if (method.getName().startsWith("set") && java.util.Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                method.invoke(null, saved);
            }
        }
        host.deliver(new android.content.Intent("com.mivorio.dev588280.app927269." + name + ".PlaylistManager.action.SAVE", null, host.app, manager)
                .putExtra("com.mivorio.dev588280.app927269.PlaylistManager.extra.FILENAME", name + "_playlist.json"));
        // With no list in the service, the play intent carries the list id and a PendingIntent for
        // the load. The test expects the list to be loaded and then played from track 2.
        service.setPlaylist(null);
        host.deliver(new android.content.Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", 2)
                .putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.mivorio.dev588280.app927269.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(host.app, 1, load, 0)));
        host.pump();
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called as a user drag to 3000 would call it, with fromUser set to true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.pump();
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        tapRow(0);
        // Elapsing 5100 ms, 100 past the track's end, lets completion happen.
        elapse(Host.TRACK_MILLIS + 100);
        assertEquals("repeat off: the next track", 1, service.getPlaylist().getCurrentIndex());
        // Each click on the repeat indicator moves to the next mode. The first click gives one
        // track. The second gives the mode that wraps from the last track to the first. The third
        // returns to off, where the end of the last track stops playback.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        elapse(Host.TRACK_MILLIS + 100);
        assertEquals("repeat one: the same track", 1, service.getPlaylist().getCurrentIndex());
        click(R.id.indicator_repeat);
        final int size = service.getPlaylist().size();
        tapRow(size - 1);
        elapse(Host.TRACK_MILLIS + 100);
        assertEquals("repeat all: back to the first", 0, service.getPlaylist().getCurrentIndex());
        click(R.id.indicator_repeat);
        tapRow(size - 1);
        elapse(Host.TRACK_MILLIS + 100);
        assertEquals("repeat off at the end: stopped", AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shufflePlaysNoTrackTwiceBeforeTheEnd() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tapRow(0);
        final Playlist playlist = service.getPlaylist();
        final boolean[] played = new boolean[playlist.size()];
        // The loop allows one pass more than there are tracks. If playback were still going after
        // every track had played, that extra pass would land on a played index and fail; otherwise
        // the service must have stopped.
        for (int i = 0; i <= played.length && service.isPlaying(); i++) {
            assertFalse(played[playlist.getCurrentIndex()]);
            played[playlist.getCurrentIndex()] = true;
            elapse(Host.TRACK_MILLIS + 100);
        }
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void repeatAndShuffleShowInTheMenuAndPersist() {
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        final android.view.Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        controller.pause().stop().destroy();
        // A second Host brings a new AudioService and server, so the checked repeat and shuffle
        // items must survive into a new service instance.
        final Activity again = new Host().start(screen.getClass()).get();
        final android.view.Menu menuAgain = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menuAgain);
        assertTrue(menuAgain.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menuAgain.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorAndTheServiceGoesOn() {
        // Only tone.wav loses its media info and throws on load; other sources keep the 5000 ms
        // length. Tapping row 2 must fail with the message in the title, and row 1 must still play
        // afterwards.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource("http://localhost:8926/tone.wav")) ? null : new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8926/tone.wav"), new IOException("unplayable"));
        tapRow(2);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(text(R.id.track_title).contains("unplayable"));
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
