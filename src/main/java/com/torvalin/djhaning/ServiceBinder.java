/*
 * Wraps a service in a Binder, so a bound client reaches it through serviceReference.get(), which
 * returns null once the service has been collected.
 */
package com.torvalin.djhaning;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference lets the service go when it ends.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
