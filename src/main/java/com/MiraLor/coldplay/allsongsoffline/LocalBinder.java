package com.MiraLor.coldplay.allsongsoffline;

import android.os.Binder;

/**
 * The binder a service returns from onBind; a client in the same process gets the service from it.
 */
public class LocalBinder<T> extends Binder {

    /**
     * This holds a direct reference, so the service is only reachable this way by a client in the
     * same process.
     */
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
