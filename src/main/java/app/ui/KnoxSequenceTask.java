/*
 * Runs a sequence of device-management calls through the activity's knoxManager and then closes
 * the activity. It posts a status update to the UI thread and reads four boolean flags from the
 * "common_cfg" preferences, each defaulting to true. Each enabled flag triggers one step: start
 * GPS, enable mobile data, enable roaming, or turn flight mode off. Failures are collected as text
 * and logged. It then sets the global done flag and posts the activity's finish to the UI thread.
 */
package app.ui;

import java.util.Objects;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.Knox_Activity;

public final class KnoxSequenceTask implements Runnable {

    public final Knox_Activity knoxActivity;

    @Override
    public final void run() {
        final Knox_Activity activity = this.knoxActivity;
        String[] allowedPackages = Knox_Activity.allowedPackages;
        Objects.requireNonNull(activity);
        activity.runOnUiThread(new KnoxInitTextUpdater(activity));
        "executeKnoxAPISequence: ".concat("execute");
        StringBuilder errorMeldungen = new StringBuilder();
        boolean knoxAPIStartGPS = activity.prefs.getBoolPref(activity, "common_cfg", "knoxAPIStartGPS", true);
        boolean knoxAPISetMobileData = activity.prefs.getBoolPref(activity, "common_cfg", "knoxAPISetMobileData", true);
        boolean knoxAPISetRoamingData = activity.prefs.getBoolPref(activity, "common_cfg", "knoxAPISetRoamingData", true);
        boolean knoxAPISetFlightMode = activity.prefs.getBoolPref(activity, "common_cfg", "knoxAPISetFlightMode", true);
        if (knoxAPIStartGPS) {
            // The boolean result of startGps is not checked, so this step never adds to the error
            // text.
            activity.knoxManager.startGps(true);
        }
        // With the flag off, the && stops before the call, so the setting is left unchanged and no
        // error is recorded.
        if (knoxAPISetMobileData && !activity.knoxManager.setMobileDataEnabled(true)) {
            errorMeldungen.append("executeKnoxAPISequence: setMobileDataState error\n");
        }
        if (knoxAPISetRoamingData && !activity.knoxManager.setMobileDataRoamingEnabled(true)) {
            errorMeldungen.append("executeKnoxAPISequence: setRoamingState error\n");
        }
        if (knoxAPISetFlightMode && !activity.knoxManager.setFlightModeEnabled(false)) {
            errorMeldungen.append("executeKnoxAPISequence: setFlightModeState error\n");
        }
        // The flag is set whether or not any step failed, so callers cannot use it to tell success
        // from failure.
        AtraxKT.knoxSequenceDone = true;
        // An empty builder means no step failed. "all okay" is only appended locally and is not
        // logged, so only failures reach the log file.
        if (errorMeldungen.length() == 0) {
            errorMeldungen.append("all okay\n");
        } else {
            LogFiles.logMessage("(KNOX executeKnoxAPISequence) " + errorMeldungen.toString(), null);
        }
        activity.runOnUiThread(new FinishActivityRunnable(activity));
    }

    public KnoxSequenceTask(Knox_Activity knox_Activity) {
        super();
        this.knoxActivity = knox_Activity;
    }
}
