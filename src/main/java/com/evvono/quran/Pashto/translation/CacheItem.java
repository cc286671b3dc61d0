package com.evvono.quran.Pashto.translation;

/**
 * One entry of the download cache: its state, whether its file was downloaded, and its size.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
