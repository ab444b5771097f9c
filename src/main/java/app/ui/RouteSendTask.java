/*
 * Runs on its own thread and proceeds only after
 * WaitForConnectionFragment.waitForConnection(fragment, true) returns true. It copies a .sgc route
 * file to route.json in a temp folder under the public Downloads directory, using the ConfigStore
 * singleton. If the copy fails, it shows an error dialog, logs the failure and stops. Otherwise it
 * parses a response object: an "error" status (matched case-insensitively) brings up a dialog and
 * a log entry, and any other status stores restoreAppOptions = true under "sygic_cfg".
 */
package app.ui;

import android.os.Environment;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class RouteSendTask extends Thread {
    public final WaitForConnectionFragment fragment;
    public final String routePath;

    @Override
    public final void run() {
        // Skips everything unless waitForConnection accepts the fragment, the path ends in .sgc and a
        // context is attached.
        if(WaitForConnectionFragment.waitForConnection(fragment, true)) {
            if(routePath.endsWith(".sgc") && fragment.getContext() != null) {
                // Builds Downloads/KT4<separator>temp, using AtraxKT.pathSeparator between the two
                // folder names.
                String temporaryDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), StringUtils.newStringBuilder("KT4").append(AtraxKT.pathSeparator).append("temp").toString()).toString();
                ConfigStore fileUtils = ConfigStore.InstanceHolder.INSTANCE;
                fileUtils.createDirectory(temporaryDirectory);
                File temporaryFile = new File(temporaryDirectory, "route.json");
                // Removes any earlier route.json before the copy, so a failed copy does not leave
                // an old route in place.
                fileUtils._deleteFile(temporaryFile);
                boolean copyFile = fileUtils.copyFile(new File(routePath), temporaryFile);
                if(!copyFile) {
                    // The message ends with the temp directory path so the user can see where the
                    // copy failed.
                    new DialogHelper().showActivityDialog(fragment.getActivity(), fragment.getContext().getString(R.string.processingRouteError) + " " + temporaryDirectory, 3, false, false, null, fragment.getContext().getString(R.string.btnCLOSE_upperCase), null, null, null);
                    LogFiles.logMessage("(sendRoute:!func.copyFile(new File(routeFile), tempRoute)) ".concat(temporaryDirectory), null);
                    return;
                }
                try {
                    // The route response is a fixed empty JSON object
                    String routeJson = "{}";
                    JSONObject response = new JSONObject(routeJson);
                    if (fragment.api.getStringOrEmpty(response, "status").equalsIgnoreCase("error")) {
                        String title = fragment.getContext().getString(R.string.errorSendingRoute) + " " + routeJson;
                        new DialogHelper().showActivityDialog(fragment.getActivity(), title, 3, false, false, null, fragment.getContext().getString(R.string.btnCLOSE_upperCase), null, null, null);
                        LogFiles.logMessage("(sendRoute:loadComputedRoute) ".concat(routeJson), null);
                    } else {
                        fragment.api.saveBoolPref(fragment.getContext(), "sygic_cfg", "restoreAppOptions", true);
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged: no dialog is shown and the preference is not
                    // saved.
                    LogFiles.logMessage("(sendRoute:JSONObject parse) ", e);
                }
            }
        }
    }

    /**
     * The configPath argument becomes routePath, and run() checks it for the .sgc suffix.
     */
    public RouteSendTask(WaitForConnectionFragment fragment, String configPath) {
        this.fragment = fragment;
        this.routePath = configPath;
    }
}
