// Stand-in for the app's ad glue, with no ad service here: it shows no ad, and every follow-up it
// is handed runs at once.
package com.evvono.quran.Pashto.translation;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

public final class AdLoader {

    public static void initialize(Application application) {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void showContentAd(Activity activity, LinearLayout layout) {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void attach(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }

    public static void resume() {
    }

    public static void reset() {
    }

    /** No interstitial: the follow-up runs at once. */
    public static void showInterstitial(Activity activity, Runnable next) {
        next.run();
    }

    public static void onActivityStop(Activity activity) {
    }
}
