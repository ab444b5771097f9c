/*
 * Holds what the report's send button needs and, on every click, builds a new
 * AcceptanceBuildResultTask from the protocol, its attachment host and the groups.
 */
package app.ui;

import android.view.View;

import java.util.List;

/**
 * The "finish and send" button of the acceptance report: builds the report from the groups, checks
 * the form and queues it (AcceptanceBuildResultTask). action names the button like
 * ActionClickListener's action 5 does for the report's cancel button.
 */
public final class ProtocolClickListener implements View.OnClickListener {
    public final AcceptanceProtocol protocol;
    public final AcceptanceProtocol.AttachmentHost host;
    public final List groups;
    public final int action;

    public ProtocolClickListener(AcceptanceProtocol protocol, AcceptanceProtocol.AttachmentHost host, List groups, int action) {
        this.protocol = protocol;
        this.host = host;
        this.groups = groups;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // run() is called directly rather than handed to a thread or executor, so the task starts
        // on the click's thread; each click starts over with a new task.
        new AcceptanceBuildResultTask(protocol, host, groups).run();
    }
}
