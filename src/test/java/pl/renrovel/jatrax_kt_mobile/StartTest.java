/*
 * Builds the splash screen with a menuItem extra and checks that it goes on to the login screen
 * with the same extra.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.Splash_Activity;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void splashOpensLoginScreenWithItsExtras() throws Exception
    {
        // The extra that the login screen must receive unchanged.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), Splash_Activity.class)
                .putExtra("menuItem", "MENU_ID_MESSAGES");
        ActivityController<Splash_Activity> splash = Robolectric.buildActivity(Splash_Activity.class, start).setup();

        Intent next = null;
        // Up to 100 rounds of idling plus a 50 ms sleep, about 5 s, for the splash to start its
        // next screen; the loop stops as soon as an intent appears.
        for (int i = 0; i < 100 && next == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash.get()).getNextStartedActivity();
            if (next == null)
                Thread.sleep(50);
        }
        assertNotNull(next);
        // The started intent must name the login screen's class explicitly.
        assertEquals(Login_Screen_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("MENU_ID_MESSAGES", next.getStringExtra("menuItem"));
    }
}
