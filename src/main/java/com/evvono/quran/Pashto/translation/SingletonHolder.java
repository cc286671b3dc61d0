/*
 * Keeps the sole instance in a nested holder class whose static field is created on first access
 * to InstanceHolder, giving lazy, thread-safe initialization through class loading; the private
 * constructor blocks other instances.
 */
package com.evvono.quran.Pashto.translation;

public final class SingletonHolder {
    private SingletonHolder() {}

    static final class InstanceHolder {
        public static final SingletonHolder INSTANCE = new SingletonHolder();
    }
}
