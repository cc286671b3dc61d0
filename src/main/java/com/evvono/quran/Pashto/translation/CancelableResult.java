/*
 * A cancelable type that adds no members of its own.
 */
package com.evvono.quran.Pashto.translation;

public interface CancelableResult extends Cancelable{
}
