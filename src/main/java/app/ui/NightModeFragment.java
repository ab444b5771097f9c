/*
 * Fragment that applies the app-wide night mode, taken from the settings returned by
 * getStandbyDriver, before running the base onCreate. View creation is left to the base class.
 */
package app.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class NightModeFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppSettings settings = AtraxKT.serverConfig.getStandbyDriver();
        // In auto mode the value is -1 (MODE_NIGHT_FOLLOW_SYSTEM) on Android P and later, and 0
        // (MODE_NIGHT_AUTO_TIME) on older versions. Otherwise nightMode_DayNight selects 1
        // (MODE_NIGHT_NO) or 2 (MODE_NIGHT_YES).
        int modeNight = settings.nightModeAuto
                ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? -1
                    : 0
                : settings.nightMode_DayNight
                    ? 1
                    : 2;
        AppCompatDelegate.setDefaultNightMode(modeNight);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
