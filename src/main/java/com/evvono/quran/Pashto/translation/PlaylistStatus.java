/*
 * Lists the states a playlist manager reports while loading, expanding and saving a playlist, with
 * UNKNOWN before any of them.
 */
package com.evvono.quran.Pashto.translation;

/**
 * Status of a playlist manager, kept in its shared preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
