/*
 * Groups small device constants and checks. The slide direction values are plain ints, and
 * canAnimate reads the system animator duration scale.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.provider.Settings;

public final class DeviceHelper {

    /** Where a banner slides out to. */
    public static final class SlideDirection {
        public static final int DOWN = 1;
        public static final int UP = 2;
    }

    public static final class Capabilities {
        /** False when the user has switched animations off. */
        public static boolean canAnimate(Context context) {
            // Falls back to a scale of 1 when the setting is absent, so animations are allowed
            // unless the user set the scale to 0.
            return Settings.Global.getFloat(context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
        }
    }
}
