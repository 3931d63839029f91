package com.talvalia.anna.tamer.hossny2018;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service (banners and interstitials), which is not rebuilt here: it shows no ad.
 */
public class AdManager {
    /** Would put a banner into the screen's ad container; shows none. */
    public static void attachBanner(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen comes back; there are none. */
    public static void resume() {
    }

    /** Called when an interstitial is done with, shown or not. */
    public static void onInterstitialFinished() {
    }
}
