/*
 * Writes server settings into the shared global config object and handles report requests that
 * arrive by SMS. selectServer only switches the address and leaves saving to its caller.
 * applyConfig parses the JSON, then updates and saves the fields while holding the config object's
 * lock. onSmsReceived only matches the text and hands report building and sending to a new thread.
 */
package app.ui;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

/**
 * Applies device configuration that does not come from the login screen: the main config file
 * pushed by the server (transfer "configMain"), the server choice of the hidden settings panel,
 * and the diagnostic report request received by SMS, answered by SMS to its sender.
 */
public final class ConfigHandler {

    // SMS text (case and surrounding spaces ignored) that asks for the diagnostic report
    public static final String REPORT_REQUEST = "#raport";

    public final Context context;

    public ConfigHandler(Context context) {
        this.context = context;
    }

    /**
     * Points the global config at the test server (true) or the production server (false) of the
     * current network, private APN or public. The caller saves the global config.
     */
    public static void selectServer(boolean testServer) {
        // The address pair is chosen from the privateAPN value already stored, so privateAPN must
        // be correct before this is called.
        if (AtraxKT.serverConfig.privateAPN) {
            AtraxKT.serverConfig.serverAddress = testServer ? "http://192.168.1.81" : "http://192.168.1.20";
        } else {
            AtraxKT.serverConfig.serverAddress = testServer ? "https://test.vendor.example" : "https://server.example";
        }
    }

    /**
     * Applies the server settings of a config JSON object. Its keys are those of the server_cfg
     * preferences (serverAddress, serverPort, serverPrivateAPN, setFirewall); missing keys keep
     * their value. The changed global config is saved.
     */
    public final void applyConfig(String config) {
        if (config == null || config.isEmpty()) {
            LogFiles.logMessage("(applyConfig) config == null || config.isEmpty()", null);
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(config);
        } catch (JSONException e) {
            LogFiles.logMessage("(applyConfig:JSONObject parse) ", e);
            return;
        }
        JsonHelper helper = JsonHelper.InstanceHolder.instance;
        // Holding the config's lock stops other code that synchronizes on it from seeing
        // half-updated fields, or from saving in the middle of the update.
        synchronized (AtraxKT.serverConfig) {
            ServerConfig cfg = AtraxKT.serverConfig;
            // For example, an object holding only serverPort changes just the port; the address,
            // APN and firewall values are written back unchanged.
            cfg.serverAddress = helper.getStringOrDefault(json, "serverAddress", cfg.serverAddress);
            cfg.port = helper.getIntOrDefault(json, "serverPort", cfg.port);
            cfg.privateAPN = helper.optBooleanOrDefault(json, "serverPrivateAPN", cfg.privateAPN);
            cfg.setFirewall = helper.optBooleanOrDefault(json, "setFirewall", cfg.setFirewall);
            cfg.saveGlobalConfig(context);
        }
        LogFiles.logMessage("(applyConfig) server config applied", null);
    }

    /**
     * Handles one received SMS: a diagnostic report request is answered with the report, sent
     * back to the sender on a background thread. Any other text is left to the messaging app.
     */
    public final void onSmsReceived(String sender, String text) {
        if (sender == null || sender.isEmpty() || text == null) {
            return;
        }
        // Trimming comes before the case-insensitive compare, so surrounding spaces or capital
        // letters still match, while any extra word makes it an ordinary message.
        if (REPORT_REQUEST.equalsIgnoreCase(text.trim())) {
            LogFiles.logMessage("(smsReportRequest) ".concat(sender), null);
            new Thread(new DiagnosticReportTask(this, sender)).start();
        }
    }
}
