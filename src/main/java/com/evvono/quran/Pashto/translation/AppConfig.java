/*
 * A stateless singleton: the private constructor and the nested holder make INSTANCE be created
 * once, on the first use of Holder.
 */
package com.evvono.quran.Pashto.translation;

/**
 * The app's configuration singleton; the application reads its holder at start so that it is
 * created early.
 */
public final class AppConfig {
    private AppConfig() {}

    static final class Holder {
        static final AppConfig INSTANCE = new AppConfig();
    }
}
