/*
 * Builds a newline-separated diagnostic report of device and app state and passes it to a new
 * thread for delivery. run() collects, in a fixed order, an install/device id, driver login
 * information, root flag, server classification, roaming, APN, mobile data, Wi-Fi state, a fixed
 * version, map availability and device model, then starts an ActivityActionTask with the report,
 * the stored endpoint and the number 8. It reads shared global state from AtraxKT.serverConfig and
 * AtraxKT.rooted, and the owner's Context. Construct it with an owner and an endpoint, then run it
 * on any thread; run starts a further thread for sending.
 */
package app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class DiagnosticReportTask
implements Runnable {
    /**
     * Must be non-null with a usable context, because run dereferences it at once for the Context
     * and device id.
     */
    public final ConfigHandler owner;
    /**
     * Passed through unchanged to ActivityActionTask as its second argument.
     */
    public final String endpoint;

    @Override
    public final void run() {
        Context context = this.owner.context;
        SettingsReader settingsReader = new SettingsReader(context);
        StringBuilder report = new StringBuilder();
        // Installation id and device id are joined with a slash, e.g. ids "abc" and "def" give
        // "id:abc/def".
        report.append("id:".concat(InstallationId.getInstallationId().concat("/").concat(new DeviceIds2().getDeviceId(this.owner.context))));
        report.append("\n");
        String value;
        String label;
        // A non-empty standby driver login takes priority; only when it is null or empty is the
        // saved driver list used instead.
        if (AtraxKT.serverConfig.getStandbyDriver().login != null && !AtraxKT.serverConfig.getStandbyDriver().login.isEmpty()) {
            value = AtraxKT.serverConfig.getStandbyDriver().login;
            label = "logged:";
            report.append(label.concat(value));
            report.append("\n");
        } else {
            ArrayList<String> drivers = new ArrayList<>();
            Objects.requireNonNull(this.owner);
            // The stored list is a comma-joined string; it is split and then re-joined, so "a,b"
            // comes out as "a,b". An empty stored string still splits into one empty element, so
            // "lastLogged:" is written with no value, while a missing key writes no line at all.
            if (this.owner.context != null && (value = this.owner.context.getSharedPreferences("loggedDrivers_cfg", 0).getString("lastLoggedDrivers", null)) != null) {
                drivers.addAll(Arrays.asList(value.split(",")));
            }
            if (drivers.size() > 0) {
                value = TextUtils.join(",", drivers);
                label = "lastLogged:";
                report.append(label.concat(value));
                report.append("\n");
            }
        }
        report.append("root:".concat(AtraxKT.rooted ? "Tak" : "Nie")).append("\n");
        // Classify the configured server address as development or production
        String serverType = "http://192.168.1.81".equals(AtraxKT.serverConfig.serverAddress) || "https://test.vendor.example".equals(AtraxKT.serverConfig.serverAddress) ? "dev." : ("http://192.168.1.20".equals(AtraxKT.serverConfig.serverAddress) || "https://prod.vendor.example".equals(AtraxKT.serverConfig.serverAddress) ? "prod." : "?");
        report.append("srw:".concat(serverType)).append("\n");
        report.append("roam:".concat(settingsReader.readSettingState("data_roaming"))).append("\n");
        String apnInfo;
        if (AtraxKT.rooted) {
            // On rooted devices the preferred APN is read directly from the telephony provider
            String[] command = new String[]{"su", "content query --uri content://telephony/carriers/preferapn"};
            String output;
            try {
                // The shell is started alone and the query is written to its standard input
                // instead of being passed as an argument.
                Process process = Runtime.getRuntime().exec(command[0]);
                OutputStream outputStream = process.getOutputStream();
                try {
                    outputStream.write(command[1].getBytes());
                    outputStream.flush();
                }
                catch (Throwable throwable) {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        }
                        catch (Throwable throwable2) {
                            throwable.addSuppressed(throwable2);
                        }
                    }
                    throw throwable;
                }
                // Closing standard input tells the shell there is no more input, so it can finish
                // and waitFor can return.
                outputStream.close();
                StringBuilder commandOutput = new StringBuilder();
                // A nonzero exit status leaves the output empty, and neither stream is read in
                // that case.
                if (process.waitFor() == 0) {
                    try (BufferedReader inputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                         BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                        String line;
                        while ((line = inputReader.readLine()) != null) {
                            commandOutput.append(line);
                            commandOutput.append("\n");
                        }
                        // Fall back to the error stream when nothing was printed
                        if (commandOutput.length() == 0) {
                            while ((line = errorReader.readLine()) != null) {
                                commandOutput.append(line);
                            }
                        }
                    }
                }
                output = commandOutput.toString();
            }
            catch (Exception exception) {
                // Any failure to run or read the command gives empty output, which later yields
                // "apn: null".
                exception.toString();
                output = "";
            }
            // For example "Row: 0 _id=1, name=Foo, apn=bar" becomes the lines "_id=1", "name=Foo"
            // and "apn=bar". A line with no "=" or more than one is skipped, as is one ending in
            // "=", such as "x=". A later duplicate key overwrites an earlier one.
            String[] lines = output.replace("Row: 0 ", "").replace(", ", "\n").split("\n");
            HashMap<String, String> fields = new HashMap<>();
            for (String line : lines) {
                String[] pair = line.split("=");
                if (pair.length != 2) continue;
                fields.put(pair[0], pair[1]);
            }
            String name = fields.get("name");
            String apn = fields.get("apn");
            // With privateAPN false, name "Foo" and apn "bar" give "Foo:bar - Publ".
            apnInfo = name == null || apn == null ? "apn: null" : name.concat(":").concat(apn).concat(" - ").concat(!AtraxKT.serverConfig.privateAPN ? "Publ" : "Pryw");
        } else {
            // Without root the APN comes from the active network's extra info. A null extra info
            // gets the "wifi?" label, and a missing manager or no active network gets the "brak
            // sim?" label.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (networkInfo.getExtraInfo() != null) {
                        apnInfo = networkInfo.getExtraInfo().concat(" - ").concat(!AtraxKT.serverConfig.privateAPN ? "Publ" : "Pryw");
                    } else {
                        apnInfo = "wifi?";
                    }
                } else {
                    apnInfo = "brak sim?";
                }
            } else {
                apnInfo = "brak sim?";
            }
        }
        report.append("apn:".concat(apnInfo)).append("\n");
        label = "gprs:";
        report.append(label.concat(settingsReader.readSettingState("mobile_data"))).append("\n");
        // The WifiManager is looked up through the application context rather than the owner's
        // context.
        WifiManager wifiManager = (WifiManager) settingsReader.context.getApplicationContext().getSystemService("wifi");
        label = "wifi:";
        value = wifiManager != null ? (wifiManager.isWifiEnabled() ? "Wl" : "Wyl") : "N/A";
        report.append(label.concat(value)).append("\n");
        // The version is a fixed literal, not read from the package.
        report.append("werKT4:".concat("2.3.2")).append("\n");
        label = DeviceCheck.isGoogleMapsInstalled() ? "mapa: Google" : "mapa: N/A";
        report.append(label).append("\n");
        report.append("model:".concat(Build.MODEL)).append("\n");
        ConfigHandler handler = this.owner;
        value = this.endpoint;
        String reportText = report.toString();
        Objects.requireNonNull(handler);
        // The report is sent on a separate thread, so run returns without waiting, and no result
        // or failure reaches the caller.
        new Thread(new ActivityActionTask(reportText, value, 8)).start();
    }

    /**
     * Both values are stored without checks. A null owner only fails later, when run dereferences
     * it.
     */
    public DiagnosticReportTask(ConfigHandler configHandler, String string) {
        this.owner = configHandler;
        this.endpoint = string;
    }
}
