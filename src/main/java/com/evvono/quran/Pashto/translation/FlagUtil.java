package com.evvono.quran.Pashto.translation;

public final class FlagUtil {

    //Checks whether the flag with value 8 is set
    public static boolean hasBit8(int flags) {
        // Tests that single bit alone; all other bits are ignored.
        return (flags & 8) != 0;
    }
}
