/*
 * Lets a client bound in the same process call the service object directly, by casting the IBinder
 * and calling getService.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.os.Binder;

/**
 * Binder returned by a local service's onBind. It hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
