/*
 * Runs one action on the main activity, picked by an integer fixed at construction, with run()
 * switching on it to close the app, refresh accounts and pending messages, dismiss the progress
 * dialog, show a notification, read the driver card, start a background task, reload driver
 * settings and the drawer header, highlight a menu item, or shut down the card reader. Each branch
 * works on the activity's own fields and the shared AtraxKT.serverConfig, so a task is meant to be
 * built once per action and then run, usually via a thread or handler.
 */
package pl.renrovel.jatrax_kt_mobile.activities;

import app.ui.AccountsDownloader;
import app.ui.ActivityActionTask;
import app.ui.AppSettings;
import app.ui.FileTypes;
import app.ui.DialogHelper;
import app.ui.LogFiles;
import app.ui.MessageStorage;
import app.ui.ServerConfig;

import java.util.ArrayList;
import java.util.HashMap;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.helpers.ccid.CCIDException;

// runs one of several actions on the main activity, selected by the step number
public final class MainActivityTask implements Runnable {
    /**
     * Values 0 to 8 pick a named case; any other value, negative ones included, falls to the
     * default card power-off branch.
     */
    public final int step;

    public final Main_Activity activity;

    public MainActivityTask(Main_Activity activity, int tasknumber) {
        this.step = tasknumber;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0: // log out
                if (!activity.isFinishing()) {
                    activity.closeApplication();
                }
                break;

            case 1:
                // The network check comes first, so the server is never contacted while offline;
                // pending messages are replaced only after an HTTP 200 reply.
                if (activity.logger.checkNetworkConnection(activity, null)
                        && AccountsDownloader.getAccountsFromServer(activity, AtraxKT.serverConfig,
                            activity.logger.toServerTime(System.currentTimeMillis())).statusCode == 200) {
                    MessageStorage pendingMsgs = new MessageStorage();
                    activity.pendingMessages = pendingMsgs.getMessages();
                }
                break;

            case 2:
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                }
                // Cleared even when no dialog existed, so later code always sees no dialog after
                // this step.
                activity.progressDialog = null;
                break;

            case 3:
                HashMap dialogs = DialogHelper.cache;
                // A null cache is treated like a missing entry for key 1, so the notification is
                // shown in both cases.
                if ((dialogs != null ? dialogs.get(1) : null) == null) {
                    activity.showNotification(1, 0, 0,
                        "", -1, true);
                }
                break;

            case 4: { // read the driver card through the smart card reader
                if (activity.cardReader.readerConnected) {
                // The outer catch handles failures of initializeReader, the inner one failures
                // while sending the status or reading the card; both show the exception text with
                // a close button.
                try {
                    if (activity.cardReader.initializeReader()) {
                        try {
                            activity.sendDddStatus(Main_Activity.dddMSG.dddConnecting, "");
                            activity.readDDDDriverCard();
                        } catch (CCIDException ex) {
                            new DialogHelper().showActivityDialog(activity,
                                ex.getMessage(), 3,
                                true, true, null,
                                activity.getString(R.string.btnCLOSE_upperCase),
                                null, null, null);
                        }
                    }
                } catch (CCIDException ex) {
                        new DialogHelper().showActivityDialog(activity,
                            ex.getMessage(), 3,
                            true, true, null,
                            activity.getString(R.string.btnCLOSE_upperCase),
                            null, null, null);
                    }
                } else {
                    // No connected reader means no read is tried and the user gets a close-only
                    // dialog.
                    new DialogHelper().showActivityDialog(activity,
                        activity.getString(R.string.ddd_no_smartcard_reader_avail),
                        3, true, true, null,
                        activity.getString(R.string.btnCLOSE_upperCase),
                        null, null, null);
                }
                break;
            }

            case 5:
                if (!activity.isFinishing()) {
                    // Action 14 runs on a new thread, so this runnable returns at once instead of
                    // waiting for it.
                    new Thread(
                        new ActivityActionTask(activity, activity.logger, 14)
                    ).start();
                }
                break;

            case 6:
                activity.restoreDriverSwapSelection();
                break;

            case 7:
                ServerConfig session = AtraxKT.serverConfig;
                if (session != null) {
                    AppSettings driver;
                    // An activeDriver of 0 selects driver1; any other value selects driver2.
                    if (session.activeDriver == 0) {
                        driver = session.driver1;
                    } else {
                        driver = session.driver2;
                    }
                    activity.logger.loadSettings(activity, driver.login, driver);
                }
                // Kiosk flags are set even without a server config; only the rest of this case is
                // skipped then.
                activity.setKioskFlags(true, false);
                if (session == null) {
                    break;
                }
                AppSettings lastActiveSettings = AtraxKT.serverConfig.getStandbyDriver();
                // The timeout is left alone while the settings menu is shown; with a table of five
                // entries, offset 2 uses backlightTimes[2], while offset 5 gives 60000 ms.
                if (!Main_Activity.currentMenuId.equals("MENU_ID_SETTINGS")) {
                    int backlightTimeOffset = lastActiveSettings.backlightTimeOffset;
                    int[] backlightTimes = FileTypes.backlightTimes;
                    // fall back to one minute for an offset outside the table
                    activity.logger.setScreenTimeout(activity,
                        backlightTimeOffset < backlightTimes.length ? backlightTimes[backlightTimeOffset] : 60000);
                }
                activity.updateDrawerHeader(lastActiveSettings.firstName+" "+lastActiveSettings.lastName,
                        lastActiveSettings);

                // store the logins of the logged-in drivers
                ArrayList<String> loggedDrivers = new ArrayList<>();
                // The standby driver's login is always stored first; the active driver's login
                // follows only when more than one driver is logged in.
                loggedDrivers.add(AtraxKT.serverConfig.getStandbyDriver().login);
                if (AtraxKT.serverConfig.driversLoggedIn > 1) {
                    loggedDrivers.add(AtraxKT.serverConfig.getActiveDriver().login);
                }
                activity.logger.saveLoggedDrivers(activity, loggedDrivers);
                break;

            case 8:
                activity.highlightSelectedItem();
                break;

            default: // power off the inserted card and close the reader connection
                // Commands go out only with an inserted card and an open device connection, but
                // closeConnection runs in every case.
                if (activity.cardReader.cardInserted && (activity.cardReader.deviceConnection != null)) {
                    try {
                        // A non-zero slot is reset to 0 and byte 98 is sent for it before byte 99.
                        if (activity.cardReader.slotNumber != 0) {
                            activity.cardReader.slotNumber = 0;
                            activity.cardReader.sendCcidCommand((byte) 98, (byte) 0);
                        }
                        activity.cardReader.sendCcidCommand((byte) 99, (byte) 0);
                    } catch (CCIDException cciderr) {
                        // Command failures are only logged, so the reader connection below is
                        // still closed.
                        LogFiles.logMessage("(powerOffCard) ", cciderr);
                    }
                }
                activity.cardReader.closeConnection();
                break;
        }
    }
}
