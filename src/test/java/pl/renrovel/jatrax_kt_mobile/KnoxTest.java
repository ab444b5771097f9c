/*
 * Exercises the Knox profile screen that login starts when the server's knox flag is set.
 * logInToKnox turns the flag on, adds the SDK's system feature, runs
 * KnoxPolicyManager.detectKnoxSdk and logs in, checking that the login intent targets
 * Knox_Activity. The tests then either answer the device-admin prompt through answerAdminPrompt or
 * mark the admin receiver as already active before login. Each test checks canFinish,
 * AtraxKT.knoxProfileApplied, and what the screen started or showed afterwards.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.widget.TextView;

import com.google.gson.JsonPrimitive;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ui.KnoxPolicyManager;
import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Knox_Activity;
import pl.renrovel.jatrax_kt_mobile.receivers.knox.KnoxAdminReceiver;

/** The Knox profile a login opens when the server asks for it, on the Knox SDK stand-in (stubs/knox). */
@RunWith(RobolectricTestRunner.class)
public class KnoxTest extends StandInTest
{
    /** Logs in with the server's knox flag on, on a device with the Knox SDK; returns the started Knox_Activity. */
    private Knox_Activity logInToKnox() throws Exception
    {
        // The flag has to be set before login, since the intent returned by login is what decides
        // whether the Knox screen opens.
        server.change("knox", new JsonPrimitive(true), false);
        FeatureInfo knoxSdk = new FeatureInfo();
        knoxSdk.name = "com.samsung.android.knox.knoxsdk.api.level.30";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(knoxSdk);
        // Detection reads the package manager, so it must run after the feature is added or the
        // SDK goes unseen.
        KnoxPolicyManager.detectKnoxSdk(RuntimeEnvironment.getApplication());
        Intent start = RunningService.logIn("jkowalski", "tir2024");
        assertEquals(Knox_Activity.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(Knox_Activity.class, start).setup().get();
    }

    /** The driver answers the device-admin prompt the screen started. */
    private static void answerAdminPrompt(Knox_Activity knox, int resultCode) throws Exception
    {
        Intent prompt = shadowOf(knox).getNextStartedActivity();
        assertEquals("android.app.action.ADD_DEVICE_ADMIN", prompt.getAction());
        shadowOf(knox).receiveResult(prompt, resultCode, null);
        // Twenty idle steps let the licence handling that follows the prompt finish before the
        // assertions run.
        LoggedInDriver.idle(20);
    }

    @Test
    public void refusedLicenceLeavesTheProfileUnappliedAndTheBackKeyCloses() throws Exception
    {
        Knox_Activity knox = logInToKnox();
        // Until the prompt is answered, the screen can't be closed.
        assertFalse(knox.canFinish);

        answerAdminPrompt(knox, Activity.RESULT_OK);

        // The licence result came back refused (no error dialog on the way): the screen only lets
        // the back key close it.
        assertTrue(knox.canFinish);
        // None of the shown dialogs has a dialog_message view, so no error message was displayed.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog.findViewById(R.id.dialog_message) != null));
        assertFalse(AtraxKT.knoxProfileApplied);
        assertEquals(knox.getString(R.string.knoxInitialization), ((TextView) knox.findViewById(R.id.KNOXInitText)).getText().toString());
        assertNull(shadowOf(knox).getNextStartedActivity());
        knox.onBackPressed();
        assertTrue(knox.isFinishing());
    }

    @Test
    public void cancelledAdminPromptIsShownAndActivatesNoLicence() throws Exception
    {
        Knox_Activity knox = logInToKnox();

        answerAdminPrompt(knox, Activity.RESULT_CANCELED);

        assertEquals(knox.getString(R.string.knoxAdminActivationCanceled), StandIn.dialogMessage());
        assertTrue(knox.canFinish);
        // No broadcast reached the application at all after the cancel.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(knox).getNextStartedActivity());
    }

    @Test
    public void withTheAdminAlreadyActiveTheUnlicensedPermissionsStopTheProfile() throws Exception
    {
        DevicePolicyManager policies = (DevicePolicyManager) RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // With the admin receiver already active, the screen starts no admin prompt and goes
        // straight to applying the profile.
        shadowOf(policies).setActiveAdmin(new ComponentName(RuntimeEnvironment.getApplication(), KnoxAdminReceiver.class));

        Knox_Activity knox = logInToKnox();
        // The screen hands the profile to a worker (KnoxActivityTask): it has ended.
        assertTrue(StandIn.await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack
                -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("handleKioskExit")))));
        LoggedInDriver.idle(5);

        // No prompt and no profile: the screen stays open, as the code leaves it.
        assertNull(shadowOf(knox).getNextStartedActivity());
        assertFalse(AtraxKT.knoxProfileApplied);
        // Even with the profile stopped, the screen doesn't finish by itself.
        assertFalse(knox.isFinishing());
    }
}
