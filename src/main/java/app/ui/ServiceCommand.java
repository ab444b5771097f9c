/*
 * Wraps one call on a Foreground_Service as a Runnable so it can be run later, with the stored int
 * choosing which static call runs.
 */
package app.ui;

import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

public final class ServiceCommand implements Runnable {

    public final int command;
    public final Foreground_Service service;

    public ServiceCommand(Foreground_Service foregroundService, int i) {
        this.command = i;
        this.service = foregroundService;
    }

    @Override
    public final void run() {
        // Command 0 closes the notifier; every other value, including negatives, starts the
        // channel.
        switch (command) {
            case 0:
                Foreground_Service.closeNotifier(this.service);
                return;
            default:
                Foreground_Service.startChannel(this.service);
                return;
        }
    }
}
