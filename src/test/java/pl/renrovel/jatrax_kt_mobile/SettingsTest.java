/*
 * Opens the settings page of a logged-in driver's main screen and picks a language in the spinner.
 * It then checks that the choice is saved in jan_cfg and that a new main activity is built in that
 * locale. It also checks that this new activity still shows the settings fragment and marks its
 * drawer row. The drawer helper reads the checked row's key, so the same check works before and
 * after the rebuild.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.appcompat.widget.AppCompatSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.DrawerMenuAdapter;
import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

/** The settings screen (MENU_ID_SETTINGS) of a logged-in driver. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /** The key of the drawer row marked checked. */
    private static String markedInDrawer(Main_Activity main)
    {
        ListView drawer = main.findViewById(R.id.listDrawer);
        // The checked position picks the adapter item, and the cast assumes every drawer row is a
        // MenuItem2.
        return ((DrawerMenuAdapter.MenuItem2) drawer.getAdapter().getItem(drawer.getCheckedItemPosition())).key;
    }

    @Test
    public void chosenLanguageIsSavedAndAppliedToTheRebuiltScreenWithSettingsStillMarked() throws Exception
    {
        LoggedInDriver.logIn(LoggedInDriver.ALL);
        Main_Activity main = LoggedInDriver.openMain();
        main.showMessage("MENU_ID_SETTINGS");
        LoggedInDriver.idle(10);
        // Before any change, opening the settings page already marks its row in the drawer.
        assertEquals("MENU_ID_SETTINGS", markedInDrawer(main));

        AppCompatSpinner languages = main.findViewById(R.id.sett_languageSelect);
        // Position 2 is the entry expected to give "de" below. Selecting it saves the language and
        // replaces the activity.
        languages.setSelection(2);
        LoggedInDriver.idle(20);

        // The controller now holds the replacement activity, so the later checks use rebuilt and
        // not main.
        Main_Activity rebuilt = LoggedInDriver.mainController.get();
        assertNotSame(main, rebuilt);
        assertEquals("de", RuntimeEnvironment.getApplication().getSharedPreferences("jan_cfg", 0).getString("language", null));
        assertEquals("de", rebuilt.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(rebuilt.getSupportFragmentManager().findFragmentByTag("MENU_ID_SETTINGS").isVisible());
        assertEquals("MENU_ID_SETTINGS", markedInDrawer(rebuilt));
        // The rebuilt screen is told to show the change message (its Snackbar waits behind any
        // an earlier test left in the static SnackbarManager, so its view is not looked for).
        assertTrue(rebuilt.getIntent().getBooleanExtra("showConfigChangeMsg", false));
    }
}
