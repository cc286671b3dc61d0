/*
 * The two play modes. Their enum names are the stored preference strings, so renaming a constant
 * changes what is read back.
 */
package com.evvono.quran.Pashto.translation;

/**
 * How an episode is played: streamed, or downloaded into the cache and then played. The names are
 * the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
