/*
 * Drives the whole app once in Robolectric and reports where it ends up. run prepares everything
 * first (permissions, device features, the plugged-in reader, the paired lock and, optionally,
 * server_cfg) so that Splash_Activity sees it all from its first check. It then registers the
 * Foreground_Service binder before any activity runs and hands control to follow. A finally block
 * calls stopService only if follow created the service. The service controller and its created
 * flag are the state these three steps share.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;

import pl.renrovel.jatrax_kt_mobile.activities.Splash_Activity;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

/**
 * Starts the app in its host, Robolectric: launches Splash_Activity, lets the main looper run,
 * follows each activity it starts and prints the screen it ends on with its visible texts.
 * The permissions the app requests are granted first, as a driver would, on the phone the app is
 * made for (GPS, telephony, automatic time, the Play services app).
 * With {@code -Dserver=http://127.0.0.1:PORT} it writes server_cfg for that server before the start
 * (the stand-in's translation tables and translation service too);
 * with {@code -Dlogin=... -Dpassword=...} it fills the login screen's fields and presses its button.
 * The service the app starts runs one ping interval of the app's clock after the screen is printed
 * and is then stopped with its stop action. A USB card reader with a driver card in it
 * (stubs/ccid-reader) is plugged in, with the driver's permission, and the trailer lock seeded for
 * mzielinski is paired and in range. The native smart_cropper library of the crop screen is its
 * stand-in (stubs/smart-cropper, through SmartCropperLibrary).
 * Not part of the test suite; run it with {@code mvn -B test -Prun}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesPresent.class, UsbCardReader.class, NearbyTrailerLock.Adapter.class, NearbyTrailerLock.Device.class, SmartCropperLibrary.class})
public class AppRunner
{
    // Built by serveForegroundService before any activity starts, created lazily in follow on the
    // first real start intent, then driven and destroyed by stopService.
    private ServiceController<Foreground_Service> service;
    // Set once follow has called create, so create runs at most once however many starts arrive,
    // and run only calls stopService on a service that exists.
    private boolean serviceCreated;

    @Test
    public void run() throws Exception
    {
        // As on a device where the driver has allowed what the app asks for.
        grantRequestedPermissions();
        presentTheDriversPhone();
        UsbCardReader.plugIn(UsbCardReader.withCard(), true);
        System.out.println("plugged in: USB card reader (stubs/ccid-reader) with a driver card");
        // mzielinski's trailer lock (stubs/trailer-lock) is paired and in range.
        NearbyTrailerLock.pairSeeded("mzielinski", 3000);
        String server = System.getProperty("server");
        // Without the property, or with it empty, no server_cfg is written and the app keeps
        // whatever configuration it already has.
        if (server != null && !server.isEmpty())
        {
            URI uri = URI.create(server);
            // As the tests do: the stand-in also serves the translation tables and the chat's translations.
            StandIn.pointAppAt(uri.getScheme() + "://" + uri.getHost(), uri.getPort());
            System.out.println("server_cfg: " + AtraxKT.serverConfig.serverAddress + " port " + AtraxKT.serverConfig.port
                    + ", translation tables " + AtraxKT.serverConfig.translationsStorageAddress + ", translation " + AtraxKT.serverConfig.translationServiceAddress);
        }
        String login = System.getProperty("login");
        // Registered before the first activity is built so that any bindService the app makes
        // during follow is answered with this service's binder.
        service = serveForegroundService();
        try
        {
            follow(login);
        }
        finally
        {
            // The finally block stops a created service even when follow throws or returns early
            // after a failed setup.
            if (serviceCreated)
                stopService();
        }
    }

    /** Follows the app from Splash_Activity to the screen it ends on and prints that screen. */
    private void follow(String login) throws Exception
    {
        // setup() takes the activity through create, start and resume and makes it visible before
        // anything else runs.
        Activity current = Robolectric.buildActivity(Splash_Activity.class).setup().get();
        System.out.println("started " + current.getClass().getSimpleName());
        long quietSince = System.currentTimeMillis();
        // The loop ends only after 3000 ms of real time with no activity started and no login
        // made. Each such event resets quietSince, so an app that keeps starting activities keeps
        // the loop going.
        while (System.currentTimeMillis() - quietSince < 3000)
        {
            // Runs the main-looper tasks already due, without moving the clock forward, so posted
            // work of the current screen happens on each pass.
            shadowOf(Looper.getMainLooper()).idle();
            // The button check waits until the login layout is inflated. Clearing login afterwards
            // makes sure the fields are filled and the button pressed only once.
            if (login != null && current instanceof Login_Screen_Activity && current.findViewById(R.id.btn_login) != null)
            {
                ((EditText) current.findViewById(R.id.login)).setText(login);
                ((EditText) current.findViewById(R.id.password)).setText(System.getProperty("password", ""));
                System.out.println("logging in as " + login);
                current.findViewById(R.id.btn_login).performClick();
                login = null;
                quietSince = System.currentTimeMillis();
            }
            // A started service is created once and handed each start, as the system does.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && !isBinding(started))
            {
                if (!serviceCreated)
                    service.create();
                serviceCreated = true;
                // Every start is delivered with startId 1 and no flags; the stop action in
                // stopService uses startId 2.
                service.withIntent(started).startCommand(0, 1);
            }
            // An activity started by the current one is looked for first, then one started through
            // the application context, for instance from the service.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null)
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent without an explicit component is consumed and dropped, and the pass counts
            // as quiet.
            if (next != null && next.getComponent() != null)
            {
                // asSubclass throws ClassCastException if the named class is not an Activity,
                // which ends run through its finally block.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                try
                {
                    // The previous activity is neither paused nor finished here; current simply
                    // moves on to the new one.
                    current = Robolectric.buildActivity(type, next).setup().get();
                }
                catch (RuntimeException e)
                {
                    // Where the app ends: it started this activity, which failed to come up.
                    System.out.println("=== started " + type.getSimpleName() + ", which failed in its setup: " + e);
                    // Returning skips the screen print; run still stops the service.
                    return;
                }
                System.out.println("started " + current.getClass().getSimpleName());
                quietSince = System.currentTimeMillis();
            }
            else
                Thread.sleep(50);
        }
        System.out.println("=== screen: " + current.getClass().getSimpleName());
        printTexts(current.getWindow().getDecorView());
        // The latest dialog may belong to an earlier activity, so it is printed only while it is
        // still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("=== dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Lets one ping interval of the app's clock pass while the service runs (its loop runs in real
     * time, its timers on that clock), then stops it with the app's stop action and destroys it.
     */
    private void stopService() throws InterruptedException
    {
        // The last steps hold the clock while the loop's ticks queue the ping and send it.
        for (int i = 0; i < 30; i++)
        {
            // Twenty steps of a twentieth of pingInterval add up to one interval of the looper
            // clock; a 60000 ms interval, for example, advances 3000 ms per step. The division is
            // integral, so any remainder below 20 ms is never advanced.
            if (i < 20)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.get().pingInterval / 20));
            else
                shadowOf(Looper.getMainLooper()).idle();
            // Each of the 30 steps waits 100 ms of real time, 3 s in all, for the loop that runs
            // outside the looper clock.
            Thread.sleep(100);
        }
        Intent stop = new Intent(RuntimeEnvironment.getApplication(), Foreground_Service.class).setAction("pl.renrovel.atrax_kt_mobile.STOP_SERVICE");
        // The stop action reaches the service through its start handling, like any other start,
        // before destroy runs.
        service.withIntent(stop).startCommand(0, 2);
        service.destroy();
        System.out.println("=== stopped Foreground_Service");
    }

    /**
     * Robolectric lists the intent of a bindService among the started services, but binding
     * starts nothing: Main_Activity binds with an intent that has neither action nor extras, unlike
     * its starts.
     */
    static boolean isBinding(Intent intent)
    {
        // A real start with neither action nor extras would also be taken for a binding and
        // skipped.
        return intent.getAction() == null && intent.getExtras() == null;
    }

    /**
     * Answers the app's bindService for Foreground_Service as the system does, with the binder the
     * service's onBind returns; the caller creates the service.
     */
    static ServiceController<Foreground_Service> serveForegroundService()
    {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<Foreground_Service> service = Robolectric.buildService(Foreground_Service.class);
        // onBind is called on the constructed service before onCreate, and its binder is what
        // every bindService for this component receives; the service is not created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Foreground_Service.class), service.get().onBind(null));
        return service;
    }

    /**
     * The phone the app is made for, in what its code checks and Robolectric does not give by
     * default: GPS, telephony, and automatic time and time zone.
     */
    static void presentTheDriversPhone()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // A value of 1 turns automatic time and automatic time zone on in the global settings.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
    }

    // Grants every permission the app's manifest requests, read back through the package manager.
    // It separately allows drawing over other apps, which Settings.canDrawOverlays answers from
    // its own flag.
    static void grantRequestedPermissions() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        ShadowSettings.setCanDrawOverlays(true);
    }

    // Prints every visible text of the view tree depth-first, in child order; a view that is
    // invisible or gone hides its whole subtree.
    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
        {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so empty input fields print their hint.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            // A password field with content prints as ***, while an empty one still shows its hint
            // unmasked.
            if (text.getTransformationMethod() instanceof PasswordTransformationMethod && text.getText().length() > 0)
                shown = "***";
            // Views with neither text nor hint print nothing.
            if (shown != null && shown.length() > 0)
                System.out.println(view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
