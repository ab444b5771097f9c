/*
 * Fetches this installation's acceptance protocol definition from the server, writes the returned
 * JSON to the protocol file when its directory can be created, and records in the common_cfg
 * preferences whether a protocol was read and when. A failed or empty response comes back with
 * status -18 and a localized error message.
 */
package app.ui;

import android.content.Context;

import pl.renrovel.atrax_kt_mobile.R;

// Ładuje akceptacyjny protokół z serwera
public final class AcceptanceProtocolLoader {

    /**
     * A response with data always ends with status 200 and an empty message, even when
     * RECEIVED_DATA is missing or too short and only the read flag is cleared.
     */
    public final ActivationHelper.HttpResult loadAcceptanceProtocol(Context context, ServerConfig serverConfig) {
        ActivationHelper.HttpResult result = ActivationHelper.InstanceHolder.instance.sendRequest(
                context,
                serverConfig,
                "acceptance-report/settings/".concat(InstallationId.getInstallationId()),
                "acceptanceProtocol_GET"
        );

        String errorMessage;
        if (result.statusCode != 200 || result.respDataMap == null || result.respDataMap.isEmpty()) {
            LogFiles.logMessage("(getAcceptanceProtocolFromServer) connResult.error != OkHttp_helper.HTTP_REP__OK || connResult.respDataMap == null || connResult.respDataMap.isEmpty()", null);

            // -18 replaces the server status so callers can recognise a failed protocol download.
            result.statusCode = -18;
            errorMessage = context.getString(R.string.errorDownloadingAcceptranceProtolDefinition);
        } else {
            result.statusCode = 200;
            errorMessage = "";
        }

        result.message = errorMessage;
        if (result.statusCode != 200) {
            return result;
        }

        String protocolData = (String) result.respDataMap.get("RECEIVED_DATA");
        JsonHelper jsonHelper = JsonHelper.InstanceHolder.instance;

        // Text of two characters or fewer, such as "{}", counts as no protocol.
        if (protocolData != null && protocolData.length() > 2) {
            ConfigStore fileUtils = ConfigStore.InstanceHolder.INSTANCE;
            // The JSON is written only when the protocol file directory can be created, but the read
            // flag and timestamp are set either way.
            if (fileUtils.createDirectory(AcceptanceProtocol.getProtocolBasePath())) {
                fileUtils.saveFile_String(AcceptanceProtocol.getProtocolJsonUrl(), protocolData);
            }

            jsonHelper.saveBoolPref(context, "common_cfg", "acceptanceProtocolReaded", true);
            jsonHelper.saveLongPref(context, "common_cfg", "acceptanceProtocolReadedTS",
                    jsonHelper.toServerTime(System.currentTimeMillis()));
        } else {
            jsonHelper.saveBoolPref(context, "common_cfg", "acceptanceProtocolReaded", false);
        }

        result.statusCode = 200;
        result.message = "";
        return result;
    }
}
