package app.ui;

import android.os.Bundle;

import java.util.List;

/**
 * Forwards only finished and globalInfo to sendUpdateBroadcast. The other result arguments are ignored.
 */
public final class ResultForwarder implements OrdersResultHandler {

    public final MessageProcessor handler;

    public ResultForwarder(MessageProcessor activity) {
        this.handler = activity;
    }

    @Override
    public final void onResult(boolean success, boolean finished, List ids, List descrId, List statements, Bundle globalInfo, List progress) {
        this.handler.service.sendUpdateBroadcast(finished, globalInfo);
    }
}
