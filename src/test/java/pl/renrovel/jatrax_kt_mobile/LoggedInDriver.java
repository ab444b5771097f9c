/*
 * Builds, without a server, the stored state the app has after drivers log in, then runs
 * Main_Activity under Robolectric. logIn reopens the static database, points the server config at
 * the local address, signs the first driver into slot 0 through signIn, and writes the definition
 * files. logInSecondDriver adds slot 1 on top of that state, so it must follow logIn. openMain
 * needs that state in place before it starts the activity and the service. idle and pressInDialog
 * let posted work and other threads move on between steps. All state is shared through statics:
 * AtraxKT.serverConfig, DatabaseHelper, and the JsonHelper and MessageQueue singletons.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import app.StatusStore;
import app.ui.AcceptanceProtocol;
import app.ui.AppSettings;
import app.ui.DatabaseHelper;
import app.ui.JsonHelper;
import app.ui.LogFiles;
import app.ui.MessageQueue;
import app.ui.PermissionStore;
import app.ui.ServerConfig;
import app.ui.SessionProvider;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

/**
 * Leaves the state a successful login of one driver leaves (driver settings from whoami, the
 * logged-in list, the status definitions) and starts Main_Activity as the login screen does.
 * No server runs: the address points at a closed port on this machine.
 */
final class LoggedInDriver
{
    /**
     * Every permission id signIn sends in the KT4 category. An id passed to logIn is marked
     * enabled and any other id in this list is marked disabled; an id that is not in this list is
     * ignored.
     */
    static final String[] ALL = {"KT4MENUSTATUS", "KT4MENUSYGICNAVIGATION", "KT4MENUORDERS", "KT4MENUMESSAGES",
            "KT4FORWARDERS", "KT4MENUDOCUMENTS", "KT4MENUTEMPSPREVIEW", "KT4MENUDDDFILES", "KT4MENUDRIVERCARD",
            "KT4ACCEPTANCEREPORT", "KT4SOS", "TRAILERLOCK", "KT4SHOWETOLLSENTID", "KT4CHATTRANSLATION"};

    /** Logs in driver "jan" with the whoami permissions given as enabled (the others off). */
    static void logIn(String... enabled) throws Exception
    {
        AppRunner.grantRequestedPermissions();
        // The database is reopened first, so every later write of this login goes to a database
        // opened in this test's files and not to one left open by an earlier test.
        openDatabaseAnew();
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the address and port are stored before loadGlobalConfig
        // runs two lines later.
        app.getSharedPreferences("server_cfg", 0).edit()
                .putString("serverAddress", "http://127.0.0.1").putInt("serverPort", 9).commit();
        // A new ServerConfig replaces the shared static one, so no driver slots or counts carry
        // over from a previous test.
        ServerConfig cfg = AtraxKT.serverConfig = new ServerConfig(SessionProvider.getDefaultLanguage());
        cfg.loadGlobalConfig(app);
        signIn(0, "jan", "Jan", enabled);
        // signIn does not count the driver, so the count is set here and the app sees exactly one
        // logged-in driver.
        cfg.driversLoggedIn = 1;
        JsonHelper.InstanceHolder.instance.saveLoggedDrivers(app, Arrays.asList("jan"));
        // The queues are emptied so that packets queued before this login cannot appear at the
        // head of a queue that a test later reads.
        MessageQueue.InstanceHolder.instance.clearQueues();

        // The status and acceptance report definitions the login downloads.
        write(StatusStore.getStatusesFilePath(), "[{\"id\":\"card\",\"name\":\"Card\",\"driverCard\":true},"
                + "{\"id\":\"load\",\"name\":\"Loading\",\"groups\":[{\"key\":\"events\",\"options\":{}}]}]");
        write(AcceptanceProtocol.getProtocolJsonUrl(), "{\"drivers\":[{\"id\":\"d1\",\"firstName\":\"Jan\",\"lastName\":\"Nowak\"}],"
                + "\"vehicles\":[{\"id\":\"v1\",\"name\":\"WX 1234\"}],\"settings\":[{\"id\":\"s1\",\"name\":\"Cabin\",\"elements\":[{\"elementName\":\"Mirror\"}]}]}");
    }

    /** As in a new process, the app's database (held in statics) is opened in this test's files. */
    static void openDatabaseAnew()
    {
        // The old helper is closed before the static is replaced, so its database is not left
        // open. On the first call helper is null and nothing is closed.
        if (DatabaseHelper.helper != null)
            DatabaseHelper.helper.close();
        DatabaseHelper.helper = new DatabaseHelper.DbHelper();
        DatabaseHelper.database = DatabaseHelper.helper.getWritableDatabase();
    }

    private static void write(String path, String text) throws Exception
    {
        // Creates any missing parent folders, which Files.write needs. getParentFile is null for a
        // bare file name, so path must include a folder.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), text.getBytes());
    }

    /** Logs in "ewa" as the second driver after "jan", as the login screen's second step does. */
    static void logInSecondDriver() throws Exception
    {
        signIn(1, "ewa", "Ewa", ALL);
        // signIn left activeDriver at 1; it is set back to 0 so the first driver stays the active
        // one while both are logged in.
        AtraxKT.serverConfig.activeDriver = 0;
        AtraxKT.serverConfig.driversLoggedIn = 2;
        // The stored list names both logins in slot order.
        JsonHelper.InstanceHolder.instance.saveLoggedDrivers(RuntimeEnvironment.getApplication(), Arrays.asList("jan", "ewa"));
    }

    /** The login of one driver in slot step: stored settings, then the names and permissions whoami gives. */
    private static void signIn(int step, String login, String firstName, String... enabled) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ServerConfig cfg = AtraxKT.serverConfig;
        // step becomes the active slot before the driver object is taken from the config, so the
        // writes that follow concern that slot.
        cfg.activeDriver = step;
        AppSettings driver = cfg.getStandbyDriver();
        // Stored settings are loaded first and the fields below then overwrite them, so values
        // kept from an earlier run under this login cannot win.
        JsonHelper.InstanceHolder.instance.loadSettings(app, login, driver);
        driver.login = login;
        driver.firstName = firstName;
        driver.lastName = "Nowak";
        driver.carPlateNo = "WX 1234";
        driver.rodoAccepted = true;
        JSONArray items = new JSONArray();
        for (String id : ALL)
            items.put(new JSONObject().put("id", id).put("enabled", Arrays.asList(enabled).contains(id)));
        // The JSON has the shape of a whoami answer: one KT4 category holding every item.
        // parsePermissions writes the result into cfg.
        new PermissionStore(6).parsePermissions(cfg, new JSONObject().put("permissions",
                new JSONArray().put(new JSONObject().put("category", "KT4").put("items", items))));
        JsonHelper.InstanceHolder.instance.saveSettings(app, login, driver);
        // Creates the per-login folder under the internal dir, so files such as the SOS list can
        // be written there before the main screen starts.
        new File(LogFiles.internalDir, "usr_data/" + login).mkdirs();
    }

    /** The controller of the Main_Activity openMain started last; it holds the new instance after a recreate. */
    static ActivityController<Main_Activity> mainController;

    /** Starts Main_Activity with the extras Login_Screen_Activity.openNextScreen gives it. */
    static Main_Activity openMain() throws Exception
    {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), Main_Activity.class)
                .putExtra("fromInternal", true).putExtra("knoxUseAPI", false).putExtra("knoxDontRunMainActivity", false);
        // Binding creates the service; its onStartCommand work (the server loop) is left out here.
        ServiceController<Foreground_Service> service = AppRunner.serveForegroundService();
        // The activity is set up before service.create, so the service is created only after the
        // activity has bound to it.
        mainController = Robolectric.buildActivity(Main_Activity.class, start).setup();
        Main_Activity main = mainController.get();
        service.create();
        // Twenty rounds, about 200 ms, let the screen's first fragments and background loads
        // settle before the caller checks anything.
        idle(20);
        return main;
    }

    /** Lets the main looper and the app's threads run for about rounds * 10 ms. */
    static void idle(int rounds) throws Exception
    {
        for (int i = 0; i < rounds; i++)
        {
            // idle runs only what is due on the main looper now; the sleep then lets other threads
            // post more work before the next round.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Taps the button of that id in the dialog shown last. */
    static void pressInDialog(int buttonId) throws Exception
    {
        // If the dialog shown last lacks this id, findViewById returns null and the click throws.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle(5);
    }
}
