/*
 * Lets any local service hand itself to bound clients through one generic binder type, with no
 * cast.
 */
package com.aldetro.adam_rafat;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; a bound client takes the service from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
