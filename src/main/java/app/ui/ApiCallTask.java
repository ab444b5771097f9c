/*
 * Runs one blocking HTTP GET for the standby driver held by a ServerConfig and reports the outcome
 * as an ActivationHelper.HttpResult, with the request chosen by the variant given to the
 * constructor. Both paths first ask the JsonHelper singleton whether the network is usable. They
 * then build the request through ActivationHelper.newRequestBuilder with the driver's access
 * token, run it on the client's shared httpClient, and update the client's server-availability
 * flag from the status code or a timeout. The tachograph path parses the JSON body into the
 * driver's tachoData and hands its result to publishResult. The chat path returns the raw body to
 * the caller without publishing.
 */
package app.ui;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;

import pl.renrovel.atrax_kt_mobile.R;

// Variant 0 fetches the driver's tachograph data, any other variant fetches incoming chat messages.
public final class ApiCallTask implements Callable {
    /**
     * Picks the branch in call: 0 selects the tachograph request, and every other value, negative
     * ones included, selects the chat request.
     */
    public final int variant;
    public final ActivationHelper client;
    public final Context context;
    /**
     * Supplies the standby driver whose id and token build each request; only the chat branch
     * checks this for null.
     */
    public final ServerConfig session;

    /**
     * Only stores its arguments, so no request is made until call runs.
     */
    public ApiCallTask(ActivationHelper apiClient, Context context, ServerConfig sessionState, int i) {
        this.variant = i;
        this.client = apiClient;
        this.context = context;
        this.session = sessionState;
    }

    /**
     * The result is an HttpResult returned as a raw Object; statusCode holds the HTTP code, or a
     * negative local code: -4 for an unparsable tachograph body, -5 for an I/O failure, -100 for a
     * missing session.
     */
    @Override // java.util.concurrent.Callable
    public final Object call() {
        int i = this.variant;
        switch (i) {
            case 0:
                ActivationHelper apiClient = this.client;
                Context context = this.context;
                ServerConfig sessionState = this.session;
                ActivationHelper.HttpResult apiResult = new ActivationHelper.HttpResult();
                // The finally below hands apiResult to publishResult on every exit from this
                // branch, including the early return after a failed network check and the
                // empty-driver success.
                try {
                    JsonHelper jsonHelper = JsonHelper.InstanceHolder.instance;
                    // On a failed check the result is returned as that call left it, and no
                    // request is sent.
                    if (!jsonHelper.checkNetworkConnection(context, apiResult)) {
                        return apiResult;
                    }
                    // With no driver id there is nothing to fetch, so the flag is cleared and
                    // execution falls through to the plain 200 result further down; an empty
                    // driver counts as success.
                    if (sessionState.getStandbyDriver().driverID.isEmpty()) {
                        sessionState.getStandbyDriver().tachoData.haveTachoData = false;
                    } else {
                        // The driver id is appended to the path, so id 42 gives /api/rtdriver/42.
                        Request build = apiClient.newRequestBuilder(sessionState, "/api/rtdriver/".concat(sessionState.getStandbyDriver().driverID), sessionState.getStandbyDriver().accessToken, "application/json").build();
                        apiResult.message = "";
                        try {
                            Response execute = apiClient.httpClient.newCall(build).execute();
                            // statusCode is assigned inside the argument, so it is set before the
                            // flag is updated; only 503 marks the server unavailable, and any
                            // other code, 4xx included, marks it available.
                            apiClient.setServerAvailable(context, (apiResult.statusCode = execute.code()) != HttpURLConnection.HTTP_UNAVAILABLE);
                            // A missing body becomes an empty string, which on a 200 makes the
                            // JSONObject constructor throw and yields -4.
                            String string = execute.body() != null ? execute.body().string() : "";
                            apiResult.body = string;
                            int i4 = apiResult.statusCode;
                            // A 400 gets its own message without the code, while any other non-200
                            // gets the connection-error text plus the number, so 404 ends in
                            // "404".
                            if (i4 == 400) {
                                LogFiles.logMessage("(api_GetDriverTachoInfo:resp HTTP_REP__BAD_REQUEST) " + String.valueOf(i4) + string, null);
                                apiResult.message = context.getString(R.string.http_badRequest);
                                return apiResult;
                            }
                            if (i4 != 200) {
                                LogFiles.logMessage("(api_GetDriverTachoInfo:resp) " + String.valueOf(i4) + string, null);
                                apiResult.message = context.getString(R.string.http_connectionError) + String.valueOf(apiResult.statusCode);
                                return apiResult;
                            }
                            try {
                                JSONObject jSONObject = new JSONObject(string);
                                // Numeric fields are read with an explicit fallback of 0 and the
                                // boolean with Boolean.FALSE; haveTachoData becomes true only
                                // after every field has been assigned.
                                sessionState.getStandbyDriver().tachoData.firstName = jsonHelper.getStringOrEmpty(jSONObject, "firstName");
                                sessionState.getStandbyDriver().tachoData.lastName = jsonHelper.getStringOrEmpty(jSONObject, "lastName");
                                sessionState.getStandbyDriver().tachoData.weeklyRestStart = jsonHelper.getStringOrEmpty(jSONObject, "weeklyRestStart");
                                sessionState.getStandbyDriver().tachoData.currentActionCumulativeTime = jsonHelper.getIntOrDefault(jSONObject, "currentActionCumulativeTime", 0);
                                sessionState.getStandbyDriver().tachoData.dayWork = jsonHelper.getIntOrDefault(jSONObject, "dayWork", 0);
                                sessionState.getStandbyDriver().tachoData.startWorkingDay = jsonHelper.getLongOrZero(jSONObject, "startWorkingDay");
                                sessionState.getStandbyDriver().tachoData.dayRest = jsonHelper.getIntOrDefault(jSONObject, "dayRest", 0);
                                sessionState.getStandbyDriver().tachoData.thisWeekDrivingTime = jsonHelper.getIntOrDefault(jSONObject, "thisWeekDrivingTime", 0);
                                sessionState.getStandbyDriver().tachoData.cumulativeRestBreak = jsonHelper.getIntOrDefault(jSONObject, "cumulativeRestBreak", 0);
                                sessionState.getStandbyDriver().tachoData.extendedDrivingPeriodsLeft = jsonHelper.getIntOrDefault(jSONObject, "extendedDrivingPeriodsLeft", 0);
                                sessionState.getStandbyDriver().tachoData.previousWeekDrivingTime = jsonHelper.getIntOrDefault(jSONObject, "previousWeekDrivingTime", 0);
                                sessionState.getStandbyDriver().tachoData.weeklyRest = jsonHelper.getIntOrDefault(jSONObject, "weeklyRest", 0);
                                sessionState.getStandbyDriver().tachoData.lastTransmission = jsonHelper.getLongOrZero(jSONObject, "lastTransmission");
                                sessionState.getStandbyDriver().tachoData.cumulativeDrivingTime = jsonHelper.getIntOrDefault(jSONObject, "cumulativeDrivingTime", 0);
                                sessionState.getStandbyDriver().tachoData.dayDriving = jsonHelper.getIntOrDefault(jSONObject, "dayDriving", 0);
                                sessionState.getStandbyDriver().tachoData.loggedIn = jsonHelper.getBooleanOrFalse(jSONObject, "loggedIn", Boolean.FALSE);
                                sessionState.getStandbyDriver().tachoData.x = jsonHelper.getDoubleOrZero(jSONObject, "x");
                                sessionState.getStandbyDriver().tachoData.y = jsonHelper.getDoubleOrZero(jSONObject, "y");
                                sessionState.getStandbyDriver().tachoData.remainingDrivingTime = jsonHelper.getIntOrDefault(jSONObject, "remainingDrivingTime", 0);
                                sessionState.getStandbyDriver().tachoData.continuousDriving = jsonHelper.getIntOrDefault(jSONObject, "continuousDriving", 0);
                                sessionState.getStandbyDriver().tachoData.dayStandBy = jsonHelper.getIntOrDefault(jSONObject, "dayStandBy", 0);
                                sessionState.getStandbyDriver().tachoData.haveTachoData = true;
                                // This tests the driver record's own name fields, not the ones
                                // just read into tachoData; placeholders from resources go in only
                                // when both are empty, so a driver with either name set keeps it.
                                if (sessionState.getStandbyDriver().firstName.isEmpty() && sessionState.getStandbyDriver().lastName.isEmpty()) {
                                    sessionState.getStandbyDriver().firstName = context.getString(R.string.lack);
                                    sessionState.getStandbyDriver().lastName = context.getString(R.string.driver_secondName_default);
                                }
                                apiResult.statusCode = 200;
                                apiResult.message = "";
                            } catch (JSONException e2) {
                                LogFiles.logMessage("(api_GetDriverTachoInfo:JSONObject parse) ", e2);
                                apiResult.message = context.getString(R.string.internalError_colon) + " " + e2.toString();
                                apiResult.statusCode = -4;
                            }
                            return apiResult;
                        } catch (IOException e) {
                            apiResult.statusCode = -5;
                            // At this point message still holds the empty string set before the
                            // call, so the logged msg is empty.
                            LogFiles.logMessage(String.format("(api_GetDriverTachoInfo:response.body().string()) code = %d, msg = %s, excptMsg = ", -5, apiResult.message), e);
                            // body is cleared because the failure may have come from execute or
                            // from reading the body.
                            apiResult.body = null;
                            apiResult.message = context.getString(R.string.http_connectionError) + e.toString();
                            // A non-timeout error leaves the availability flag as it was before
                            // the failure and returns the connection-error text.
                            if (!(e instanceof SocketTimeoutException)) {
                                return apiResult;
                            }
                            // A timeout also marks the server unavailable and replaces the message
                            // with the two-line failed and timed-out text.
                            apiClient.setServerAvailable(context, false);
                            apiResult.message = context.getString(R.string.http_connectionFailed) + "\n" + context.getString(R.string.http_connectionTimeOut);
                            return apiResult;
                        }
                    }
                    // Reached only when driverID is empty, giving a 200 with an empty message and
                    // haveTachoData false.
                    apiResult.statusCode = 200;
                    apiResult.message = "";
                    return apiResult;
                } finally {
                    apiClient.publishResult(apiResult);
                }
            default:
                ActivationHelper apiClient2 = this.client;
                Context context2 = this.context;
                ServerConfig sessionState2 = this.session;
                ActivationHelper.HttpResult apiResult2 = new ActivationHelper.HttpResult();
                // Checked before the network test; this branch never calls publishResult, so its
                // outcome reaches others only through the returned value.
                if (sessionState2 == null) {
                    apiResult2.statusCode = -100;
                    apiResult2.message = context2.getString(R.string.http_connectionError) + " (recLP == null)";
                    LogFiles.logMessage("(api_Chat_GET) " + apiResult2.message, null);
                    return apiResult2;
                }
                if (!JsonHelper.InstanceHolder.instance.checkNetworkConnection(context2, apiResult2)) {
                    return apiResult2;
                }
                // Same request shape as the tachograph path but with a fixed path, so each chat
                // poll is identified only by the standby driver's token.
                Request build2 = apiClient2.newRequestBuilder(sessionState2, "/api/chat/in", sessionState2.getStandbyDriver().accessToken, "application/json").build();
                apiResult2.message = "";
                try {
                    Response execute2 = apiClient2.httpClient.newCall(build2).execute();
                    // As in the tachograph branch, only a 503 marks the server unavailable here.
                    apiClient2.setServerAvailable(context2, (apiResult2.statusCode = execute2.code()) != HttpURLConnection.HTTP_UNAVAILABLE);
                    String string2 = execute2.body() != null ? execute2.body().string() : "";
                    apiResult2.body = string2;
                    int i5 = apiResult2.statusCode;
                    // A 400 keeps its code and body but gets no respDataMap entry.
                    if (i5 == 400) {
                        LogFiles.logMessage("(api_Chat_GET:resp HTTP_REP__BAD_REQUEST) " + String.valueOf(i5) + string2, null);
                        apiResult2.message = context2.getString(R.string.http_badRequest);
                    } else if (i5 == 200) {
                        apiResult2.statusCode = 200;
                        apiResult2.message = "";
                        // Here the body is not parsed. The raw 200 response text is passed to the
                        // caller under RECEIVED_DATA in a lazily created responseData map.
                        if (apiResult2.respDataMap == null) {
                            apiResult2.respDataMap = new HashMap<>();
                        }
                        apiResult2.respDataMap.put("RECEIVED_DATA", string2);
                    } else {
                        // Any other code is logged with its body, and the message carries the
                        // number, for example the connection-error text followed by 500.
                        LogFiles.logMessage("(api_Chat_GET:resp) " + String.valueOf(i5) + string2, null);
                        apiResult2.message = context2.getString(R.string.http_connectionError) + String.valueOf(apiResult2.statusCode);
                    }
                } catch (IOException e) {
                    // Same handling as in the tachograph branch, but here the timeout test is
                    // positive and every outcome reaches the single return below.
                    apiResult2.statusCode = -5;
                    LogFiles.logMessage(String.format("(api_Chat_GET:response.body().string()) code = %d, msg = %s, excptMsg = ", -5, apiResult2.message), e);
                    apiResult2.body = null;
                    apiResult2.message = context2.getString(R.string.http_connectionError) + e.toString();
                    if (e instanceof SocketTimeoutException) {
                        apiClient2.setServerAvailable(context2, false);
                        apiResult2.message = context2.getString(R.string.http_connectionFailed) + "\n" + context2.getString(R.string.http_connectionTimeOut);
                    }
                }
                // All non-early outcomes of the chat branch leave through this return, after
                // statusCode and message have been set by exactly one of the cases above.
                return apiResult2;
        }
    }
}
