/*
 * Builds the About screen by inflating a layout and filling its text views from string resources,
 * a fixed version string, a fixed build timestamp and two device identifiers. It also attaches a
 * click listener to the license button. All of this happens in onCreateView, which stores the
 * filled view in rootView and returns it.
 */
package app.ui;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;

import pl.renrovel.atrax_kt_mobile.R;

public class AboutFragment extends NightModeFragment {
    public View rootView;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // attachToRoot is false because the fragment host attaches the returned view itself.
        this.rootView = layoutInflater.inflate(R.layout.fragment_about, viewGroup, false);
        // appInfoView
        ((TextView) this.rootView.findViewById(R.id.about_appInfo)).setText(getString(R.string.appCompanyInfo));
        // appAddInfo
        ((TextView) this.rootView.findViewById(R.id.about_addInfo)).setText(getString(R.string.appAboutString));
        // appPrivacyPolicy
        ((TextView) this.rootView.findViewById(R.id.about_privacyPolicy)).setText(getString(R.string.appPrivacyPolicy));
        // appVersionView
        String version = "2.3.2";
        ((TextView) this.rootView.findViewById(R.id.about_appVersion)).setText(this.getString(R.string.version).concat(": ").concat(version));
        // appDateView
        long dateLong = 1654684790984L;
        ((TextView) this.rootView.findViewById(R.id.about_appDate)).setText(this.getString(R.string.date).concat(": ").concat(DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", new Date(dateLong)).toString()));
        // deviceIdView
        DeviceIds2 deviceIdClass = new DeviceIds2();
        // The line reads: the label, a space, the DeviceIds2 value, a space and slash, a
        // non-breaking space, then the installation id, so the slash stays on the same line as the
        // second id.
        StringBuilder deviceIdBuilder = new StringBuilder();
        deviceIdBuilder.append(getString(R.string.deviceid_colon));
        deviceIdBuilder.append(" ");
        deviceIdBuilder.append(deviceIdClass.getDeviceId(this.getActivity()));
        deviceIdBuilder.append(" /\u00a0");
        deviceIdBuilder.append(InstallationId.getInstallationId());
        String deviceId = deviceIdBuilder.toString();
        ((TextView) this.rootView.findViewById(R.id.about_deviceID)).setText(deviceId);
        // button
        final Button aboutLicBtn = (Button) this.rootView.findViewById(R.id.aboutLicBtn);
        aboutLicBtn.setOnClickListener(new SignatureClickListener(this, aboutLicBtn, 0));


        return this.rootView;
    }
}
