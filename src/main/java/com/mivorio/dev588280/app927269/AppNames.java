package com.mivorio.dev588280.app927269;

import android.content.Context;

/**
 * The app's name, which shared text falls back to.
 */
public final class AppNames {

    private AppNames() {
    }

    /** The string resource of the app's label. */
    public static int getIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameResId) {
        return nameResId > 0 ? context.getString(nameResId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
