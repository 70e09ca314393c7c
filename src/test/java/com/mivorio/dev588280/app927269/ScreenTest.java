/*
 * Runs once per screen name from Screens.all(), starting that screen through a fresh Host and
 * checking its title, its list rows and its empty track label against the app's resources. Every
 * resource is looked up by a name built from the screen name, so each screen needs a
 * "<name>_activity_title" string and matching track arrays.
 */
package com.mivorio.dev588280.app927269;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The jobs of every screen in the build, each started from the screen's start with the host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The "{0}" pattern labels each run with its screen name, so a failure names the screen.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.all();
    }

    private final String name;
    private Host host;
    private Activity screen;

    public ScreenTest(String name) {
        this.name = name;
    }

    /**
     * Resolves a resource by name in the app's package; getIdentifier returns 0 for an absent
     * entry, and getString then throws Resources.NotFoundException.
     */
    private int res(String type, String entry) {
        return host.app.getResources().getIdentifier(entry, type, host.app.getPackageName());
    }

    @Before
    public void start() throws Exception {
        host = new Host();
        screen = host.start(name).get();
    }

    @Test
    public void startShowsTitleAndTracks() {
        assertEquals(host.app.getString(res("string", name + "_activity_title")), screen.getTitle());
        final PlaylistAdapter adapter = (PlaylistAdapter) ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // A "playlist" entry expands to two rows, so types {"file", "playlist"} expect three
        // titles and three adapter items.
        final List<String> titles = Screens.titles(host.app, name);
        assertEquals(titles.size(), adapter.getItemCount());
        for (int i = 0; i < titles.size(); i++) {
            assertEquals(titles.get(i), adapter.getItem(i).title);
        }
        // Nothing has played yet, so the track label must still hold no_track.
        assertEquals(host.app.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
