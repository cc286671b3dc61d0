/*
 * Wraps a service in a Binder for in-process binding. Clients read the service through
 * serviceRef.get(), which returns null once the service has been collected.
 */
package com.evvono.quran.Pashto.translation;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handed to clients of a bound service; it holds the service weakly so that a client
 * that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
