package com.talvalia.anna.tamer.hossny2018;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands out from onBind: it gives whoever binds the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
