/*
 * Checks how a screen's playlist is built, saved to its JSON file, loaded back, refreshed, and how
 * it fails. Host supplies the services and LocalServer supplies the remote list. Audio492642 is
 * built directly from resource arrays. Audio492645 goes through Audio492645_PlaylistManager, whose
 * status and saved file the tests inspect. Closing host.server makes the server unreachable.
 */
package com.mivorio.dev588280.app927269;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playlists built from a screen's arrays (Audio492642) or loaded, expanded, saved and refreshed
 * through its PlaylistManager (Audio492645, whose list has an expandable entry).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String EXTRA = "com.mivorio.dev588280.app927269.PlaylistManager.extra.";
    private final Host host = new Host();

    /**
     * Returns null when the screen has no adapter, as after a failed expansion.
     */
    private PlaylistAdapter rows(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * This is the file in the app's private files directory that the manager writes and reads.
     */
    private File saved() {
        return host.app.getFileStreamPath("Audio492645_playlist.json");
    }

    private PlaylistStatus status() {
        return Audio492645_PlaylistManager.getStatus(host.app);
    }

    @Test
    public void aFixedListIsBuiltAtOnceFromItsArrays() {
        final Activity screen = host.start(Audio492642.class).get();
        assertEquals(Screens.titles(host.app, "Audio492642").size(), rows(screen).getItemCount());
        assertEquals(PlaylistStatus.UNKNOWN, Audio492642_PlaylistManager.getStatus(host.app));
        // A fixed list shows no refresh item and leaves the manager status at UNKNOWN.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void anExpandableListIsExpandedSavedAndShown() throws Exception {
        final Activity screen = host.start(Audio492645.class).get();
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(Screens.titles(host.app, "Audio492645").size(), rows(screen).getItemCount());
        // Entry 2 comes from the server's .txt list. Its first named track is tone.wav, served
        // from localhost:8926.
        assertEquals("tone.wav", rows(screen).getItem(2).title);
        assertEquals("http://localhost:8926/tone.wav", rows(screen).getItem(2).url);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(saved().toPath()), "UTF-8"));
        assertEquals(Audio492645.class.getName(), json.getString("id"));
        assertEquals(rows(screen).getItemCount(), json.getJSONArray("items").length());
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void aSavedListIsLoadedAndAStaleOneExpandedAgain() throws Exception {
        host.start(Audio492645.class).pause().stop().destroy();
        host.pump();
        // With the modification time set to 0 and the server closed, the next start must still
        // load the list from the file alone.
        saved().setLastModified(0);
        host.server.close();
        final Activity fresh = host.start(Audio492645.class).get();
        assertEquals("loaded with the server down", PlaylistStatus.SAVED, status());
        assertEquals(Screens.titles(host.app, "Audio492645").size(), rows(fresh).getItemCount());

        final JSONObject json = new JSONObject(new String(Files.readAllBytes(saved().toPath()), "UTF-8"));
        // Two days is 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms. Writing that age into the JSON
        // timestamp makes LOAD treat the list as stale and expand it again, which fails while the
        // server is closed.
        json.put("timestamp", System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);
        try (FileOutputStream out = new FileOutputStream(saved())) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        host.deliver(new Intent("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.action.LOAD", null, host.app, Audio492645_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio492645_playlist.json"));
        host.pump();
        assertEquals("stale, then expanded with the server down", PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void refreshExpandsAgainWithItsSpinner() {
        final Activity screen = host.start(Audio492645.class).get();
        final Menu menu = shadowOf(screen).getOptionsMenu();
        final int requestsBefore = host.server.listRequests.get();
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The refresh spinner is the item's expanded action view. It is open right after selection
        // and collapsed once pump finishes the expansion, which fetches the .txt list exactly once
        // more.
        assertTrue(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
        host.pump();
        assertEquals(requestsBefore + 1, host.server.listRequests.get());
        assertFalse(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void stopSavesTheListAndRestartReloadsIt() {
        final ActivityController<Audio492645> controller = host.start(Audio492645.class);
        final AudioItem before = rows(controller.get()).getItem(0);
        before.title = "Renamed";
        // Stopping the screen saves the renamed title. Restarting reloads the list as a new
        // object, so "Renamed" can only have come from the file.
        controller.pause().stop();
        host.pump();
        assertEquals(PlaylistStatus.SAVED, status());
        controller.restart().start().resume();
        host.pump();
        final AudioItem reloaded = rows(controller.get()).getItem(0);
        assertNotSame(before, reloaded);
        assertEquals("Renamed", reloaded.title);
    }

    @Test
    public void anUnreachableEntryFailsTheExpansion() {
        host.server.close();
        final Activity screen = host.start(Audio492645.class).get();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // A failed expansion leaves no adapter and the spinner closed.
        assertNull(rows(screen));
        assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
    }

    @Test
    public void anUnreadableFileFailsTheLoad() throws Exception {
        try (FileOutputStream out = new FileOutputStream(saved())) {
            out.write("not json".getBytes("UTF-8"));
        }
        // There is no pump here because deliver handles LOAD synchronously, so the status is
        // already set when it returns.
        host.deliver(new Intent("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.action.LOAD", null, host.app, Audio492645_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio492645_playlist.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void cancelStopsTheLoad() {
        host.start(Audio492645.class);
        // CANCEL is delivered first, and the LOAD that follows must then be marked as cancelled.
        host.deliver(new Intent("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.action.CANCEL", null, host.app, Audio492645_PlaylistManager.class));
        host.deliver(new Intent("com.mivorio.dev588280.app927269.Audio492645.PlaylistManager.action.LOAD", null, host.app, Audio492645_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio492645_playlist.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
