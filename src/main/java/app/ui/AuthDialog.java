/*
 * Sits in front of exit and logout: showIfNeeded opens the driver card question when a started
 * work status exists, and otherwise hands over to handleCallback, which checks the shared
 * MessageQueue. Both return true exactly when a dialog was put up, which tells the caller to stop
 * and let that dialog's listeners run the callback later. False means nothing was shown and the
 * callback was left untouched.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

/**
 * Guard run before the app is closed or the driver logs out. While the driver's work status
 * (driver card) is still started it first asks whether to finish it (DialogClickListener 0/1);
 * while items wait in the send queue it asks whether to go on anyway (ClickListener 4, then
 * closeAppQueueQuestion). The action itself is a {@link ClickCallback}, run once the driver has
 * answered; when no question is needed the caller goes on with its own confirmation.
 */
public final class AuthDialog {

    /** The action (exit, logout) that waits for the driver's answers. */
    public interface ClickCallback {
        void onAction();
    }

    /**
     * Supplies the strings and hosts the queue dialog; the driver card dialog is attached to the
     * activity passed to showIfNeeded instead.
     */
    public final Context context;

    public AuthDialog(Context context) {
        this.context = context;
    }

    /**
     * Returns true when one of the questions is shown; the callback then runs from its buttons.
     * Returns false when nothing has to be asked, and the callback is not run.
     */
    public final boolean showIfNeeded(ClickCallback callback, Activity activity, OrderItem driverCard) {
        // With no driver card, or when the standby driver lacks drivercardEnabled, only the queue
        // check in handleCallback runs.
        if (driverCard != null && AtraxKT.serverConfig.getStandbyDriver().permissions.drivercardEnabled) {
            DriverCardController driverCardController = new DriverCardController(context, driverCard);
            // Status 1 of the last history entry means the work status is still started.
            if (driverCardController.lastEvent != null && driverCardController.lastEvent.getStatus() == 1) {
                DialogHelper dialogHelper = new DialogHelper();
                // Both listeners share the same helper, controller, activity and callback and
                // differ only in the code, 0 or 1.
                dialogHelper.showActivityDialog(activity, context.getString(R.string.driverCardHasBeenStarted), 1, false, false,
                        context.getString(R.string.btnOK_upperCase), context.getString(R.string.menu_driverCard_startStop_finish),
                        new DialogClickListener(this, dialogHelper, driverCardController, activity, callback, 0),
                        new DialogClickListener(this, dialogHelper, driverCardController, activity, callback, 1), null);
                return true;
            }
        }
        return handleCallback(callback);
    }

    /**
     * Asks before the callback runs while items are still waiting in the send queues; returns
     * false, without running the callback, when both queues are empty.
     */
    public final boolean handleCallback(ClickCallback callback) {
        MessageQueue queue = MessageQueue.InstanceHolder.instance;
        // Example: 3 waiting items in the primary queue and 2 in the secondary skip this return
        // and format the message with 5.
        if (queue.primaryQueue.isEmpty() && queue.secondaryQueue.isEmpty()) {
            return false;
        }
        DialogHelper closeDialog = new DialogHelper();
        closeDialog.showCustomDialog(context, null,
                String.format(context.getString(R.string.itemsWaitingInQueue), queue.primaryQueue.size() + queue.secondaryQueue.size()),
                2, true, false, context.getString(R.string.btnOK_upperCase), context.getString(R.string.btnCLOSE_upperCase),
                new ClickListener(this, closeDialog, callback, 4), null, null);
        return true;
    }
}
