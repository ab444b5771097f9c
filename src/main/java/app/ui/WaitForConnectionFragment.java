/*
 * Fragment retained across configuration changes that starts a WaitThread whenever its view is
 * created. Its static waitForConnection helper blocks the caller for a fixed period and can report
 * a map connection error in a dialog.
 */
package app.ui;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pl.renrovel.atrax_kt_mobile.R;

public class WaitForConnectionFragment extends Fragment {
    public final JsonHelper api = JsonHelper.InstanceHolder.instance;

    /**
     * The loop only sleeps in 100 ms steps until at least 15000 ms have passed. An elapsed time
     * above 15000 ms then shows the optional dialog and returns false, while exactly 15000 returns
     * true.
     */
    public static boolean waitForConnection(WaitForConnectionFragment fragment, boolean showError) {
        long start = SystemClock.elapsedRealtime();
        long elapsed;

        while ((elapsed = SystemClock.elapsedRealtime() - start) < 15000L) {
            fragment.api.sleepSafely(100);
        }

        if (elapsed > 15000L) {
            // getContext is null once the fragment is detached, so the dialog is skipped in that
            // case.
            if (showError && fragment.getContext() != null) {
                (new DialogHelper()).showActivityDialog(fragment.getActivity(), fragment.getContext().getString(R.string.errorConnectingToMapAPI),
                        3, true, true, null, fragment.getContext().getString(R.string.btnCLOSE_upperCase), null, null, null);
            }

            return false;
        } else {
            return true;
        }
    }
    public interface ConnectionListener {
        void onConnectionReady();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        (new WaitThread(this)).start();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, including its api field, alive across configuration changes such as
        // rotation.
        setRetainInstance(true);
    }


    @Override
    public final void onResume() {
        super.onResume();
    }
}
