/*
 * A binder that carries only a weak reference, so the binder alone never keeps the service
 * reachable; get() may return null.
 */
package com.fenmetec;

import java.lang.ref.WeakReference;

/** Hands a bound client its service through a weak reference. */
public class ServiceBinder<T> extends android.os.Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
