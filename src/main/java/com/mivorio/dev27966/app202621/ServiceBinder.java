package com.mivorio.dev27966.app202621;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands its clients: serviceRef.get() gives the service. */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
