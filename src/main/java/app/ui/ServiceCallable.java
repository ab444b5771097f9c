package app.ui;

import java.util.concurrent.Callable;

import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

/**
 * Wraps one apiClient submitPacket so it can be handed to anything that runs a Callable.
 */
public final class ServiceCallable implements Callable {
    public final Foreground_Service service;
    public final MessageQueue.QueueItem handler;
    public final ServerConfig listener;

    /**
     * Uses the service's serviceContext at call time and returns submitPacket's result unchanged.
     */
    @Override
    public final Object call() {
        return this.service.apiClient.submitPacket(this.service.serviceContext, this.handler, this.listener);
    }

    public ServiceCallable(Foreground_Service activity, MessageQueue.QueueItem callback, ServerConfig obj) {
        this.service = activity;
        this.handler = callback;
        this.listener = obj;
    }
}
