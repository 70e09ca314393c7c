package com.mivorio.dev588280.app927269;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours from theme attributes: the control colours of a screen come from the theme that its
 * toolbar_theme attribute names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that the theme attribute refers to, or 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, used for active controls. */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, used for inactive controls; else activeColor. */
    public static int getInactiveColor(Context themed, int activeColor) {
        final TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, activeColor);
        } finally {
            a.recycle();
        }
    }

    public static int resolveColor(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
