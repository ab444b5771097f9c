/*
 * Logs in with the foreground service's API client and, after a successful login with a usable
 * network connection, opens an SSE channel at /chat/sse/registration authorized by the standby
 * driver's access token. The started channel travels back inside the login result's response map
 * under SSE_CHANNEL; otherwise the login result is returned as it came.
 */
package app.ui;

import java.util.concurrent.Callable;

import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

public final class SseRegistrationTask implements Callable {
    public final Foreground_Service service;

    @Override
    public final Object call() {
        Foreground_Service service = this.service;
        ActivationHelper activationHelper = service.apiClient;
        Foreground_Service context = service.serviceContext;
        ServerConfig serverConfig = service.appState;
        DeviceRegistry deviceRegistry = service.deviceRegistry;

        ActivationHelper.HttpResult result = activationHelper.login(context, serverConfig);
        if (result.statusCode == 200 &&
                JsonHelper.InstanceHolder.instance.checkNetworkConnection(context, result)) {

            okhttp3.Request.Builder request = activationHelper.newRequestBuilder(
                    serverConfig,
                    "/chat/sse/registration",
                    serverConfig.getStandbyDriver().accessToken,
                    null
            );

            java.util.HashMap<String, Object> respDataMap = result.respDataMap;
            // Login may leave the map null, so one is created to carry the channel back to the
            // caller.
            if (respDataMap == null) {
                respDataMap = new java.util.HashMap<>();
                result.respDataMap = respDataMap;
            }

            SseChannel sseChannel = new SseChannel(request.build(), deviceRegistry);
            // The channel shares the API client's HTTP client rather than creating its own.
            sseChannel.client = activationHelper.httpClient;
            // Reapplies the channel's own listener before start so events are handled once
            // streaming begins.
            sseChannel.setListener(sseChannel.listener);
            sseChannel.start();
            respDataMap.put("SSE_CHANNEL", sseChannel);

            result.statusCode = 200;
            result.message = "";
        }

        return result;
    }

    public SseRegistrationTask(Foreground_Service service) {
        this.service = service;
    }
}
