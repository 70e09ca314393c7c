package com.mivorio.dev588280.app927269;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the screen named by -Dscreen (Audio492642 by default) with Robolectric as its host and
 * prints what it shows. Run it as the README says; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        final String name = System.getProperty("screen", "Audio492642");
        final Activity activity = new Host().start(name).get();
        System.out.println("Screen: " + name);
        System.out.println("Title: " + activity.getTitle());
        final RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            final AudioItem item = ((PlaylistAdapter) adapter).getItem(i);
            System.out.println("Row " + i + ": " + item.title + " - " + item.description);
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) activity.findViewById(id)).getText());
        }
        for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            final View button = activity.findViewById(id);
            System.out.println("Button " + button.getContentDescription() + (button.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
    }
}
