package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ui.BluetoothConnection;
import app.ui.BtLockFragment;
import pl.renrovel.atrax_kt_mobile.R;

/** The trailer lock over Bluetooth: the seeded lock of mzielinski (stubs/server/seed.json), paired and in range. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesPresent.class, NearbyTrailerLock.Adapter.class, NearbyTrailerLock.Device.class})
public class TrailerLockTest extends StandInTest
{
    // Passed to pairSeeded and waited out after locking, before the lock is connected to again.
    private static final long MOTION_MILLIS = 300;
    // Set by openLockScreen from pairSeeded; the code the lock accepts.
    private String code;

    /** Logs mzielinski in, pairs his lock and opens the lock screen, which looks for it. */
    private void openLockScreen() throws Exception
    {
        run = new RunningService(RunningService.logIn("mzielinski", "kabina3"));
        // The service must report sleeping before the lock is paired and its screen opened.
        assertTrue(run.await(() -> run.service().sleeping));
        code = NearbyTrailerLock.pairSeeded("mzielinski", MOTION_MILLIS);
        run.main.showMessage("MENU_ID_BT_CONSOLE_S");
        chooseTheLock();
    }

    /** Picks the lock in the list of trailers the search found and waits for its status. */
    private void chooseTheLock() throws Exception
    {
        // await gives null until the latest dialog exists and holds customList with the search
        // results.
        ListView found = run.await(() -> ShadowDialog.getLatestDialog() == null ? null
                : (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.customList));
        layOut(found);
        assertTrue(holds(found, "WZ1200N"));
        // Row 0 is clicked, so the seeded lock found above is taken to be the first row.
        found.performItemClick(found.getChildAt(0), 0, 0);
        // The lock view turning visible marks that the lock's status has arrived.
        assertTrue(run.await(() -> lockView().getVisibility() == View.VISIBLE));
    }

    private View lockView()
    {
        return run.main.findViewById(R.id.btLockView);
    }

    /**
     * Waits for a dialog with this message among those shown after the first `since`; returns the
     * message, or the messages shown instead. (Progress dialogs come before it, and closing the
     * connection after a command's answer shows that the communication was interrupted after it.)
     */
    private String messageAwaited(int since, String expected) throws InterruptedException
    {
        // shown is refilled on every poll, so after await it holds the last poll's messages,
        // returned in place of the expected one if it never came.
        List<String> shown = new ArrayList<>();
        run.await(() -> {
            shown.clear();
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // Only dialogs shown after index since count, and those without a dialog_message view
            // are skipped.
            for (Dialog dialog : dialogs.subList(since, dialogs.size()))
                if (dialog.findViewById(R.id.dialog_message) != null)
                    shown.add(((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
            return shown.contains(expected);
        });
        return shown.contains(expected) ? expected : shown.toString();
    }

    /** Enters the code and presses the button once the status request's wait has ended (one send at a time). */
    private void enterAndPress(String entered, int button) throws InterruptedException
    {
        // The fragment is found by the tag the screen was opened with; its connection's worker
        // holds the send in flight.
        BluetoothConnection worker = ((BtLockFragment) run.main.getSupportFragmentManager().findFragmentByTag("MENU_ID_BT_CONSOLE_S")).bluetoothConnection.worker;
        // A null or finished pendingSend means no send is in flight, so the command does not go
        // out over the status request.
        assertTrue(run.await(() -> worker.pendingSend == null || worker.pendingSend.isDone()));
        ((EditText) run.main.findViewById(R.id.btLockCodeEditText)).setText(entered);
        run.main.findViewById(button).performClick();
    }

    @Test
    public void lockedWithItsCodeTheLockReportsItselfClosed() throws Exception
    {
        openLockScreen();
        // Before the command the lock reports open: only the lock button shows.
        assertEquals(View.VISIBLE, run.main.findViewById(R.id.btLockBtn).getVisibility());
        assertEquals(View.GONE, run.main.findViewById(R.id.btUnlockBtn).getVisibility());

        // Counted now so that only dialogs caused by the press are searched.
        int before = ShadowDialog.getShownDialogs().size();
        enterAndPress(code, R.id.btLockBtn);
        String closing = run.main.getString(R.string.lockClosingInProgress);
        assertEquals(closing, messageAwaited(before, closing));
        // The answered command ends the connection.
        assertTrue(run.await(() -> run.main.findViewById(R.id.brNotConnectedLayout).getVisibility() == View.VISIBLE));
        Thread.sleep(MOTION_MILLIS);

        // Connecting again reads the status afresh; the swapped buttons show that the lock now
        // reports itself closed.
        run.main.findViewById(R.id.btConnectBtn).performClick();
        chooseTheLock();
        assertEquals(View.GONE, run.main.findViewById(R.id.btLockBtn).getVisibility());
        assertEquals(View.VISIBLE, run.main.findViewById(R.id.btUnlockBtn).getVisibility());
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception
    {
        openLockScreen();
        int before = ShadowDialog.getShownDialogs().size();
        // Any code but the paired one: 1111, or 2222 when the paired code is 1111.
        enterAndPress(code.equals("1111") ? "2222" : "1111", R.id.btLockBtn);
        // The dialog text is the two strings joined by a newline and must match exactly.
        String refused = run.main.getString(R.string.wrongCode) + "\n" + run.main.getString(R.string.operationImpossibleToPerform);
        assertEquals(refused, messageAwaited(before, refused));
    }

    @Test
    public void aCommandWithoutAnswerTimesOut() throws Exception
    {
        openLockScreen();
        // Set after the status was read, so only the lock command goes unanswered.
        NearbyTrailerLock.reachable = false;
        int before = ShadowDialog.getShownDialogs().size();
        enterAndPress(code, R.id.btLockBtn);
        String timeout = run.main.getString(R.string.readingLockResponseTimeout) + "\n" + run.main.getString(R.string.repeatAction);
        assertEquals(timeout, messageAwaited(before, timeout));
    }
}
