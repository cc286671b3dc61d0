/*
 * Holds the plain values of one cache entry: a state drawn from a fixed set of labelled states,
 * the downloaded flag, a saved position and a string. Callers read and write the public fields
 * directly.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;

/**
 * One entry of the download cache: its state, whether its file was downloaded, and its saved
 * playback position (the int value kept for the entry; -1 means none).
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        STREAMING(R.string.cache_state_streaming);

        /**
         * String resource id that getLabel resolves with the caller's Context, so the label
         * follows the device language.
         */
        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /** The word the episode screens show for this state. */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /**
     * Starts at -1, so a new entry has no saved position until one is stored.
     */
    public int position = -1;
    /** The string kept for the entry (putString / getText). */
    public String text;

    /**
     * Gives a fresh entry in state NONE, not downloaded, with no position and null text.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
