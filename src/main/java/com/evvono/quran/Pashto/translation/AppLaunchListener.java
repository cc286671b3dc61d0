package com.evvono.quran.Pashto.translation;

import java.util.HashMap;
import java.util.Map;

/**
 * The package name goes out twice: once as a plain key-value pair, and once inside the app_launch
 * parameters.
 */
final class AppLaunchListener implements com.flurry.android.b {

    @Override
    public void a() {
        com.flurry.android.a.a("package_name", "com.evvono.quran.Pashto.translation");
        Map<String, String> params = new HashMap<>();
        params.put("package_name", "com.evvono.quran.Pashto.translation");
        com.flurry.android.a.a("app_launch", params);
    }
}
