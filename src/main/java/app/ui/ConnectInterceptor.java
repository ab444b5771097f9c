package app.ui;

import java.io.IOException;
import java.util.Objects;

import okhttp3.internal.connection.RouteException;

public final class ConnectInterceptor implements Interceptor {

    public final Connection client;

    public ConnectInterceptor(Connection connection) {
        this.client = connection;
    }

    /**
     * Opens a stream on the exchange, records it, and passes it on to the rest of the chain.
     */
    @Override
    public final HttpResponse intercept(Interceptor.Chain chain) {
        RealChain realChain = (RealChain) chain;
        HttpRequest request = realChain.request;
        Request exchange = realChain.exchange;
        // Every method other than GET sets the last newStream flag.
        boolean notGetRequest = !request.method.equals("GET");
        Connection client = this.client;
        Objects.requireNonNull(exchange);
        RealChain chain2 = (RealChain) chain;
        int connectTimeout_ms = chain2.connectTimeout;
        int readTimeout_ms = chain2.readTimeout;
        int writeTimeout_ms = chain2.writeTimeout;
        int pingInterval_ms = client.pingIntervalMs;
        boolean retryOnConnectionFailure = client.retryOnFailure;
        HttpStream openStream;
        try {
            openStream = exchange.newStream(connectTimeout_ms, readTimeout_ms, writeTimeout_ms, pingInterval_ms, retryOnConnectionFailure, notGetRequest)
                    .openStream(client, chain, exchange);
            // Written under exchange.lock, so readers holding the same lock see the new stream.
            synchronized (exchange.lock) {
                exchange.stream = openStream;
            }
        } catch (IOException e) {
            throw new RouteException(e);
        }
        return realChain.proceed(request, exchange, openStream, exchange.connection());
    }
}
