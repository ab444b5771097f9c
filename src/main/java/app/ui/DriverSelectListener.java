/*
 * Copies the spinner position into two fields of the login activity and saves it under
 * "login_driver_selection" so the next start can restore the choice.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;

/**
 * Listener of the driver selection spinner on the login screen: position 0 logs in one driver,
 * a later position a second driver after the first. The choice is saved for the next start.
 */
public final class DriverSelectListener implements AdapterView.OnItemSelectedListener
{
   public final Login_Screen_Activity activity;

   public DriverSelectListener(final Login_Screen_Activity activity)
   {
      this.activity = activity;
   }

   @Override
   public final void onItemSelected(final AdapterView<?> parent,
            final View view, final int position, final long id)
   {
      // Both fields receive the raw position. For example, position 1 leaves driversCount at 1, so
      // the login waits for a second driver.
      activity.driverSelectionCounter = position;
      // handleDriverLogin waits for a second driver while driversCount is above zero.
      activity.driversCount = position;
      // The choice is saved on every selection, including the one a spinner reports when its
      // adapter is first set.
      activity.configStore.saveIntPref(activity, "driver_sel_cfg", "login_driver_selection", position);
   }

   /**
    * Leaving the fields unchanged keeps the last selection and the last saved value.
    */
   @Override
   public final void onNothingSelected(final AdapterView<?> parent)
   {
      // Do nothing
   }
}
