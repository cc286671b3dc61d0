/*
 * On each Flurry session start, tags the session with the package name as a property and logs an
 * app_launch event carrying the same value.
 */
package com.evvono.quran.Pashto.translation;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements FlurryAgentListener {

    @Override
    public void onSessionStarted() {
        FlurryAgent.addSessionProperty("package_name", "com.evvono.quran.Pashto.translation");
        Map<String, String> params = new HashMap<>();
        params.put("package_name", "com.evvono.quran.Pashto.translation");
        FlurryAgent.logEvent("app_launch", params);
    }
}
