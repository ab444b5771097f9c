/*
 * Wraps one binary download as a Callable. It captures the downloader, context, queue item,
 * request config, URL and options. On call() it forwards them to download with attempt fixed at 0
 * and content type "download/binary".
 */
package app.ui;

import android.content.Context;

import java.util.concurrent.Callable;

public final class BinaryDownloadTask implements Callable {
	public final ActivationHelper downloader;
public final Context context;
public final MessageQueue.QueueItem callback;
public final int attempt;
public final ServerConfig request;
public final String contentType;
public final String url;
public final LoginRequestBuilder.UpdateSettings options;	public BinaryDownloadTask(final ActivationHelper downloader, final Context context, final MessageQueue.QueueItem callback, final ServerConfig request, final String url, final LoginRequestBuilder.UpdateSettings options) {
		this.downloader = downloader;
        this.context = context;
        this.callback = callback;
        attempt = 0;
        this.request = request;
        contentType = "download/binary";
        this.url = url;
        this.options = options;
	}
	@Override
	public final Object call() {
        		// Returns the downloader's result unchanged; unchecked exceptions reach whoever
        		// runs this Callable.
        		return downloader.download(context, callback, attempt, request, contentType, url, options);
	}
}
