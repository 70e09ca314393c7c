/*
 * Checks how AspectRatioImageView sizes itself from its adjust, widthRatio and targetView
 * attributes, and that DetachingRecyclerView lets go of its adapter once it is removed from its
 * parent. Each view is built directly against a Robolectric activity and measured with AT_MOST
 * specs, so every expected size is the one the view picks within the space offered.
 */
package com.mivorio.dev588280.app927269;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * AspectRatioImageView's measuring rules and DetachingRecyclerView's detach.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewTest {

    /**
     * One activity serves the whole test instance; its content frame is a parent that does not
     * carry the music_controls id.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The view is configured through attributes, not setters; widthRatio is only ever set together
     * with targetView pointing at music_controls. The ShapeDrawable gives a controllable intrinsic
     * size, with -1 meaning none.
     */
    private AspectRatioImageView image(String adjust, int drawableWidth, int drawableHeight, String widthRatio) {
        final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.targetView, "@id/music_controls");
        }
        final AttributeSet set = attrs.build();
        final AspectRatioImageView view = new AspectRatioImageView(activity, set);
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Width and height are passed as AT_MOST upper bounds, not as exact sizes.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void theDrawableIsScaledByTheAdjustFlags() {
        final AspectRatioImageView both = image("width|height", 200, 100, null);
        both.setPadding(5, 5, 5, 5);
        // Padding of 5 on each side leaves 300x300 for content. The 200x100 drawable scales by 1.5
        // to 300x150, and adding the 10 of padding back gives 310x160.
        measure(both, 310, 310);
        assertEquals("both: fits 300x300 at 1.5", 310, both.getMeasuredWidth());
        assertEquals(160, both.getMeasuredHeight());

        final AspectRatioImageView width = image("width", 200, 100, null);
        // A width of 300 with a 2:1 drawable gives a height of 300 / 2 = 150, well inside the 1000
        // bound.
        measure(width, 300, 1000);
        assertEquals("width: the height follows the width", 150, width.getMeasuredHeight());

        final AspectRatioImageView height = image("height", 200, 100, null);
        // A height of 100 with a 2:1 drawable gives a width of 200.
        measure(height, 1000, 100);
        assertEquals("height: the width follows the height", 200, height.getMeasuredWidth());

        // With no intrinsic size, the view must measure exactly as a plain ImageView does with the
        // same drawable and specs.
        final AspectRatioImageView noSize = image("width|height", -1, -1, null);
        measure(noSize, 300, 300);
        final android.widget.ImageView plain = new android.widget.ImageView(activity);
        plain.setImageDrawable(noSize.getDrawable());
        measure(plain, 300, 300);
        assertEquals("no intrinsic size: measured as an ImageView", plain.getMeasuredWidth(), noSize.getMeasuredWidth());
    }

    @Test
    public void theTargetAncestorCapsTheSpace() {
        final FrameLayout target = new FrameLayout(activity);
        target.setId(R.id.music_controls);
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        final FrameLayout middle = new FrameLayout(activity);
        target.addView(middle);
        final AspectRatioImageView view = image("width|height", 200, 200, "0.5");
        middle.addView(view);
        // The 1000 bound is cut to 0.5 of the 400-wide ancestor two levels up. The square drawable
        // then makes the height equal: 200x200.
        measure(view, 1000, 1000);
        assertEquals("half of the ancestor's 400", 200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        final AspectRatioImageView untargeted = image("width|height", 200, 200, "0.5");
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(untargeted);
        measure(untargeted, 1000, 1000);
        assertEquals("no ancestor carries the id: the whole space", 1000, untargeted.getMeasuredWidth());
    }

    @Test
    public void detachingTheListDropsItsAdapter() {
        final DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row_audio492642));
        final FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
        root.addView(list);
        // Removing the view from its parent, with no setAdapter call, must be enough to clear the
        // adapter.
        assertNotNull(list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
