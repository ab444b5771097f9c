/*
 * Tests the driver's work status, the V2 statuses with their history, and the tachograph times,
 * from the views down to what the server records. Each test logs in through RunningService. It
 * then drives Main_Activity's views and uses run.await to wait for a view state or a recorded
 * packet. workPackets narrows the recorded statuses to the driver card's start and stop packets.
 * fields and choose find and fill the status dialog's inputs. The expected values rest on the
 * seeded data: Refuelling as the first status, two orders, and the server's tachograph times.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ui.DriverCardController;
import pl.renrovel.atrax_kt_mobile.R;

/** Work status, statuses V2 with their history, and the tachograph times (seed: st-1 Refuelling, st-3 the driver card). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class WorkTest extends StandInTest
{
    private void logIn() throws Exception
    {
        // run is assigned here, so each test must call logIn before it uses run.main. The await
        // returns only once the service's sleeping flag is set.
        run = new RunningService(RunningService.logIn("jkowalski", "tir2024"));
        assertTrue(run.await(() -> run.service().sleeping));
    }

    /** Opens the driver card screen from the dashboard's tile; its buttons work once its views are set up (posted). */
    private void openDriverCard() throws Exception
    {
        run.main.findViewById(R.id.ordersV2DriverCard).performClick();
        // The status text is filled in a posted step. Waiting for it to be non-empty means the
        // screen's buttons are ready.
        assertTrue(run.await(() -> run.main.findViewById(R.id.driverCard_status) != null && !text(R.id.driverCard_status).isEmpty()));
    }

    private String text(int id)
    {
        return ((TextView) run.main.findViewById(id)).getText().toString();
    }

    /** The work status packets the stand-in recorded: the driver card's start and stop. */
    private List<JsonObject> workPackets()
    {
        List<JsonObject> packets = new ArrayList<>();
        // The recorded statuses come back in arrival order. With only start or stop packets kept,
        // index 0 is the start and index 1 the stop.
        for (JsonObject status : server.received("statuses"))
            if (status.getAsJsonObject("body").has("start") || status.getAsJsonObject("body").has("stop"))
                packets.add(status);
        return packets;
    }

    @Test
    public void startingAndStoppingWorkSendsBothPacketsTheSecondWithTheFirstsId() throws Exception
    {
        logIn();
        assertEquals(run.main.getString(R.string.begin), text(R.id.ordersV2WorkCard_statusValueText));
        openDriverCard();

        run.main.findViewById(R.id.driverCard_statusButton).performClick();
        LoggedInDriver.idle(5);
        // await hands back the first non-null value, here the start packet once it has arrived.
        JsonObject start = run.await(() -> workPackets().isEmpty() ? null : workPackets().get(0));
        assertEquals("transport/status", start.get("path").getAsString());
        assertTrue(start.getAsJsonObject("body").get("driverCard").getAsBoolean());
        String working = text(R.id.driverCard_status);
        // The stop goes once the start's answer (its message id) is kept with the card.
        assertTrue(run.await(() -> DriverCardController.findFirstEvent("driverCardEvents", "jkowalski").getMessageId() != null));

        // The second tap sends the stop only once the start's message id is stored, which the wait
        // above ensured.
        run.main.findViewById(R.id.driverCard_statusButton).performClick();
        LoggedInDriver.idle(5);
        assertTrue(run.await(() -> workPackets().size() == 2));
        // The stop is addressed to the start's id. A start with id 42, for example, gives the path
        // transport/status/42.
        assertEquals("transport/status/" + start.get("id").getAsString(), workPackets().get(1).get("path").getAsString());
        assertTrue(workPackets().get(1).getAsJsonObject("body").has("stop"));
        assertFalse(working.equals(text(R.id.driverCard_status)));

        // Back on the dashboard, its tile shows the card's state.
        String stopped = text(R.id.driverCard_status);
        run.main.onBackPressed();
        LoggedInDriver.idle(5);
        // After going back, the dashboard tile shows the text the card screen ended with.
        assertEquals(stopped, text(R.id.ordersV2WorkCard_statusValueText));
    }

    @Test
    public void theDriverCardStartsByItselfWithTheFirstStepOfAnOrder() throws Exception
    {
        logIn();
        run.main.showMessage("MENU_ID_ORDERS");
        RecyclerView list = run.await(() -> run.main.findViewById(R.id.ordersList_recycleView));
        assertTrue(run.await(() -> list.getAdapter().getItemCount() == 2));
        layOut(list);
        // Tapping the first order's approach button starts the driver card without a tap on the
        // card screen. The dialog and the start packet checked below prove this.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.orderApproachButtonLayout).performClick();

        assertEquals(run.main.getString(R.string.driverCardHasBeenStarted), StandIn.dialogMessage());
        JsonObject start = run.await(() -> workPackets().isEmpty() ? null : workPackets().get(0));
        assertTrue(start.getAsJsonObject("body").get("driverCard").getAsBoolean());
    }

    /** The text fields and dropdowns of the status dialog, in their order. */
    private static void fields(View view, List<TextView> edits, List<AutoCompleteTextView> dropdowns)
    {
        // A depth-first walk, so the fields come out in screen order. The indices used below
        // (amount 0 and total cost 1; unit 0, currency 1 and payment 2) depend on it.
        if (view.getId() == R.id.groups_editText)
            edits.add((TextView) view);
        if (view.getId() == R.id.groups_dropdown)
            dropdowns.add((AutoCompleteTextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                fields(((ViewGroup) view).getChildAt(i), edits, dropdowns);
    }

    /** Picks the entry of the dropdown as a tap on it does: its text goes in and the field's listener is told. */
    private static void choose(AutoCompleteTextView dropdown, int position)
    {
        // Passing false keeps the dropdown from filtering and popping up. setText does not fire
        // the item listener, so it is called directly, with null as parent and the position also
        // as id; a listener that reads its parent would fail here.
        dropdown.setText(dropdown.getAdapter().getItem(position).toString(), false);
        dropdown.getOnItemClickListener().onItemClick(null, dropdown, position, position);
    }

    @Test
    public void statusWithItsMandatoryFieldsIsSavedAndSentWhileAnEmptyFieldIsRefused() throws Exception
    {
        logIn();
        run.main.findViewById(R.id.navigationBar_statusBtn).performClick();
        LoggedInDriver.idle(5);
        RecyclerView statuses = run.main.findViewById(R.id.statusPageV2_list);
        layOut(statuses);
        assertEquals("Refuelling", ((TextView) statuses.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.statusV2_item)).getText().toString());
        statuses.findViewHolderForAdapterPosition(0).itemView.performClick();
        LoggedInDriver.idle(5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<TextView> edits = new ArrayList<>();
        List<AutoCompleteTextView> dropdowns = new ArrayList<>();
        fields(dialog.getWindow().getDecorView(), edits, dropdowns);

        // amount, unit (one choice, set), total cost with its currency, payment type
        edits.get(0).setText("50");
        // Only the amount is filled, so accept must keep the dialog open, mark the total cost as
        // required and send nothing.
        dialog.findViewById(R.id.stageAccept).performClick();
        LoggedInDriver.idle(5);
        assertTrue(dialog.isShowing());
        // The error is kept on the TextInputLayout, which is two parents above the edit text.
        assertEquals(run.main.getString(R.string.fieldRequired), ((TextInputLayout) edits.get(1).getParent().getParent()).getError().toString());
        // The check can only see packets that have already arrived. The pause gives one that was
        // wrongly sent time to be recorded.
        Thread.sleep(500);
        assertTrue(server.received("statuses").stream().noneMatch(status -> status.getAsJsonObject("body").has("fuel")));

        // A decimal comma: "312,40" must arrive as 312.4.
        edits.get(1).setText("312,40");
        // Currency entry 1 and payment entry 0 come out as EUR and card in the packet checked
        // below.
        choose(dropdowns.get(1), 1);
        choose(dropdowns.get(2), 0);
        dialog.findViewById(R.id.stageAccept).performClick();
        LoggedInDriver.idle(5);
        assertFalse(dialog.isShowing());

        JsonObject fuel = run.await(() -> server.received("statuses").stream().map(status -> status.getAsJsonObject("body"))
                .filter(body -> body.has("fuel")).findFirst().orElse(null)).getAsJsonObject("fuel");
        assertEquals(50.0, fuel.get("amount").getAsDouble(), 0);
        assertEquals("l", fuel.get("unit").getAsString());
        assertEquals(312.4, fuel.getAsJsonObject("totalCost").get("amount").getAsDouble(), 0);
        assertEquals("EUR", fuel.getAsJsonObject("totalCost").get("currency").getAsString());
        assertEquals("card", fuel.get("paymentType").getAsString());

        // After this confirmation the same RecyclerView shows the status history, with one
        // Refuelling row.
        run.main.findViewById(R.id.positive_button).performClick();
        LoggedInDriver.idle(5);
        layOut(statuses);
        assertEquals(1, statuses.getAdapter().getItemCount());
        assertEquals("Refuelling", ((TextView) statuses.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.driverCardItem_status)).getText().toString());
    }

    @Test
    public void tachographTimesFromTheServerAreShownFormatted() throws Exception
    {
        logIn();
        openDriverCard();
        run.main.findViewById(R.id.driverCard_tachoButton).performClick();

        ListView times = run.await(() -> run.main.findViewById(R.id.tachoDetailList));
        // Seed: 90 min of continuous driving, 3 h today, 20 h this week, 40 h last week, 2 extended periods left.
        String[] expected = {"1h 30min", "3h 00min", "1h 00min", "0h 00min", "0h 10min", "0/2", "20h 00min", "40h 00min", "50h 00min"};
        // The whole check is retried, looking the list up again each time. It passes only when
        // every expected row is present, laid out and showing its text.
        assertTrue(run.await(() -> {
            ListView shown = run.main.findViewById(R.id.tachoDetailList);
            if (shown == null)
                return false;
            layOut(shown);
            for (int i = 0; i < expected.length; i++)
                if (shown.getChildAt(i) == null || !holds(shown.getChildAt(i), expected[i]))
                    return false;
            return true;
        }));
        run.main.onBackPressed();
        LoggedInDriver.idle(5);
        // Going back returns to the driver card fragment the times were opened from.
        assertTrue(run.main.getSupportFragmentManager().findFragmentByTag("STATUS_DRIVER_CARD").isVisible());
    }
}
