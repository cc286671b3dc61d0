/*
 * Wraps Flurry calls so that each one runs only while FlurryAgent reports an active session. Page
 * views and banner ads are logged as events tagged with the app's package name.
 */
package com.evvono.quran.Pashto.translation;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Flurry Analytics.
 */
public final class AnalyticsHelper {

    public static boolean isAnalyticsEnabled() {
        return FlurryAgent.isSessionActive();
    }

    public static void startSession() {
        if (FlurryAgent.isSessionActive()) {
            FlurryAgent.onStartSession();
        }
    }

    public static void logPageView(String activityType) {
        if (FlurryAgent.isSessionActive()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.evvono.quran.Pashto.translation");
            // activity_type is added only for a non-null, non-empty value, so an empty type
            // produces an event carrying just package_name.
            if (null != activityType && !activityType.equals("")) {
                params.put("activity_type", activityType);
            }
            FlurryAgent.logEvent("page_view", params);
        }
    }

    public static void logBannerAd() {
        if (FlurryAgent.isSessionActive()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.evvono.quran.Pashto.translation");
            FlurryAgent.logEvent("banner_ad", params);
        }
    }
}
