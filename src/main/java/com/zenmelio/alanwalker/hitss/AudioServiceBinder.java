/*
 * A generic Binder whose only state is a weak reference to the service. AudioService's onBind
 * builds one per bind, passing itself.
 */
package com.zenmelio.alanwalker.hitss;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind. It carries a weak reference to the service,
 * so a bound client reads the service instance straight from it rather than over IPC. A new
 * binder is created on each bind.
 */
public class AudioServiceBinder<T> extends Binder {
    /**
     * The service that created this binder. Weak, so a binder kept by a client does not keep a
     * destroyed service alive; clients check the result of get() for null.
     */
    public final WeakReference<T> serviceRef;

    /**
     * The reference is fixed at construction and never changed.
     */
    public AudioServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
