package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.os.Binder;

/**
 * Returned from a service's onBind so that a caller bound in the same process gets the service
 * itself back.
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
