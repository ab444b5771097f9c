/*
 * Serves as OkHttp's Callback for its own call: start copies the client and request with streaming
 * settings and enqueues, onResponse parses the body until it ends or close is called, and every
 * outcome reaches the DeviceRegistry listener as onOpen, onEvent, onClosed or onFailure. The
 * closed flag is shared between the caller's thread and the dispatcher thread.
 */
package app.ui;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

/**
 * Server-sent events client: one streaming GET (no read timeout) whose body is read line by line.
 * The {@code data:} lines of an event are joined and handed to the listener when the blank line
 * that ends the event arrives. {@link #close()} cancels the stream.
 */
public final class SseChannel implements Callback {
    public final Request request;
    public DeviceRegistry listener;
    /** The client the stream is opened with; it must be set before {@link #start()}. */
    public OkHttpClient client;
    private Call call;
    /**
     * volatile so the reading thread sees close() without taking the lock; it is checked once per
     * line.
     */
    private volatile boolean closed;

    public SseChannel(Request request, DeviceRegistry listener) {
        this.request = request;
        this.listener = listener;
    }

    public void setListener(DeviceRegistry listener) {
        this.listener = listener;
    }

    /** Opens the stream on the client's dispatcher thread. */
    public void start() {
        // A copy of the client with the read timeout disabled (0), since an idle stream would
        // otherwise fail once the client's usual read timeout ran out.
        OkHttpClient streamClient = client.newBuilder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        Request streamRequest = request.newBuilder()
                .header("Accept", "text/event-stream")
                .header("Cache-Control", "no-cache")
                .build();
        // The closed check and the assignment share a lock with close(), so a close() before this
        // point keeps the stream from being opened.
        synchronized (this) {
            if (closed) {
                return;
            }
            call = streamClient.newCall(streamRequest);
        }
        // Enqueued outside the lock; onFailure or onResponse then runs on an OkHttp dispatcher
        // thread.
        call.enqueue(this);
    }

    /** Ends the stream; the listener then gets onClosed (or onFailure when cancelled mid-read). */
    public void close() {
        Call current;
        synchronized (this) {
            closed = true;
            current = call;
        }
        // With no call created yet there is nothing to cancel; the closed flag still stops a later
        // start.
        if (current != null) {
            current.cancel();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The listener can be null or swapped through setListener, so every callback checks it
        // first.
        if (listener != null) {
            listener.onFailure(this, e);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // try-with-resources closes the body, and with it the connection, on every exit path.
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) {
                if (listener != null) {
                    // A non-2xx status such as 503 becomes onFailure with "SSE HTTP 503"; onOpen
                    // and onClosed are not called.
                    listener.onFailure(this, new IOException("SSE HTTP " + response.code()));
                }
                return;
            }
            if (listener != null) {
                listener.onOpen(this);
            }
            BufferedSource source = body.source();
            StringBuilder data = null;
            String line;
            // readUtf8Line returns null at end of stream; after close() the loop ends once the
            // current line has been handled.
            while (!closed && (line = source.readUtf8Line()) != null) {
                if (line.isEmpty()) {
                    // A blank line ends the event.
                    if (data != null && listener != null) {
                        listener.onEvent(this, data.toString());
                    }
                    // An event made only of comment or other non-data lines leaves data null and
                    // is not delivered.
                    data = null;
                } else if (line.startsWith("data:")) {
                    // Trace: "data: a", then "data:b", then a blank line gives one onEvent with
                    // "a\nb"; only a single leading space is removed.
                    String value = line.substring(5);
                    if (value.startsWith(" ")) {
                        value = value.substring(1);
                    }
                    if (data == null) {
                        data = new StringBuilder(value);
                    } else {
                        data.append('\n').append(value);
                    }
                }
                // Comments (":"), "event:", "id:" and "retry:" lines carry nothing the app uses.
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onFailure(this, e);
            }
            return;
        }
        // Reached when the stream ends or the closed flag stops the loop; data of an event not yet
        // ended by a blank line is not delivered.
        if (listener != null) {
            listener.onClosed(this);
        }
    }
}
