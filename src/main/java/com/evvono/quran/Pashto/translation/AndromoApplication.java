/*
 * Runs application-wide startup. attachBaseContext installs multidex. onCreate then keeps static
 * references to the resources and application context, and reading the holders forces the
 * AppConfig and CacheControl singletons to be created. It also starts Flurry with a launch
 * listener and initializes AdLoader.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {

    private static Resources resources;
    private static Context appContext;
    private RefWatcher refWatcher;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed at base-context attach, before onCreate, so classes in secondary dex files can
        // load by the time startup code touches them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        refWatcher = RefWatcher.DISABLED;
        resources = getResources();
        appContext = getApplicationContext();

        // Reading the holders creates the singletons early
        AppConfig appConfig = AppConfig.Holder.INSTANCE;

        // Initialize Flurry
        FlurryAgent.setVersionName("5.0.10");
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withLogLevel(Log.VERBOSE)
                .withListener(new AppLaunchListener())
                .build(this, "YOUR_FLURRY_API_KEY");

        AdLoader.initialize(this);
        // Initialize cache
        CacheControl cacheControl = CacheControl.Holder.INSTANCE;
    }
}
