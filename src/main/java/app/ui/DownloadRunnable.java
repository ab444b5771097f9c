/*
 * Bundles everything the update download needs and passes it unchanged to UpdateDownloadTask. Each
 * call to run starts a new thread, so every click that reaches it begins its own download.
 */
package app.ui;

import android.content.Context;

/**
 * The "download the update" action offered by LoginRequestBuilder.DownloadUpdateTask: closes the
 * question dialog when it was shown, then runs the download and install (UpdateDownloadTask) on
 * its own thread, so it may be started from a button click on the main thread.
 */
public final class DownloadRunnable implements Runnable {
    public final LoginRequestBuilder.DownloadUpdateTask task;
    public final DialogHelper helper;
    public final Context context;
    public final String serverVersionString;
    public final MessageQueue.QueueItem transferSpec;
    public final String serverVersion;
    public final String releaseDate;

    public DownloadRunnable(LoginRequestBuilder.DownloadUpdateTask task, DialogHelper helper, Context context,
                            String serverVersionString, MessageQueue.QueueItem transferSpec, String serverVersion,
                            String releaseDate) {
        this.task = task;
        this.helper = helper;
        this.context = context;
        this.serverVersionString = serverVersionString;
        this.transferSpec = transferSpec;
        this.serverVersion = serverVersion;
        this.releaseDate = releaseDate;
    }

    @Override
    public final void run() {
        // The helper has a dialog only when the question was shown (showProgress other than 2).
        if (helper.dialog != null) {
            // The dialog is dismissed first so that the question does not stay on screen while the
            // download runs.
            helper.dismiss();
        }
        // The work runs on a separate thread, so run returns at once and the click handler's
        // thread stays free. No reference to the thread is kept, so it cannot be joined or
        // cancelled from here.
        new Thread(new UpdateDownloadTask(task, serverVersionString, context, transferSpec, serverVersion, releaseDate)).start();
    }
}
