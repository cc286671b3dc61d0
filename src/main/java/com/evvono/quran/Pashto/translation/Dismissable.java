/*
 * Declares dismissing an object and asking whether it was dismissed.
 */
package com.evvono.quran.Pashto.translation;

public interface Dismissable {
    void dismiss();
    boolean isDismissed();
}
