package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ui.LoginRequestBuilder;
import app.ui.NewsAdapter;
import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;

/**
 * The self-update against the stand-in, which makes the version file and the APK from its "update"
 * section (seed: this build's own version, so no update) and tells the device through "device".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class UpdateTest extends StandInTest
{
    /**
     * The update section the tests switch to, offering version 2.3.3; released is in epoch
     * milliseconds.
     */
    private static final String NEWER = "{\"ver\": \"2.3.3\", \"released\": 1700000000000}";

    /**
     * Logs jkowalski in and waits for the event stream (it announces the seed's message, which the
     * dashboard counts). The device is not rooted (stubs/device-shell), so the system installer is used.
     */
    private void logIn() throws Exception
    {
        run = new RunningService(RunningService.logIn("jkowalski", "tir2024"));
        TextView messages = run.main.findViewById(R.id.ordersV2MessagesCard_text);
        // The messages card reading 1 is taken as the sign that the event stream is connected.
        assertTrue(run.await(() -> messages.getText().toString().equals("1")));
    }

    /** The installer the app started: a view of an APK through the app's FileProvider, with the file's text. */
    private String installerStarted() throws Exception
    {
        Intent install = run.await(() -> {
            // Started intents are taken from the application one by one; those that are not
            // ACTION_VIEW are used up and skipped.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
        });
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".provider", install.getData().getAuthority());
        // The file is looked up in the update directory by the URI's last segment.
        File apk = new File(LoginRequestBuilder.getUpdateDir(), install.getData().getLastPathSegment());
        return new String(Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void newerVersionIsDownloadedAndItsInstallerStarts() throws Exception
    {
        logIn();
        run.main.showMessage("MENU_ID_UPDATE");
        NewsAdapter newsItems = run.await(() -> run.main.findViewById(R.id.updateNews_list) == null ? null
                : (NewsAdapter) ((RecyclerView) run.main.findViewById(R.id.updateNews_list)).getAdapter());
        // The update screen lists one news item.
        assertEquals(1, newsItems.getItemCount());

        run.main.findViewById(R.id.sett_updateBtn).performClick();
        // With the seeded version the check reports the installed version is newest, and the
        // dialog is closed before the version changes.
        assertEquals(run.main.getString(R.string.installedVersionIsNewest), StandIn.dialogMessage());
        StandIn.clickDialogButton(run.main.getString(R.string.btnCLOSE_upperCase));

        server.change("update", JsonParser.parseString(NEWER), false);
        run.main.findViewById(R.id.sett_updateBtn).performClick();
        assertEquals(run.main.getString(R.string.downloadUpdateQuestion), StandIn.dialogMessage());
        StandIn.clickDialogButton(run.main.getString(R.string.btnYES_upperCase));

        assertEquals("stand-in update APK 2.3.3", installerStarted());
    }

    @Test
    public void forcedUpdateIsDownloadedAndBlocksTheLoginUntilInstalled() throws Exception
    {
        logIn();
        // The package manager reads the downloaded archive as the installer would (the stand-in's
        // APK is a few bytes, which Robolectric's package parser can't read).
        PackageInfo archive = new PackageInfo();
        archive.packageName = RuntimeEnvironment.getApplication().getPackageName();
        archive.versionName = "2.3.3";
        // The path the app downloads the forced update to; the archive info is registered for
        // exactly this path before any download.
        File apk = new File(LoginRequestBuilder.getUpdateDir(), "kt4UpdatePrivateAPNNoSygicMap.apk");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);

        server.change("update", JsonParser.parseString(NEWER), false);
        // The device section now asks for an immediate update. The app picks this up without the
        // update screen being opened and shows the obligatory notice.
        server.change("device", JsonParser.parseString(
                "{\"pingInterval\": 30, \"versionInformation\": {\"when\": \"NOW\", \"type\": \"STANDARD\", \"update\": true}}"), false);
        assertEquals(run.main.getString(R.string.installationObligatoryMessage), StandIn.dialogMessage());
        // The forced update is recorded as pending in update_cfg.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("update_cfg", Context.MODE_PRIVATE)
                .getBoolean("updateForcePending", false));

        // The app started anew stops at the same notice instead of the login.
        Login_Screen_Activity screen = LoginScreenTest.openLoginScreen();
        // Neither the login button nor a next activity: the restarted screen stops at the notice.
        assertNull(screen.findViewById(R.id.btn_login));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(run.main.getString(R.string.installationObligatoryMessage), StandIn.dialogMessage());

        // Continue leads to the installer of the downloaded file.
        StandIn.clickDialogButton(run.main.getString(R.string.btnCONTINUE_upperCase));
        assertEquals("stand-in update APK 2.3.3", installerStarted());
    }
}
