/*
 * Declares a cancel operation that takes an interrupt-permission flag.
 */
package com.evvono.quran.Pashto.translation;

public interface Cancelable {

    boolean cancel(boolean mayInterruptIfRunning);
}
