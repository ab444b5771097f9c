/*
 * Base activity that locks screen orientation when it is created and lets a configuration override
 * change only the UI mode. The lock follows the sensor within landscape or portrait, as chosen by
 * AtraxKT.isLandscapeOrientation.
 */
package pl.renrovel.jatrax_kt_mobile.activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import app.ui.BaseActivity;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class BaseClass extends BaseActivity
{
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On this one exact Build.MODEL string no orientation is requested, so the device keeps
        // its default rotation behaviour.
        if ("Lenovo PB2-650M".equals(Build.MODEL))
            return;

        super.setRequestedOrientation(AtraxKT.isLandscapeOrientation ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    public final void applyOverrideConfiguration(Configuration overrideConfiguration)
    {
        // The override is rebuilt from the base context's current configuration with only the
        // requested uiMode kept, so night/day mode is the only field it changes; a null override
        // is passed on unchanged.
        if (overrideConfiguration != null)
        {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }

        super.applyOverrideConfiguration(overrideConfiguration);
    }

}
