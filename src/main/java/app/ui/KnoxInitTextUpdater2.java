/*
 * Runnable that sets the activity's KNOXInitText view to the knoxInitialization string; because it
 * touches a view, it must run on the UI thread.
 */
package app.ui;

import android.widget.TextView;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Knox_Activity;

public final class KnoxInitTextUpdater2 implements Runnable {
    public final Knox_Activity activity;

    @Override
    public void run() {
        ((TextView) activity.findViewById(R.id.KNOXInitText)).setText(activity.getString(R.string.knoxInitialization));
    }

    public KnoxInitTextUpdater2(Knox_Activity activity) {
        this.activity = activity;
    }
}
