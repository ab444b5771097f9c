/*
 * Opens the network stream for an OkHttp call before the request goes on to later interceptors. It
 * takes the chain's StreamAllocation, asks it for an HttpCodec on a pooled or new connection, and
 * proceeds with the request, the allocation, the codec and the connection that now carries the
 * stream.
 */
package app.ui;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.http.HttpCodec;
import okhttp3.internal.http.RealInterceptorChain;

public final class ConnectInterceptor implements Interceptor {

    public final OkHttpClient client;

    public ConnectInterceptor(OkHttpClient connection) {
        this.client = connection;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        // The chain has to be OkHttp's RealInterceptorChain, because only it exposes the stream
        // allocation; any other Chain makes this cast throw ClassCastException.
        RealInterceptorChain realChain = (RealInterceptorChain) chain;
        Request request = realChain.request();
        StreamAllocation exchange = realChain.streamAllocation();
        // Any method other than GET sets the flag passed to newStream as its extensive
        // health-check switch, so a pooled connection gets a fuller check before it carries such a
        // request.
        boolean notGetRequest = !request.method().equals("GET");
        OkHttpClient client = this.client;
        Objects.requireNonNull(exchange);
        RealInterceptorChain chain2 = (RealInterceptorChain) chain;
        int connectTimeout_ms = chain2.connectTimeoutMillis();
        int readTimeout_ms = chain2.readTimeoutMillis();
        int writeTimeout_ms = chain2.writeTimeoutMillis();
        int pingInterval_ms = client.pingIntervalMillis();
        boolean retryOnConnectionFailure = client.retryOnConnectionFailure();
        HttpCodec openStream;
        // newStream finds a healthy connection with the chain's timeouts, the ping interval and
        // the retry flag, records the stream under the pool's lock and reports a failure as a
        // RouteException.
        openStream = exchange.newStream(client, chain, notGetRequest);
        // The open codec and its connection go to the next interceptor, which writes the request
        // and reads the response.
        return realChain.proceed(request, exchange, openStream, exchange.connection());
    }
}
