/*
 * Splash screen that applies saved brightness, truncates the logs and starts a map copy task on
 * creation, and hides the overlay widget on each resume. When WaitForConnectionFragment reports a
 * ready connection, it opens Login_Screen_Activity and finishes itself.
 */
package pl.renrovel.jatrax_kt_mobile.activities;

import android.content.Intent;
import android.os.Bundle;

import app.ui.JsonHelper;
import app.ui.LogFiles;
import app.ui.MapFragment;
import app.ui.ServiceHolder;
import app.ui.OverlayWidget;
import app.ui.WaitForConnectionFragment;


public class Splash_Activity extends BaseClass implements WaitForConnectionFragment.ConnectionListener
{

    @Override
    public final void onConnectionReady()
    {
        Intent intent = new Intent(this, Login_Screen_Activity.class);
        Bundle extras = getIntent().getExtras();

        // The launching intent's extras are forwarded only if present, so the login screen gets
        // whatever started the app.
        if (extras != null)
            intent.putExtras(extras);

        // CLEAR_TOP with SINGLE_TOP reuses an existing login activity and removes any activities
        // above it instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        JsonHelper.InstanceHolder.instance.applySavedBrightness(this);
        LogFiles.truncateLogs();
        // Reading the field initialises MapFragment's static state
        int mapType = MapFragment.fragmentIndex;
        new ServiceHolder.MapCopyTask(this, this).execute();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        OverlayWidget.hideWidget(this);
    }

}
