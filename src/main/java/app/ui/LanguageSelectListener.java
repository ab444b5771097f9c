/*
 * Switches the app language from a spinner choice by saving the selected language code and
 * recreating the login activity. The spinner's tag holds the last applied position and decides
 * whether a selection counts as a change.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;

/**
 * Listener of language selection spinner. Allows for change of application
 * language by re-creating activity on language change.
 */
public final class LanguageSelectListener implements AdapterView.OnItemSelectedListener
{
   public final Login_Screen_Activity activity;

   public LanguageSelectListener(final Login_Screen_Activity activity)
   {
      this.activity = activity;
   }

   @Override
   public final void onNothingSelected(final AdapterView<?> arg0)
   {
      // Do nothing
   }

   @Override
   public final void onItemSelected(final AdapterView<?> parent,
            final View view, final int position, final long id)
   {
      // A null tag means no position is tracked yet, so the selection is ignored; a non-Integer
      // tag would fail on the cast below.
      final Object cfgRaw = parent.getTag();  // NOPMD
      if (cfgRaw == null)
      {
         return;
      }
      final int previous = (int)cfgRaw;
      // For example, tag 2 with position 2 returns early, as does a tag of -1.
      if (previous == position || previous == -1)
      {
         return;
      }
      // The tag is updated before recreating, so a repeated callback for the same position returns
      // early.
      parent.setTag(position);
      final String[] languageCodes = activity.getResources().getStringArray(R.array.languages_codes);
      // The position indexes the language code array, so that array must follow the spinner's item
      // order.
      final String newLanguage = languageCodes[position];
      activity.configStore.saveStringPref(activity, "common_cfg", "language", newLanguage);

      // recreate() keeps this intent, so these extras carry the driver login state into the
      // recreated activity.
      activity.getIntent().putExtra("fromInternal", true);
      activity.getIntent().putExtra("forceLoginPage", true);
      activity.getIntent().putExtra("recreate", true);
      activity.getIntent().putExtra("login_driver_selection", activity.driversCount);
      activity.getIntent().putExtra("driverLogginScreen", activity.currentStep);
      activity.getIntent().putStringArrayListExtra("loggedDrivers", activity.loggedLogins);
      activity.getIntent().putStringArrayListExtra("loggedDriversTemp", activity.loggedDriversList);
      activity.recreate();
   }
}
