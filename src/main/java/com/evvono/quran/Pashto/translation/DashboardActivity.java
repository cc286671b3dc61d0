/*
 * Subclasses answer true to AndromoActivity's home-screen check, so every dashboard counts as the
 * home activity.
 */
package com.evvono.quran.Pashto.translation;

/**
 * Base of a dashboard screen, the app's home screen.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    protected boolean isHomeActivity() {
        return true;
    }
}
