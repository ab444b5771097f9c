package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
