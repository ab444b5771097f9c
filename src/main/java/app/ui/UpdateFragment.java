/*
 * Builds the update screen: it shows the app version and a build date taken from a fixed
 * millisecond timestamp, and starts a NewsUpdateTask on a new thread each time the view is
 * created. When the server config enables a private APN and the device model is in a fixed list,
 * it also shows the installed version of the com.google.android.gms package with a second update
 * button. Both buttons share one listener, which asks the hosting KioskScreen to show a
 * notification or shows an error dialog through DialogHelper.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class UpdateFragment extends NightModeFragment {

    public static final int requestState = 0;
    public final JsonHelper packageHelper;
    public final ConfigStore settings;

    public View rootView;

    public UpdateFragment() {
        packageHelper = JsonHelper.InstanceHolder.instance;
        settings = ConfigStore.InstanceHolder.INSTANCE;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_update, container, false);
        final UpdateClickListener onClickListener = new UpdateClickListener();
        rootView.findViewById(R.id.sett_updateBtn).setOnClickListener(onClickListener);
        ((TextView) rootView.findViewById(R.id.about_appVersion)).setText(getString(R.string.version) + ": " + "2.3.2");
        // Milliseconds since the epoch, turned into a Date and formatted; the non-breaking space
        // in the pattern keeps the date and the time on one line.
        final long buildLong = 1654684790984L;
        ((TextView) rootView.findViewById(R.id.update_appDate)).setText(getString(R.string.date) + ": " + DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", new Date(buildLong)).toString());
        final View frameLayout = rootView.findViewById(R.id.update_GMSVersionLayout);
        // The services section is shown only when both conditions hold; otherwise its layout is
        // removed from the layout flow.
        if (!AtraxKT.serverConfig.privateAPN || !isSupportedDevice()) {
            frameLayout.setVisibility(View.GONE);
        } else {
            frameLayout.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sett_updateGMSBtn).setOnClickListener(onClickListener);
            final TextView GMSVersion = rootView.findViewById(R.id.update_GMSVersion);
            Context context = getContext();
            PackageInfo GMS;
            try {
                // If the package is not installed, the version line shows the generic error text
                // instead of a version name.
                GMS = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            } catch (PackageManager.NameNotFoundException e) {
                LogFiles.logMessage("(getPackageInfo)", e);
                GMS = null;
            }
            final String version;
            if (GMS == null) {
                version = getString(R.string.msgError);
            } else {
                version = GMS.versionName;
            }
            GMSVersion.setText(getString(R.string.version) + " Google Play Services(GMS):\n" + version);
        }
        new Thread(new NewsUpdateTask(this)).start();
        return rootView;
    }

    /**
     * Exact, case-sensitive match of Build.MODEL against five fixed model strings; any other model
     * returns false.
     */
    public final boolean isSupportedDevice() {
        // Lenovo devices we support directly
        final String model = Build.MODEL;
        return "Lenovo A5500-H".equals(model)
                || "Lenovo TAB 2 A8-50L".equals(model)
                || "Lenovo TAB 2 A8-50LC".equals(model)
                || "Lenovo TB3-730X".equals(model)
                || "Lenovo TB-8504X".equals(model);
    }

    /**
     * Any clicked view other than sett_updateBtn is treated as the services update button, which
     * is only wired up when the services section is visible.
     */
    public final class UpdateClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            if (v.getId() == R.id.sett_updateBtn) {
                // getActivity is null once the fragment is detached, so the click does nothing
                // then; otherwise the host is cast to KioskScreen.
                if (getActivity() != null) {
                    ((KioskScreen) getActivity()).showNotification(-1, 1, 0, "", -1, false);
                }
            } else {
                // The model is checked again on click, and an unsupported model gets a dialog
                // instead of an update request.
                if (!isSupportedDevice()) {
                    new DialogHelper().showActivityDialog(getActivity(), getString(R.string.deviceModelNotSupported), 3, true, false, null, getString(R.string.btnCLOSE_upperCase), null, null, null);
                    return;
                }
                boolean done = true;
                Context context = getContext();
                PackageInfo GMS;
                try {
                    GMS = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    LogFiles.logMessage("(getPackageInfo)", e);
                    GMS = null;
                }
                if (GMS != null) {
                    if (getActivity() != null) {
                        ((KioskScreen) getActivity()).showNotification(-1, 1, 1, Build.MODEL, GMS.versionCode / 1000, false);
                    }
                    done = false;
                }
                // The error dialog appears only when the package lookup failed.
                if (done) {
                    new DialogHelper().showActivityDialog(getActivity(), getString(R.string.updateDownloadError) + " packageInfo == null", 3, true, false, null, getString(R.string.btnCLOSE_upperCase), null, null, null);
                }
            }
        }
    }

}
