package pl.renrovel.jatrax_kt_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ui.ServerConfig;
import app.ui.SessionProvider;
import pl.renrovel.atrax_kt_mobile.R;

import standin.server.StandInServer;

/** Test setup around the backend stand-in (stubs/server): start it and point the app at it. */
final class StandIn
{
    private StandIn() {}

    /**
     * Starts the stand-in on a free port and writes server_cfg for it, its translation tables'
     * storage and its translation service too; the app's global config (a static field that
     * outlives a test) starts afresh from those settings.
     */
    static StandInServer start() throws Exception
    {
        // Port 0 lets the server pick a free port, read back through port(); the seed path is
        // relative to the working directory.
        StandInServer server = StandInServer.start(0, Paths.get("stubs/server/seed.json"));
        pointAppAt("http://127.0.0.1", server.port());
        return server;
    }

    static void pointAppAt(String address, int port)
    {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("server_cfg", Context.MODE_PRIVATE).edit()
                .putString("serverAddress", address).putInt("serverPort", port)
                .putString("translationsStorageAddress", address + ":" + port + "/locales/")
                .putString("translationServiceAddress", address + ":" + port + "/translate").commit();
        // A new ServerConfig and a zeroed server time drop whatever an earlier test left in these
        // static fields.
        AtraxKT.serverConfig = new ServerConfig(SessionProvider.getDefaultLanguage());
        AtraxKT.serverTimeMillis = 0L;
        AtraxKT.serverConfig.loadGlobalConfig(app);
    }

    /** Runs the main looper until the condition holds or 10 s pass; returns its last value. */
    static <T> T await(Supplier<T> condition) throws InterruptedException
    {
        T value = null;
        // 200 rounds with a 50 ms sleep give the 10 s limit. The looper is idled each round so
        // that posted work gets to run.
        for (int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            value = condition.get();
            // A value counts as met when it is non-null and not Boolean.FALSE, so the same helper
            // waits on flags and on objects. On timeout the last null or false value is returned
            // for the caller to assert.
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(50);
        }
        return value;
    }

    /** The next activity the given one started, waited for. */
    static Intent nextStarted(Activity activity) throws InterruptedException
    {
        return await(() -> shadowOf(activity).getNextStartedActivity());
    }

    /** The message of the dialog shown last, waited for; null without one. */
    static String dialogMessage() throws InterruptedException
    {
        TextView message = await(() -> (TextView) dialogView(R.id.dialog_message));
        return message == null ? null : message.getText().toString();
    }

    /** Presses the button of the dialog shown last that carries this label. */
    static void clickDialogButton(String label)
    {
        // The first of these buttons whose text equals the label is clicked; an id the dialog
        // lacks gives null and is passed over.
        for (int id : new int[]{R.id.dialog_positive_btn, R.id.dialog_negative_btn, R.id.dialog_positive_btn_noFrame})
        {
            View button = dialogView(id);
            if (button instanceof TextView && label.contentEquals(((TextView) button).getText()))
            {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no dialog button " + label);
    }

    private static View dialogView(int id)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that is no longer showing counts as none, so await keeps waiting for the
        // next one.
        return dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
    }
}
