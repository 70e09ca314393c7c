package com.mivorio.dev588280.app927269;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad, and the screens run as
 * they do when no ad arrives.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
