/*
 * Captures an activity and an intent so that starting the screen can be handed over as a Runnable
 * and run later.
 */
package com.evvono.quran.Pashto.translation;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen once an interstitial ad is done with.
 */
public final class EpisodeLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public EpisodeLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
