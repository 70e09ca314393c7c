/*
 * Drives three playlist managers directly through intents, as their screens would, and records the
 * local broadcasts they send. Before each test the manager class is found by name and given an
 * empty playlist that carries only its id. Its status getter is found by reflection. Tests then
 * deliver intents through Host, pump, and check the broadcast order, the status and the saved JSON
 * file.
 */
package com.mivorio.dev588280.app927269;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The managers whose screens are not in the first commit: EXPAND, SAVE and LOAD started by
 * intent with the extras the screens send.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ManagerTest {

    private static final String PACKAGE = "com.mivorio.dev588280.app927269.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each entry is a screen name; the manager class is that name followed by
        // _PlaylistManager.
        return Arrays.asList(new Object[][] {{"Audio492652"}, {"Audio492664"}, {"Audio492666"}});
    }

    private final String name;

    public ManagerTest(String name) {
        this.name = name;
    }

    /**
     * A new Host is built for each test instance, so every test gets its own services, server and
     * broadcast manager.
     */
    private final Host host = new Host();
    private final List<String> heard = new ArrayList<String>();
    private Class<?> manager;
    private Method status;

    /** Listens to the manager's broadcasts and hands it an unexpanded list of this screen. */
    @Before
    public void start() throws Exception {
        manager = Class.forName(PACKAGE + name + "_PlaylistManager");
        final IntentFilter filter = new IntentFilter();
        // The receiver keeps only the text after the last dot, so "...broadcast.PLAYLIST_SAVED" is
        // stored as PLAYLIST_SAVED. The recorded list therefore reads as action names in the order
        // they arrived.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PACKAGE + name + ".PlaylistManager.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The skeleton has the id the manager expects but no items, so EXPAND has entries to fill
        // in.
        final Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(host.app);
        skeleton.playlistId = PACKAGE + name;
        Method setter = null;
        // Methods are matched by shape, not by exact name: a set... method taking one Playlist,
        // and a one-argument method returning PlaylistStatus. If several match, the last one seen
        // wins. Both are invoked with a null target, so they must be static.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().startsWith("set") && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                setter = method;
            } else if (method.getReturnType() == PlaylistStatus.class && method.getParameterTypes().length == 1) {
                status = method;
            }
        }
        setter.setAccessible(true);
        setter.invoke(null, skeleton.build());
        status.setAccessible(true);
    }

    /**
     * All four arrays come from Audio492642 whichever manager is under test. SAVE_AFTER_EXPANDING
     * makes one EXPAND also write the file.
     */
    private Intent expand(String file) {
        return new Intent(PACKAGE + name + ".PlaylistManager.action.EXPAND", null, host.app, manager)
                .putExtra(PACKAGE + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio492642_track_files)
                .putExtra(PACKAGE + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492642_track_titles)
                .putExtra(PACKAGE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492642_track_descriptions)
                .putExtra(PACKAGE + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492642_track_types)
                .putExtra(PACKAGE + "PlaylistManager.extra.FILENAME", file)
                .putExtra(PACKAGE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandSavesAndLoadLoadsTheList() throws Exception {
        final String file = name + "_playlist.json";
        // deliver runs each handler to completion on this thread, so the file EXPAND writes
        // already exists when LOAD runs.
        host.deliver(expand(file));
        host.deliver(new Intent(PACKAGE + name + ".PlaylistManager.action.LOAD", null, host.app, manager)
                .putExtra(PACKAGE + "PlaylistManager.extra.FILENAME", file));
        host.pump();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", heard.toString());
        assertEquals(PlaylistStatus.FRESH, status.invoke(null, host.app));
        // The saved JSON must carry the id set on the skeleton and one item for each entry of the
        // files array.
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(file).toPath()), "UTF-8"));
        assertEquals(PACKAGE + name, json.getString("id"));
        assertEquals(host.app.getResources().getStringArray(R.array.Audio492642_track_files).length, json.getJSONArray("items").length());
    }

    @Test
    public void anExpandAfterACancelIsReportedCancelledOnce() throws Exception {
        // A CANCEL sent while nothing is running must still make the next EXPAND end with a single
        // ERROR broadcast, with no EXPANDED or SAVED.
        host.deliver(new Intent(PACKAGE + name + ".PlaylistManager.action.CANCEL", null, host.app, manager));
        host.deliver(expand(name + "_playlist.json"));
        host.pump();
        assertEquals("[ERROR]", heard.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.invoke(null, host.app));
    }
}
