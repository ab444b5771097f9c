/*
 * Drives one logged-in session for Robolectric tests. logIn resets state that lives for the whole
 * process, opens the database again, submits the login form and returns the Intent that would
 * start Main_Activity. The constructor sets up that activity through the service controller and
 * then serves every service start it has queued. await is the polling loop the tests use: it
 * drains the main looper, serves new starts and checks again. stop sends the app's stop action and
 * waits until no thread is inside runTicker.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.ui.MessageQueue;
import app.ui.Translations;
import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

/**
 * A driver logged in against the stand-in through the login screen, the Main_Activity the login
 * starts, and the Foreground_Service it starts and binds, served as the system does, on the phone
 * that the app's start presents (AppRunner.presentTheDriversPhone). The service's loop runs on its
 * own thread in real time while its timers read the app's clock, which moves only with advance().
 */
final class RunningService
{
    final Main_Activity main;
    final ServiceController<Foreground_Service> controller;
    /**
     * Set once the controller's create has run, so later starts reuse the same service and stop
     * calls destroy only on a created service.
     */
    private boolean created;

    /** Fills the login screen with these credentials, presses its button and returns the start of Main_Activity. */
    static Intent logIn(String login, String password) throws Exception
    {
        AppRunner.presentTheDriversPhone();
        // As in a new process: no pings or translations held in memory from an earlier test.
        MessageQueue.getInstance().getBulkHolder().array = new JSONArray();
        Translations.instance = null;
        Translations.fallbackUsed = false;
        LoggedInDriver.openDatabaseAnew();
        Login_Screen_Activity screen = LoginScreenTest.openLoginScreen();
        ((EditText) screen.findViewById(R.id.login)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.btn_login).performClick();
        return StandIn.nextStarted(screen);
    }

    RunningService(Intent mainStart)
    {
        controller = AppRunner.serveForegroundService();
        main = Robolectric.buildActivity(Main_Activity.class, mainStart).setup().get();
        serveStarts();
    }

    Foreground_Service service()
    {
        return controller.get();
    }

    /** Creates the service once and hands it each start the app made. */
    private void serveStarts()
    {
        Intent start;
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            // Intents that AppRunner.isBinding flags are skipped here, so only real starts reach
            // startCommand.
            if (AppRunner.isBinding(start))
                continue;
            if (!created)
                controller.create();
            created = true;
            controller.withIntent(start).startCommand(0, 1);
        }
    }

    /** Runs the app until the condition holds or 20 s pass; returns its last value. */
    <T> T await(Supplier<T> condition) throws InterruptedException
    {
        T value = null;
        for (int i = 0; i < 400; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            serveStarts();
            value = condition.get();
            // Both null and Boolean.FALSE mean "not yet"; any other value, such as a found view or
            // true, ends the wait and is returned. After 400 rounds of a 50 ms sleep, about 20 s,
            // the last value is returned and the caller's assertion fails on it.
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(50);
        }
        return value;
    }

    /** Moves the app's clock on, running what falls due on the main looper. */
    void advance(Duration time)
    {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Stops the service with the app's stop action and destroys it; waits (bounded) for its loop to end. */
    void stop() throws InterruptedException
    {
        if (created)
        {
            main.stopForegroundService();
            serveStarts();
            controller.destroy();
        }
        // This wait runs even when no service was created; it passes once no live thread has a
        // runTicker frame in a stack deeper than one frame.
        await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> stack.length > 1
                && Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("runTicker"))));
    }
}
