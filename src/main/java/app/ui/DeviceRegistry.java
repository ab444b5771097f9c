/*
 * Turns channel events into service state. Opening the channel sets the service's sleeping flag,
 * and closing or failing clears it, a failure being logged first. Each event's trimmed text
 * becomes a queue item that is handed straight to executeQueuedItem instead of waiting in a stored
 * queue.
 */
package app.ui;

import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

/**
 * Listener of the service's SSE channel: keeps the service's connected flag ({@code sleeping})
 * and runs each received command word ({@code config}, {@code transport_order}, {@code msg}, ...)
 * through the service's queued-command path, which hands it to MessageProcessor.processMessage.
 */
public final class DeviceRegistry {
    public final Foreground_Service service;

    public DeviceRegistry(Foreground_Service service) {
        this.service = service;
    }

    public void onOpen(SseChannel channel) {
        service.sleeping = true;
    }

    /** Runs on the channel's reader thread, so commands are handled one after another. */
    public void onEvent(SseChannel channel, String data) {
        String command = data.trim();
        // Blank events are dropped, and so are events that arrive before the service has an app
        // state, because the item needs the standby driver's login.
        if (command.isEmpty() || service.appState == null) {
            return;
        }
        MessageQueue.QueueItem item = new MessageQueue.QueueItem(15);
        item.data = command;
        // The time is converted with the service's time helper, so the item carries server time
        // rather than device time.
        item.timestamp = service.timeUtil.toServerTime(System.currentTimeMillis());
        item.userLogin = service.appState.getStandbyDriver().login;
        item.storeQueueToDisk = false;
        Foreground_Service.executeQueuedItem(service, service.appState, item);
    }

    public void onClosed(SseChannel channel) {
        service.sleeping = false;
    }

    public void onFailure(SseChannel channel, Throwable error) {
        LogFiles.logMessage("(SSE channel) ", error);
        service.sleeping = false;
    }
}
