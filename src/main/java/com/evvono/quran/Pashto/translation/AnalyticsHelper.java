package com.evvono.quran.Pashto.translation;

import java.util.HashMap;
import java.util.Map;

/**
 * Flurry Analytics.
 */
public final class AnalyticsHelper {

    /**
     * Every other method here repeats this same check before doing anything, so no event is sent
     * while it returns false.
     */
    public static boolean isAnalyticsEnabled() {
        return com.flurry.android.a.a();
    }

    public static void startSession() {
        if (com.flurry.android.a.a()) {
            com.flurry.android.a.b();
        }
    }

    /**
     * The package_name entry is always sent. A null or empty activityType leaves out the
     * activity_type key rather than sending a blank value.
     */
    public static void logPageView(String activityType) {
        if (com.flurry.android.a.a()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.evvono.quran.Pashto.translation");
            if (null != activityType && !activityType.equals("")) {
                params.put("activity_type", activityType);
            }
            com.flurry.android.a.a("page_view", params);
        }
    }

    public static void logBannerAd() {
        if (com.flurry.android.a.a()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.evvono.quran.Pashto.translation");
            com.flurry.android.a.a("banner_ad", params);
        }
    }
}
