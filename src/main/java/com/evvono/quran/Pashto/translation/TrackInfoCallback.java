/*
 * A single-method listener that a tag look-up calls with its result.
 */
package com.evvono.quran.Pashto.translation;

/**
 * Receives the tags that a look-up found.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
