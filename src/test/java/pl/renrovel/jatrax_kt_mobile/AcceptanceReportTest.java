/*
 * Robolectric tests that drive the acceptance report screen end to end. A helper logs a driver in
 * through RunningService and opens the report fragment by its menu message. Other helpers fill the
 * dropdowns and fields, sign in the signature pad dialogs and attach photos. The tests then read
 * the JSON bodies and uploads the test server recorded. Each interaction is followed by
 * LoggedInDriver.idle or run.await, so queued work finishes before the next step.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ui.AttachmentNote;
import app.ui.ReportSetting;
import app.ui.AcceptanceReportFragment;
import pl.renrovel.atrax_kt_mobile.R;

/** The vehicle acceptance report on the stand-in's protocol (seed section acceptanceProtocol). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class AcceptanceReportTest extends StandInTest
{
    /** Logs jkowalski in and opens the report from its menu item. */
    private AcceptanceReportFragment openReport() throws Exception
    {
        // Assigns the run field that received and the tests use afterwards, so openReport must
        // come first in each test.
        run = new RunningService(RunningService.logIn("jkowalski", "tir2024"));
        run.main.showMessage("MENU_ID_ACCEPTANCE_REPORT");
        // Waits for the fragment under the menu id's tag, and then for its root view to be
        // attached, before any field is touched.
        AcceptanceReportFragment report = run.await(() -> (AcceptanceReportFragment) run.main.getSupportFragmentManager().findFragmentByTag("MENU_ID_ACCEPTANCE_REPORT"));
        assertTrue(run.await(() -> report.rootView != null && report.rootView.isAttachedToWindow()));
        return report;
    }

    /**
     * Picks the entry of the dropdown as a tap on it does: its text goes in and the field's listener
     * is told by the popup's list, which shows the field's adapter.
     */
    private static void choose(AutoCompleteTextView dropdown, int position)
    {
        ListView popup = new ListView(dropdown.getContext());
        popup.setAdapter(dropdown.getAdapter());
        // The false argument suppresses filtering, so setting the text opens no suggestion popup.
        dropdown.setText(dropdown.getAdapter().getItem(position).toString(), false);
        dropdown.getOnItemClickListener().onItemClick(popup, dropdown, position, position);
    }

    /** The vehicle, both drivers, the odometer and the place, as the driver fills them in. */
    private static void fillIn(AcceptanceReportFragment report)
    {
        View root = report.rootView;
        // The returning driver is picked before the recipient, and both take entry 0. The first
        // test still expects different driver ids for the two, so it relies on the lists not
        // starting with the same driver at that moment.
        choose(root.findViewById(R.id.ar_returningDropdown), 0);
        choose(root.findViewById(R.id.ar_recipientDropdown), 0);
        choose(root.findViewById(R.id.ar_vehicleRegisterNoDropdown), 0);
        ((TextView) root.findViewById(R.id.ar_odometerStateEditText)).setText("412733");
        ((TextView) root.findViewById(R.id.ar_addressEditText)).setText("Baza Poznan");
    }

    /** The element row of that name. */
    private static View element(AcceptanceReportFragment report, String name)
    {
        // Returns the first row whose name matches across all setting groups, so element names are
        // expected to be unique in the report.
        for (ReportSetting setting : report.acceptanceReport.settings)
            for (AttachmentNote element : setting.elements)
                if (element.getElementName().equals(name))
                    return element.elementView;
        throw new AssertionError("no element " + name);
    }

    /** Opens the signature dialog of that layout, draws a signature on its pad and accepts it. */
    private void sign(AcceptanceReportFragment report, int layout) throws Exception
    {
        report.rootView.findViewById(layout).performClick();
        LoggedInDriver.idle(5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Lays out the dialog's window so the pad has a size before strokes are dispatched to it.
        layOut(dialog.getWindow().getDecorView());
        SignaturePad pad = dialog.findViewById(R.id.ad_signature_signatureLayout);
        long down = SystemClock.uptimeMillis();
        // One stroke: DOWN at (20,20), then 60 MOVE events 16 ms apart running right from x 32 to
        // 740 while y zig-zags by about 60, then UP at (740,140). This draws a path rather than a
        // single tap.
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 60; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, 20 + i * 12, 20 + (i % 2) * 60 + i, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 61 * 16, MotionEvent.ACTION_UP, 740, 140, 0));
        dialog.findViewById(R.id.stageAccept).performClick();
        LoggedInDriver.idle(5);
        assertFalse(dialog.isShowing());
    }

    /** Adds a photo to the element through its note dialog and the documents picker. */
    private void attachPhoto(View element, String name) throws Exception
    {
        element.findViewById(R.id.ac_child_plusBtn).performClick();
        LoggedInDriver.idle(5);
        // Taken before the picker opens, so note keeps pointing at the note dialog even if the
        // picker shows dialogs of its own.
        Dialog note = ShadowDialog.getLatestDialog();
        note.findViewById(R.id.groups_addPicture).performClick();
        LoggedInDriver.idle(5);
        pickPicture(name);
        note.findViewById(R.id.stageAccept).performClick();
        LoggedInDriver.idle(5);
    }

    /** The report the stand-in received, waited for. */
    private JsonObject received() throws Exception
    {
        // Waits until the server has recorded at least one report and takes the first; the
        // recorded entry wraps the request, and its JSON payload sits under body.
        JsonObject sent = run.await(() -> server.received("reports").isEmpty() ? null : server.received("reports").get(0));
        assertNotNull(sent);
        return sent.getAsJsonObject("body");
    }

    /** The ids the stand-in gave the uploaded files, by file name. */
    private Map<String, String> uploaded()
    {
        Map<String, String> ids = new HashMap<>();
        for (JsonObject upload : server.received("uploads"))
            ids.put(upload.getAsJsonObject("headers").get("Renrovel-filename").getAsString(), upload.get("id").getAsString());
        return ids;
    }

    @Test
    public void reportWithBothSignaturesAndAPhotoReachesTheServerWithTheirFileIds() throws Exception
    {
        AcceptanceReportFragment report = openReport();
        fillIn(report);
        ((CheckBox) element(report, "Fire extinguisher").findViewById(R.id.ac_child_checkBox)).setChecked(true);
        ((TextView) element(report, "Fuel level").findViewById(R.id.ac_child_amountText)).setText("75");
        attachPhoto(element(report, "Fuel level"), "gauge.png");
        sign(report, R.id.ar_returningSignatureLayout);
        sign(report, R.id.ar_recipientSignatureLayout);
        report.rootView.findViewById(R.id.ar_finishAndSend).performClick();
        LoggedInDriver.idle(5);

        JsonObject body = received();
        Map<String, String> files = uploaded();
        // Three uploads: the two signature images and the one photo.
        assertEquals(3, files.size());
        // The returning driver (picked first: Anna Nowak sorts before Jan Kowalski) hands the vehicle over.
        assertEquals("acc-12", body.getAsJsonObject("sender").get("driverId").getAsString());
        // Each signature is referenced by the server id of its upload.
        assertEquals(files.get("returningSignature.jpg"), body.getAsJsonObject("sender").get("signatureId").getAsString());
        assertEquals("acc-11", body.getAsJsonObject("recipient").get("driverId").getAsString());
        assertEquals(files.get("recipientSignature.jpg"), body.getAsJsonObject("recipient").get("signatureId").getAsString());
        assertEquals("veh-1", body.get("vehicleId").getAsString());
        assertEquals(412733, body.get("odometer").getAsLong());
        JsonObject cabin = body.getAsJsonArray("groups").get(0).getAsJsonObject();
        assertEquals("set-1", cabin.get("id").getAsString());
        // Element order follows the settings: index 0 is the fire extinguisher row and index 1 the
        // fuel level row, both in the first group.
        JsonObject fuel = cabin.getAsJsonArray("elements").get(1).getAsJsonObject();
        assertEquals(75, fuel.get("percent").getAsInt());
        assertEquals(files.get("gauge.png"), fuel.getAsJsonArray("attachments").get(0).getAsJsonObject().get("fileId").getAsString());
        // A ticked box is sent as isCorrect true.
        assertTrue(cabin.getAsJsonArray("elements").get(0).getAsJsonObject().get("isCorrect").getAsBoolean());
    }

    @Test
    public void requiredElementNeitherCheckedNorExplainedIsRefusedUntilANoteExplainsIt() throws Exception
    {
        AcceptanceReportFragment report = openReport();
        fillIn(report);
        // Nothing is ticked and no note is added, so sending must stop at the required-elements
        // dialog.
        sign(report, R.id.ar_returningSignatureLayout);
        sign(report, R.id.ar_recipientSignatureLayout);
        report.rootView.findViewById(R.id.ar_finishAndSend).performClick();
        LoggedInDriver.idle(5);

        Dialog step = ShadowDialog.getLatestDialog();
        assertEquals(run.main.getString(R.string.requiredFieldsUnchecked), ((TextView) step.findViewById(R.id.dialog_boldTitle)).getText().toString());
        assertEquals("Fire extinguisher", ((TextView) step.findViewById(R.id.attachNoteFile_title3)).getText().toString());
        // Confirmed without an explanation, the dialog stays.
        step.findViewById(R.id.stageAccept).performClick();
        LoggedInDriver.idle(5);
        assertTrue(step.isShowing());
        assertEquals(run.main.getString(R.string.fieldRequired), ((TextInputLayout) step.findViewById(R.id.attachNoteFile_noteTextLayout)).getError().toString());
        // No report leaves while the explanation is missing.
        assertTrue(server.received("reports").isEmpty());

        ((TextView) step.findViewById(R.id.attachNoteFile_noteText)).setText("Sent for inspection");
        step.findViewById(R.id.stageAccept).performClick();
        LoggedInDriver.idle(5);
        JsonObject extinguisher = received().getAsJsonArray("groups").get(0).getAsJsonObject().getAsJsonArray("elements").get(0).getAsJsonObject();
        // An element explained by a note instead of a tick goes out as not correct, with the note
        // text in its notes array.
        assertFalse(extinguisher.get("isCorrect").getAsBoolean());
        assertEquals("Sent for inspection", extinguisher.getAsJsonArray("notes").get(0).getAsString());
    }
}
