package app.ui;

import java.util.concurrent.Callable;

import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

/**
 * Wraps one apiClient dispatch so it can be handed to anything that runs a Callable.
 */
public final class ServiceCallable implements Callable {
    public final Foreground_Service service;
    public final FileQueue.Callback handler;
    public final SessionState listener;

    /**
     * Uses the service's serviceContext at call time and returns dispatch's result unchanged.
     */
    @Override
    public final Object call() {
        return this.service.apiClient.dispatch(this.service.serviceContext, this.handler, this.listener);
    }

    public ServiceCallable(Foreground_Service activity, FileQueue.Callback callback, SessionState obj) {
        this.service = activity;
        this.handler = callback;
        this.listener = obj;
    }
}
