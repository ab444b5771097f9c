/*
 * A Runnable that carries a service, job and callback so that one static Foreground_Service call
 * can run later on whichever thread executes it. action 0 selects handleAttachmentData, and every
 * other value selects openConnection.
 */
package app.ui;

import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

public final class ServiceTask implements Runnable {
    public final Foreground_Service service;
    public final ActivationHelper.HttpResult job;
    public final MessageQueue.QueueItem callback;
    public final int action;

    public ServiceTask(final Foreground_Service service, final ActivationHelper.HttpResult job, final MessageQueue.QueueItem callback, final int action) {
        this.action = action;
        this.service = service;
        this.job = job;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (action){
            default:
                // The order of the labels doesn't matter, since 0 always matches case 0. The break
                // stops the default branch from falling through into case 0.
                Foreground_Service.openConnection(service, job, callback);
                break;
            case 0:
                Foreground_Service.handleAttachmentData(service, job, callback);
        }
    }
}//class ServiceTask
