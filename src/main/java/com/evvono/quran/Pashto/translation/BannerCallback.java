package com.evvono.quran.Pashto.translation;

/**
 * Told about a banner's events.
 */
public interface BannerCallback {
}
