package app.ui;

import java.util.concurrent.Callable;

import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

/**
 * Branch 0 needs a FileQueue.QueueItem argument and any other branch needs a ServerConfig. A
 * mismatched type fails with ClassCastException in call().
 */
public final class ForegroundServiceCallable
implements Callable {
    public final int branch;
    public final Foreground_Service service;
    public final Object argument;

    public ForegroundServiceCallable(Foreground_Service foreground_Service, Object argument, int branch) {
        this.branch = branch;
        this.service = foreground_Service;
        this.argument = argument;
    }

    @Override
    public final Object call() {
        switch (this.branch) {
            case 0: {
                return Foreground_Service.buildRequest(this.service, (MessageQueue.QueueItem)this.argument);
            }
            default: {
                return Foreground_Service.createUnregisterRequest(this.service, (ServerConfig)this.argument);
            }
        }
    }
}
