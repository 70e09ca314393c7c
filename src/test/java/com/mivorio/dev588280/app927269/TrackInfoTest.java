/*
 * Runs once per screen, opening the Track info dialog from a row's context menu for asset, remote
 * and live tracks and reading its fields. File tags come from metadata registered with
 * ShadowMediaMetadataRetriever for the track's source; screens in Screens.IGNORING_TAGS must show
 * those fields empty. Live-stream status comes from the host's LocalServer, whose liveStatus and
 * statusGate the tests set and whose statusRequests count they check. Each test pumps the host
 * after selecting, before reading the dialog.
 */
package com.mivorio.dev588280.app927269;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/**
 * The "Track info" context-menu item of each screen, for asset, remote and live tracks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.all();
    }

    private final String name;
    private Host host;
    /**
     * Kept so a test can recreate the activity and check that the dialog is restored.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private Playlist playlist;
    private LocalServer server;

    public TrackInfoTest(String name) {
        this.name = name;
    }

    @Before
    public void start() throws Exception {
        host = new Host();
        server = host.server;
        controller = host.start(name);
        screen = controller.get();
        playlist = host.audioService.getPlaylist();
    }


    /** Picks Track info from the row's context menu; the task's result is not yet delivered. */
    private void selectTrackInfo(int position) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuListener) screen).onCreateContextMenu(menu, position);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            // Keeps the last item in group 6; with none, a null item reaches
            // onContextItemSelected.
            if (menu.getItem(i).getGroupId() == 6) {
                trackInfo = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(trackInfo);
    }

    /**
     * Reads a field of the most recent dialog; a hidden field counts as an empty string.
     */
    private String shown(int id) {
        final View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void anAssetShowsItsTags() throws Exception {
        final int row = Screens.first(playlist, AudioSource.ASSET);
        // Asset metadata is keyed by the source the host gives for "<folder>/<url>", so the
        // registration must use the same path the screen opens.
        final String source = host.assetSource(playlist.folder + "/" + playlist.getItem(row).url);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        selectTrackInfo(row);
        host.pump();
        final boolean tags = !Screens.IGNORING_TAGS.contains(name);
        assertEquals(tags ? "The Band" : "", shown(R.id.artist_text));
        assertEquals(tags ? "First Album" : "", shown(R.id.album_text));
        assertEquals(tags ? "1999" : "", shown(R.id.year_text));
        // Asset rows must leave the server-status field empty.
        assertEquals("", shown(R.id.shoutcast_text));
    }

    @Test
    public void aRemoteFileShowsTheTagsAtItsUrl() {
        final int row = Screens.first(playlist, AudioSource.REMOTE);
        // Remote metadata is keyed by the URL itself, with no folder prefix.
        ShadowMediaMetadataRetriever.addMetadata(playlist.getItem(row).url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        selectTrackInfo(row);
        host.pump();
        assertEquals(Screens.IGNORING_TAGS.contains(name) ? "" : "Remote Artist", shown(R.id.artist_text));
    }

    @Test
    public void aLiveStreamShowsItsServerStatus() {
        selectTrackInfo(Screens.first(playlist, AudioSource.LIVE));
        host.pump();
        final String status = shown(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        // The listener counts 12 and 9 and the bitrate 128 must match what the host's server
        // reports for the live stream.
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status.contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertTrue(shown(R.id.title_text).contains("Night Drive, Part 2"));
    }

    @Test
    public void aStreamWhosePageCannotBeReadIsNotFetchedAgain() {
        // A page that is not a status page cannot be read, so the status field should stay empty.
        server.liveStatus = "<html><body>not a status page</body></html>";
        final int row = Screens.first(playlist, AudioSource.LIVE);
        selectTrackInfo(row);
        host.pump();
        selectTrackInfo(row);
        host.pump();
        // Two selections yet one request: after the failed read the screen must not fetch that
        // stream again.
        assertEquals(1, server.statusRequests.get());
        assertEquals("", shown(R.id.shoutcast_text));
        // Without a status, the row's own description is shown.
        assertEquals(playlist.getItem(row).description, shown(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // The gate holds the server's reply, and the single-thread executor runs the task off the
        // main thread, so the dialog can be cancelled mid-fetch.
        final CountDownLatch gate = new CountDownLatch(1);
        server.statusGate = gate;
        final ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        selectTrackInfo(Screens.first(playlist, AudioSource.LIVE));
        ShadowDialog.getLatestDialog().cancel();
        // Idling the main looper handles the cancel before the server is let go.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        gate.countDown();
        background.shutdown();
        // Waits for the background fetch to finish before checking, so the request count is final.
        background.awaitTermination(30, TimeUnit.SECONDS);
        host.pump();
        // After cancelling, no dialog with id 2 may be left, and the one request must be the
        // cancelled fetch.
        assertNull(shadowOf(screen).getDialogById(2));
        assertEquals(1, server.statusRequests.get());
    }

    @Test
    public void anAssetThatCannotBeOpenedEndsTheProgress() {
        final int row = Screens.first(playlist, AudioSource.ASSET);
        // Pointing the asset at an absent file makes opening it fail.
        playlist.getItem(row).url = "missing.wav";
        selectTrackInfo(row);
        host.pump();
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void noPendingItemClosesTheProgressDialog() {
        // Showing dialog 3 with no item pending must close it again once pumped.
        screen.showDialog(3);
        host.pump();
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void theDialogComesBackAfterRecreation() {
        selectTrackInfo(Screens.first(playlist, AudioSource.LIVE));
        host.pump();
        final String title = shown(R.id.title_text);
        // After recreation the dialog must show the same title, not an empty one.
        controller.recreate();
        host.pump();
        assertEquals(title, shown(R.id.title_text));
    }
}
