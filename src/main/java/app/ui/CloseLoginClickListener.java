/*
 * Click handler that closes the Login_Screen_Activity it was given. Both branches of the switch
 * call finish() on that same activity, so whatever action code the constructor receives, a click
 * always ends the login screen.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;

public final class CloseLoginClickListener implements View.OnClickListener {
    /**
     * Branch selector read on each click; 0 and every other value reach the same finish() call.
     */
    public final int action;
    public final Login_Screen_Activity activity;

    public CloseLoginClickListener(Login_Screen_Activity login_Screen_Activity, int i) {
        this.action = i;
        this.activity = login_Screen_Activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                Activity activity = this.activity;
                // Only reads the static field into an unused local; the call to finish() is the
                // only effect.
                String[] strArr = Login_Screen_Activity.cachedArgs;
                activity.finish();
                return;
            default:
                Activity activity2 = this.activity;
                String[] strArr2 = Login_Screen_Activity.cachedArgs;
                activity2.finish();
                return;
        }
    }
}
