package com.mivorio.dev588280.app927269;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands the bound service to clients in the same process. The reference is weak so a binder kept
 * by the system does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
