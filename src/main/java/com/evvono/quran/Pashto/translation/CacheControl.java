/*
 * Holds one CacheControl, which the JVM creates the first time Holder is touched; the private
 * constructor allows no other instance.
 */
package com.evvono.quran.Pashto.translation;

/**
 * The cache control singleton; the application reads its holder at start so that it is created
 * early.
 */
public final class CacheControl {
    private CacheControl() {}

    static final class Holder {
        static final CacheControl INSTANCE = new CacheControl();
    }
}
