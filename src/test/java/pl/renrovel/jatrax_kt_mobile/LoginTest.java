/*
 * End-to-end login tests through the real login screen against a StandInServer, which is started
 * before each test and stopped after it. logIn opens the screen with
 * LoginScreenTest.openLoginScreen, fills the login and password, and presses the button. The tests
 * then use StandIn helpers to get the next started screen, the dialog message or a polled
 * condition. They check AtraxKT.serverConfig and the requests the server recorded. Each login and
 * password pair covers one case: a plain driver, a second driver, a driver still owing the RODO
 * consent, a wrong password, and a user of another role.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.ActivationHelper;
import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
    private StandInServer server;

    @Before
    public void startServer() throws Exception
    {
        // Started per test, so recorded requests and token state never carry over from one test to
        // the next.
        server = StandIn.start();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** Opens the login screen, fills its fields and presses its button. */
    private static Login_Screen_Activity logIn(String login, String password) throws Exception
    {
        Login_Screen_Activity activity = LoginScreenTest.openLoginScreen();
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void seededDriverLogsInAndMainScreenFollows() throws Exception
    {
        Login_Screen_Activity activity = logIn("jkowalski", "tir2024");

        Intent next = StandIn.nextStarted(activity);
        assertNotNull(next);
        assertEquals(Main_Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromInternal", false));
        assertEquals("Kowalski", AtraxKT.serverConfig.driver1.lastName);
        assertEquals("WX4521K", AtraxKT.serverConfig.driver1.carPlateNo);
        assertTrue(AtraxKT.serverConfig.driver1.permissions.ordersEnabled);
        // Exactly one devices request is expected for a single login.
        assertEquals(1, server.received("devices").size());
    }

    @Test
    public void twoDriversLogInOneAfterTheOther() throws Exception
    {
        Login_Screen_Activity activity = LoginScreenTest.openLoginScreen();
        ((Spinner) activity.findViewById(R.id.driverSelSpinner)).setSelection(1);
        ((EditText) activity.findViewById(R.id.login)).setText("jkowalski");
        ((EditText) activity.findViewById(R.id.password)).setText("tir2024");
        // Because the second entry of driverSelSpinner was chosen, this first press only moves
        // currentStep to 1 and starts no screen, as the next two lines check.
        activity.findViewById(R.id.btn_login).performClick();
        assertTrue(StandIn.await(() -> activity.currentStep == 1));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.login)).setText("mzielinski");
        ((EditText) activity.findViewById(R.id.password)).setText("kabina3");
        activity.findViewById(R.id.btn_login).performClick();
        // The second driver's login finishes the two-driver sequence, so now the main screen
        // starts with both slots filled.
        Intent next = StandIn.nextStarted(activity);
        assertEquals(Main_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, AtraxKT.serverConfig.driversLoggedIn);
        assertEquals("Kowalski", AtraxKT.serverConfig.driver1.lastName);
        assertEquals("Zielinski", AtraxKT.serverConfig.driver2.lastName);
    }

    @Test
    public void chosenLanguageRecreatesTheScreenInItAndGoesToTheDriver() throws Exception
    {
        Login_Screen_Activity activity = LoginScreenTest.openLoginScreen();
        ((Spinner) activity.findViewById(R.id.languageSelSpinner)).setSelection(2);
        // Choosing a language recreates the screen, whose new instance is registered in
        // AtraxKT.activities under the class name. The lambda yields null until an instance other
        // than the original is there, and await returns that new instance.
        Activity recreated = StandIn.await(() -> {
            Activity live = AtraxKT.activities.get(Login_Screen_Activity.class.toString());
            return live != activity ? live : null;
        });
        assertTrue(activity.isDestroyed());
        // Index 2 of the language spinner gives the "de" locale here, and the recreated screen's
        // resources use it.
        assertEquals("de", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());

        ((EditText) recreated.findViewById(R.id.login)).setText("jkowalski");
        ((EditText) recreated.findViewById(R.id.password)).setText("tir2024");
        recreated.findViewById(R.id.btn_login).performClick();
        assertNotNull(StandIn.nextStarted(recreated));
        // The language chosen before login is stored on the logged-in driver.
        assertEquals("de", AtraxKT.serverConfig.driver1.language);
    }

    @Test
    public void expiredTokenIsRefreshedOrTheDriverLoggedInAgain() throws Exception
    {
        Login_Screen_Activity activity = logIn("jkowalski", "tir2024");
        StandIn.nextStarted(activity);
        ActivationHelper client = ActivationHelper.getInstance();
        String firstToken = AtraxKT.serverConfig.driver1.accessToken;

        // With false, the refresh still works, so the client gets a new access token without
        // logging in again and the logins count stays at the 1 from the first login.
        server.expireTokens(false);
        assertEquals(200, client.sendRequest(activity, AtraxKT.serverConfig, "whoweare", "whoweare_GET").statusCode);
        String refreshedToken = AtraxKT.serverConfig.driver1.accessToken;
        assertNotEquals(firstToken, refreshedToken);
        assertEquals(1, server.received("logins").size());

        // With true, the refresh fails too, so the client logs in again, the logins count rises to
        // 2, and the retried whoweare request still returns 200.
        server.expireTokens(true);
        assertEquals(200, client.sendRequest(activity, AtraxKT.serverConfig, "whoweare", "whoweare_GET").statusCode);
        assertNotEquals(refreshedToken, AtraxKT.serverConfig.driver1.accessToken);
        assertEquals(2, server.received("logins").size());
    }

    @Test
    public void wrongPasswordAndOtherRoleAreRefused() throws Exception
    {
        Login_Screen_Activity activity = logIn("jkowalski", "wrong-pass");
        assertEquals("Bad credentials", StandIn.dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The error dialog is closed before the second attempt, so the next dialogMessage reads
        // the new dialog.
        StandIn.clickDialogButton(activity.getString(R.string.btnCLOSE_upperCase));

        // This user's credentials are accepted by the server, but the app refuses the login with
        // noPermissionsToLogin.
        activity = logIn("pwisniewski", "biuro55");
        assertEquals(activity.getString(R.string.noPermissionsToLogin), StandIn.dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void decliningRodoStopsTheLogin() throws Exception
    {
        Login_Screen_Activity activity = logIn("anowak", "naczepa7");
        assertEquals(activity.getString(R.string.rodoMessage), StandIn.dialogMessage());

        StandIn.clickDialogButton(activity.getString(R.string.btnCANCEL_upperCase));
        // Cancelling the consent brings up a second dialog saying it was rejected; no screen
        // starts and no rodo request reaches the server.
        assertEquals(activity.getString(R.string.rodoAcceptanceRejected), StandIn.dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(server.received("rodo").isEmpty());
    }

    @Test
    public void acceptingRodoSendsTheConsentAndLogsIn() throws Exception
    {
        Login_Screen_Activity activity = logIn("anowak", "naczepa7");
        assertEquals(activity.getString(R.string.rodoMessage), StandIn.dialogMessage());

        StandIn.clickDialogButton(activity.getString(R.string.btnACCEPT_upperCase));
        Intent next = StandIn.nextStarted(activity);
        assertEquals(Main_Activity.class.getName(), next.getComponent().getClassName());
        // The consent request body is an array whose first element names the consent RODO.
        assertEquals("RODO", server.received("rodo").get(0).getAsJsonArray("body").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void emptyLoginIsRefusedBeforeAnyRequest() throws Exception
    {
        Login_Screen_Activity activity = logIn("", "tir2024");

        EditText login = activity.findViewById(R.id.login);
        // The empty login fails the app's length check before sending anything; the message is
        // formatted with a minimum length of 3.
        assertEquals(String.format(activity.getString(R.string.loginPassLength), "3"), String.valueOf(login.getError()));
        // The sleep gives any request that was started by mistake time to reach the server before
        // checking that none arrived.
        Thread.sleep(200);
        assertTrue(server.received("logins").isEmpty());
    }
}
