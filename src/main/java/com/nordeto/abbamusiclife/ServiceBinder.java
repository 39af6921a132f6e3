/*
 * Carries one service instance through binding, so a client that receives the binder can call
 * getService to reach it directly.
 */
package com.nordeto.abbamusiclife;

import android.os.Binder;

/**
 * Hands the bound service to its client.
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
