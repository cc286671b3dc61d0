/*
 * canDuck tells whether playback may continue at a lower volume instead of stopping.
 */
package com.evvono.quran.Pashto.translation;

public interface FocusCallback {
    void onFocusGained();
    void onFocusLost(boolean canDuck);
}
