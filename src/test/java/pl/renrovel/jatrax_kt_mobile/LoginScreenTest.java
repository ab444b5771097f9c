/*
 * Robolectric tests of the login screen on its own, without a server. They check that the screen
 * shows its login field and button, that it asks for missing permissions before building its
 * layout, and that five long presses on the version label open the server panel, whose save button
 * writes the server_cfg preferences. openLoginScreen is also used by LoginTest, which opens the
 * screen the same way before logging in.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest
{
    /** Starts the login screen with the app's permissions granted and waits for its layout. */
    static Login_Screen_Activity openLoginScreen() throws Exception
    {
        AppRunner.grantRequestedPermissions();
        Login_Screen_Activity activity = Robolectric.buildActivity(Login_Screen_Activity.class).setup().get();
        // The layout appears only after the permission check passes, possibly on a later looper
        // turn. The loop waits up to 100 rounds of 20 ms, about two seconds, and returns the
        // screen even if the button never appeared.
        for (int i = 0; i < 100 && activity.findViewById(R.id.btn_login) == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    @Test
    public void opensWithLoginFieldAndButton() throws Exception
    {
        Login_Screen_Activity activity = openLoginScreen();

        View login = activity.findViewById(R.id.login);
        Button button = activity.findViewById(R.id.btn_login);
        assertNotNull(login);
        assertNotNull(button);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void missingPermissionsAreAskedBeforeTheLoginScreen() throws Exception
    {
        // Overlay drawing is allowed up front, so only the runtime permissions remain to be asked.
        ShadowSettings.setCanDrawOverlays(true);
        Login_Screen_Activity activity = Robolectric.buildActivity(Login_Screen_Activity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        // Until the permissions are answered the login layout is not built, so the button is
        // absent.
        assertNull(activity.findViewById(R.id.btn_login));

        AppRunner.grantRequestedPermissions();
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        for (int i = 0; i < 100 && activity.findViewById(R.id.btn_login) == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(activity.findViewById(R.id.btn_login));
    }

    @Test
    public void fifthLongPressOnVersionOpensServerPanelThatSavesTheChoice() throws Exception
    {
        Login_Screen_Activity activity = openLoginScreen();
        View version = activity.findViewById(R.id.login_appVersion);
        // Four long presses leave the panel hidden; the fifth one shows it.
        for (int i = 0; i < 4; i++)
            version.performLongClick();
        assertEquals(View.GONE, activity.findViewById(R.id.servSettings).getVisibility());

        version.performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.servSettings).getVisibility());
        ((CheckBox) activity.findViewById(R.id.aboutAPN)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.aboutProd)).setChecked(true);
        // Nothing is typed into an address field; the saved address follows from the two checked
        // boxes alone.
        activity.findViewById(R.id.saveConfig).performClick();
        SharedPreferences saved = activity.getSharedPreferences("server_cfg", Context.MODE_PRIVATE);
        assertTrue(saved.getBoolean("serverPrivateAPN", false));
        assertEquals("http://192.168.1.20", saved.getString("serverAddress", null));
    }
}
