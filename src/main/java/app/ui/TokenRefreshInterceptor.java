/*
 * Adds the shared standby driver's bearer token to outgoing OkHttp requests and, on a 401 reply,
 * renews the token and resends the request. intercept takes a snapshot of the token before
 * sending. Later, inside a lock on the interceptor, it compares that snapshot with the shared
 * value to decide whether to refresh through ActivationHelper, fall back to a login, or just
 * retry. New tokens are written into AtraxKT.serverConfig and saved with saveSession, so later
 * requests and retries read them from there.
 */
package app.ui;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class TokenRefreshInterceptor implements Interceptor {
    /**
     * Resends the request through the same chain with the token now held in serverConfig, and the
     * caller closes the earlier response first. If that token is empty, the builder keeps whatever
     * Authorization header it already carried.
     */
    public final Response retryOriginalRequest(Interceptor.Chain chain, Request.Builder builder, ServerConfig serverConfig) throws IOException {
        addAuthHeader(builder, serverConfig.getStandbyDriver().accessToken);
        Request retryRequest = builder.build();
        Response response = chain.proceed(retryRequest);
        String.format("retrying original request(interceptor) access = %s , responseRetry = %d, threadId = %d",
                serverConfig.getStandbyDriver().accessToken,
                Integer.valueOf(response.code()),
                Long.valueOf(Thread.currentThread().getId()));
        return response;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Interceptor.Chain realChain = chain;
        Request request = realChain.request();
        Object[] formatArgs = new Object[2];
        HttpUrl requestUrl = request.url();
        Objects.requireNonNull(requestUrl);
        URL url = requestUrl.url();
        formatArgs[0] = url.getPath();
        formatArgs[1] = Thread.currentThread().getId();
        String.format("(interceptor) url = %s, threadId = %d", formatArgs);
        // This snapshot is taken before sending and is compared later with the shared token to
        // tell whether another thread has already renewed it.
        String accessToken = AtraxKT.serverConfig.getStandbyDriver().accessToken;
        Request.Builder builder = request.newBuilder();
        String authorization = request.header("Authorization");
        // Requests authorized by something other than a bearer token are never refreshed
        boolean skipRefresh;
        if (authorization != null) {
            if (!authorization.startsWith("Bearer")) {
                skipRefresh = true;
            } else {
                addAuthHeader(builder, accessToken);
                request = builder.build();
                skipRefresh = false;
            }
        } else {
            // A request with no Authorization header goes out unchanged, but a 401 still starts
            // renewal, and the retry then adds a bearer header if a token exists.
            skipRefresh = false;
        }
        Response response = realChain.proceed(request);
        String.format("(interceptor) respCode = %d, threadId = %d",
                Integer.valueOf(response.code()),
                Long.valueOf(Thread.currentThread().getId()));
        if (response.code() == 401 && !skipRefresh) {
            // Renewal is serialized across the threads sharing this interceptor. Example: threads
            // A and B both send with token t1 and both get 401. A takes the lock and refreshes to
            // t2. B then finds t2 differs from its snapshot t1 and simply retries with t2, without
            // refreshing again.
            synchronized (this) {
                ServerConfig serverConfig = AtraxKT.serverConfig;
                String currentToken = serverConfig.getStandbyDriver().accessToken;
                ActivationHelper apiClient = ActivationHelper.InstanceHolder.instance;
                AtraxKT app = AtraxKT.instance;
                String.format("(interceptor) check tokens currentToken = %s , token = %s , threadId = %d", currentToken,
                        accessToken, Long.valueOf(Thread.currentThread().getId()));
                boolean needsLogin;
                // Refresh is skipped in favour of a login only when every token checked here is
                // empty.
                if (!currentToken.isEmpty() || !accessToken.isEmpty()
                        || !serverConfig.getStandbyDriver().accessToken.isEmpty()) {
                    // Only refresh when no other thread has replaced the token in the meantime
                    if (currentToken.equals(accessToken)) {
                        String.format("(interceptor) enter newAccessToken, threadId = %d",
                                Long.valueOf(Thread.currentThread().getId()));
                        ActivationHelper.HttpResult apiResult = apiClient.refreshTokens(app, serverConfig);
                        int resultCode = apiResult.statusCode;
                        if (resultCode == 200) {
                            String body = apiResult.body;
                            if (body == null || body.isEmpty()) {
                                LogFiles.logMessage("(getNewAccessToken(interceptor):response.body()) empty ", null);
                                needsLogin = true;
                            } else {
                                String responseBody = apiResult.body;
                                try {
                                    JSONObject jSONObject = new JSONObject(responseBody);
                                    // org.json reports a missing key as null too, so a missing or
                                    // null field stores an empty string.
                                    serverConfig.getStandbyDriver().accessToken = jSONObject.isNull("access_token")
                                            ? "" : jSONObject.optString("access_token");
                                    serverConfig.getStandbyDriver().refreshToken = jSONObject.isNull("refresh_token")
                                            ? "" : jSONObject.optString("refresh_token");
                                    apiClient.saveSession(app, serverConfig);
                                    needsLogin = false;
                                } catch (JSONException e) {
                                    LogFiles.logMessage("(getNewAccessToken(interceptor):JSONObject parse) ", e);
                                    needsLogin = true;
                                }
                            }
                        } else if (resultCode == 400) {
                            // A 400 from the refresh call means the refresh token was rejected
                            // here, so a full login follows.
                            needsLogin = true;
                        } else {
                            // Any other non-200 status retries the request with the unchanged
                            // token.
                            needsLogin = false;
                        }
                    } else {
                        needsLogin = false;
                    }
                } else {
                    needsLogin = true;
                }
                if (!needsLogin) {
                    // Closes the 401 response so its body and connection are released before the
                    // chain is called again.
                    response.close();
                    return retryOriginalRequest(chain, builder, serverConfig);
                }
                String.format("(interceptor) enter getNewPairOfTokens. (login/pass), threadId = %d",
                        Long.valueOf(Thread.currentThread().getId()));
                // Only a return of 0 from checkServerTime on the login result counts as success.
                // Otherwise control leaves the lock and the original 401 response goes back to the
                // caller.
                if (apiClient.checkServerTime(app, apiClient.login(app, serverConfig), true) == 0L) {
                    apiClient.saveSession(app, serverConfig);
                    response.close();
                    return retryOriginalRequest(chain, builder, serverConfig);
                }
            }
        }
        String.format("(interceptor) pass response = %d, threadId = %d",
                Integer.valueOf(response.code()),
                Long.valueOf(Thread.currentThread().getId()));
        return response;
    }

    /**
     * Sets a Bearer Authorization header, replacing any existing value. A null or empty token
     * leaves the builder untouched.
     */
    public final void addAuthHeader(Request.Builder builder, String str) {
        if (str != null && !str.isEmpty()) {
            builder.header("Authorization", "Bearer " + str);
        }
    }
}
