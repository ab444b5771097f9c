/*
 * Spinner listener for Main_Activity that turns picking a driver into either a refusal dialog or a
 * swap confirmation. A selection equal to activity.deviceManager is ignored. When
 * Main_Activity.fragmentDetachGuard is set, a single-button dialog explains that swapping is not
 * allowed. Otherwise a YES/NO dialog names the standby and active drivers. YES runs
 * SyncClickListener with the selected item, and NO or cancel runs DriverSwapClickListener.
 */
package pl.renrovel.jatrax_kt_mobile.activities;

import android.view.View;
import android.widget.AdapterView;

import app.ui.DialogHelper;
import app.ui.ListItem;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class DriverSwapSpinnerListener implements AdapterView.OnItemSelectedListener
{
    public final Main_Activity activity;

    public DriverSwapSpinnerListener(Main_Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        ListItem selectedDriver = (ListItem) parent.getItemAtPosition(position);

        if (selectedDriver.equals(activity.deviceManager))
            return;

        // The reason is non-empty only while the guard is set; it joins two string resources with
        // a newline.
        final String notSwapDriverReason = Main_Activity.fragmentDetachGuard
                ? activity.getString(R.string.driver_swap_not_allowed) + "\n" + activity.getString(R.string.driver_swap_na_reason1)
                : "";

        if (!notSwapDriverReason.isEmpty())
        {
            DialogHelper dontSwapDialog = new DialogHelper();

            dontSwapDialog.showActivityDialog(activity, notSwapDriverReason, 3, true,
                    false, null, activity.getString(R.string.btnCLOSE_upperCase), null, null, null);

            return;
        }

        // The non-breaking space keeps each first and last name on the same line when the dialog
        // text wraps.
        String driver1ToSwap = AtraxKT.serverConfig.getStandbyDriver().firstName + "\u00A0" + AtraxKT.serverConfig.getStandbyDriver().lastName;
        String driver2ToSwap = AtraxKT.serverConfig.getActiveDriver().firstName + "\u00A0" + AtraxKT.serverConfig.getActiveDriver().lastName;

        DialogHelper confirmSwapDialog = new DialogHelper();
        // The same listener, which restores the spinner, fills the two cancel slots; the confirm
        // listener is given the selected item.
        Main_Activity.DriverSwapClickListener swapClickListener = activity.new DriverSwapClickListener(confirmSwapDialog);

        // In the format, the standby driver fills the first placeholder and the active driver the
        // second.
        confirmSwapDialog.showActivityDialog(activity, String.format(activity.getString(R.string.driver_swap), driver1ToSwap, driver2ToSwap),
                1, false, false, activity.getString(R.string.btnYES_upperCase), activity.getString(R.string.btnNO_upperCase),
                activity.new SyncClickListener(confirmSwapDialog, selectedDriver), swapClickListener, swapClickListener);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent)
    {

    }

}
