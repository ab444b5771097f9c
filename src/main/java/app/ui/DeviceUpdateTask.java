/*
 * Lets one class act as the Runnable for four different service jobs. The mode chosen at
 * construction picks which static service method runs, and the stored config is passed to it
 * unchanged. Each run makes one call and returns, so any repeating has to come from whoever
 * schedules the task.
 */
package app.ui;

import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

/**
 * Runs one of the service's periodic jobs, chosen by mode: 0 the service loop (runTicker), 1 a
 * ping worker, 2 sending the queued pings, 3 fetching the device parameters.
 */
public final class DeviceUpdateTask implements Runnable {
    public final Foreground_Service service;
    public final ServerConfig serverConfig;
    public final int mode;

    public DeviceUpdateTask(Foreground_Service service, ServerConfig serverConfig, int mode) {
        this.service = service;
        this.serverConfig = serverConfig;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Foreground_Service.runTicker(service, serverConfig);
                return;
            case 1:
                Foreground_Service.startPingWorker(service, serverConfig);
                return;
            case 2:
                Foreground_Service.flushPendingItems(service, serverConfig);
                return;
            // Every mode other than 0, 1 and 2, not only 3, fetches the device parameters.
            default:
                Foreground_Service.fetchDeviceParameters(service, serverConfig);
                return;
        }
    }
}
