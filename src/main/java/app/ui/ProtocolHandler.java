/*
 * Self-rescheduling one-second UI loop that passes the current online flag to the activity.
 */
package app.ui;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

/**
 * Main_Activity's poll (pollRunnable): first posted on the activity's uiHandler one second after
 * onCreate, it shows the server connection state (ServerConfig.online) in the toolbar and posts
 * itself again every second; onDestroy removes it from the handler.
 */
public final class ProtocolHandler implements Runnable {
    public final Main_Activity activity;

    public ProtocolHandler(Main_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.updateConnectionStatus(AtraxKT.serverConfig.online.get());
        // Posting again only after the update keeps a single pending callback; an exception from
        // updateConnectionStatus ends the loop, since nothing posts it again.
        activity.uiHandler.postDelayed(this, 1000L);
    }
}
