/*
 * Checks the about screen's licence text, the SOS widget's text message, the plate lookup dialog
 * and the overlay widget, each with a driver logged in through RunningService. logIn() fills the
 * inherited run field, and every test calls it first, because run.main and run.await are used
 * throughout. Work that finishes off the main thread is waited for with run.await, which polls
 * until a value is non-null, or with LoggedInDriver.idle.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSmsManager;

import app.ui.LicenseReader;
import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import pl.renrovel.jatrax_kt_mobile.widgets.PanicButtonProvider;

/** About and licences, the SOS widget, the e-TOLL lookup and the overlay widget, for jkowalski logged in against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class DriverToolsTest extends StandInTest
{
    private void logIn() throws Exception
    {
        // The service built from the login intent is kept in run, which gives the tests the main
        // activity and the polling helper.
        run = new RunningService(RunningService.logIn("jkowalski", "tir2024"));
    }

    @Test
    public void licencesButtonShowsTheShippedLicenceText() throws Exception
    {
        logIn();
        run.main.showMessage("MENU_ID_ABOUT");
        LoggedInDriver.idle(5);
        TextView version = run.main.findViewById(R.id.about_appVersion);
        assertTrue(version.getText().toString().endsWith("2.3.2"));

        run.main.findViewById(R.id.aboutLicBtn).performClick();
        LoggedInDriver.idle(5);
        String licences = ((TextView) run.main.findViewById(R.id.about_licenseText)).getText().toString();
        assertTrue(licences.contains("OkHttp"));
        // The whole shown text must equal the licence asset decoded as UTF-8, not just contain one
        // library name.
        assertEquals(new String(LicenseReader.readAll(run.main.getAssets().open("licenses/license.txt")), StandardCharsets.UTF_8), licences);
    }

    @Test
    public void sosWidgetTextsTheStoredNumbers() throws Exception
    {
        logIn();
        // Clearing the last sent message first means the wait below can't pick up a text from
        // before the click.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Creating the widget instantiates the provider and inflates its layout, so the button can
        // be clicked like an ordinary view.
        int widget = shadowOf(widgets).createWidget(PanicButtonProvider.class, R.layout.widget_panic_button);

        shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_button).performClick();

        // Robolectric's SmsManager keeps the last text sent: the one to the second of the seed's numbers.
        ShadowSmsManager.TextSmsParams sent = run.await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals("+48600100300", sent.getDestinationAddress());
        // The text is the sosMessage string, a space, then the logged-in login.
        assertEquals(run.main.getString(R.string.sosMessage) + " jkowalski", sent.getText());
    }

    /** Opens the plate dialog from the menu, types the plate and presses OK; the answer's dialog. */
    private void lookUp(String plate) throws Exception
    {
        run.main.showMessage("MENU_ID_SHOW_ETOLL_SENT_ID_S");
        LoggedInDriver.idle(5);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText(plate);
        // The answer appears in a new dialog, which StandIn.dialogMessage reads after each lookup.
        StandIn.clickDialogButton(run.main.getString(R.string.btnOK_upperCase));
    }

    @Test
    public void plateLookupShowsTheRegistrationOrThatThePlateIsUnknownOrEmpty() throws Exception
    {
        logIn();
        lookUp("WX4521K");
        // A known plate answers with its registration, an unknown one with
        // registrationNoIncorrect, and an empty input with invalid_value.
        assertEquals("GL-7781", StandIn.dialogMessage());

        lookUp("XX0000");
        assertEquals(run.main.getString(R.string.registrationNoIncorrect), StandIn.dialogMessage());

        lookUp("");
        assertEquals(run.main.getString(R.string.invalid_value), StandIn.dialogMessage());
    }

    /** The overlay widget among the windows added to the window manager, or null. */
    private static View overlay()
    {
        WindowManager windows = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        // The overlay is recognised by holding the messages counter view, since the window manager
        // can hold other windows too.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews())
            if (view.findViewById(R.id.widget_messagesCounter) != null)
                return view;
        return null;
    }

    /** Seed: one message (msg-1) and two orders (task-1, task-2) wait for jkowalski. */
    @Test
    public void overlayShowsTheCountersAndOpensTheMessages() throws Exception
    {
        // The overlay permission is granted before login so the overlay can be added as soon as
        // the service starts.
        ShadowSettings.setCanDrawOverlays(true);
        logIn();
        // The overlay may appear before its counters are filled, so the wait ends only once the
        // messages counter reads 1.
        View overlay = run.await(() -> overlay() != null
                && ((TextView) overlay().findViewById(R.id.widget_messagesCounter)).getText().toString().equals("1") ? overlay() : null);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.widget_messageNotifyCard).getVisibility());
        assertEquals("2", ((TextView) overlay.findViewById(R.id.widget_ordersCounter)).getText().toString());

        overlay.findViewById(R.id.widget_messageNotifyCard).performClick();
        // The overlay starts Main_Activity from the application context with a flag that opens the
        // messages.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main_Activity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("MENU_ID_MESSAGES", false));
    }
}
