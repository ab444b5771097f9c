package pl.renrovel.jatrax_kt_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import pl.renrovel.jatrax_kt_mobile.activities.Splash_Activity;

/**
 * Starts the app in its host, Robolectric: launches Splash_Activity, lets the main looper run,
 * follows each activity it starts and prints the screen it ends on with its visible texts.
 * The permissions the app requests are granted first, as a driver would.
 * Not part of the test suite; run it with {@code mvn -B test -Prun}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner
{
    @Test
    public void run() throws Exception
    {
        // As on a device where the driver has allowed what the app asks for.
        grantRequestedPermissions();
        Activity current = Robolectric.buildActivity(Splash_Activity.class).setup().get();
        System.out.println("started " + current.getClass().getSimpleName());
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null)
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null)
            {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, next).setup().get();
                System.out.println("started " + current.getClass().getSimpleName());
                quietSince = System.currentTimeMillis();
            }
            else
                Thread.sleep(50);
        }
        System.out.println("=== screen: " + current.getClass().getSimpleName());
        printTexts(current.getWindow().getDecorView());
    }

    static void grantRequestedPermissions() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
        {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                System.out.println(view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
