package app.ui;

import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

/**
 * Forwards messages from a {@link LoginRequestBuilder.MessageSink} to {@link Main_Activity}.
 */
public final class MainActivityBridge implements LoginRequestBuilder.MessageSink {

    public final Main_Activity activity;

    /**
     * @param activity  the {@link Main_Activity} that receives the messages.
     */
    public MainActivityBridge(final Main_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void showMessage(final String msg) {
        // Every message is shown through the activity's progress display, passed on unchanged.
        activity.showProgressSafely(msg);
    }
}
