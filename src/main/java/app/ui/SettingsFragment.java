/*
 * Builds the settings screen as a fragment and keeps three things in step: the on-screen controls,
 * the fields of the AppSettings object returned by AtraxKT.serverConfig.getStandbyDriver(), and
 * the stored preferences, whose keys are built from that object's login. onCreateView inflates the
 * layout, fills the spinners and seek bars and attaches the listener inner classes. onStart then
 * pushes the current AppSettings values into the switches, seek bars and spinners. Each listener
 * writes a user change to the AppSettings field at once; seek bars save to preferences only when
 * the drag ends. Switch listeners skip changes made without a press, and spinner listeners skip
 * selections equal to the position kept in the spinner's tag.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.StatusStore;
import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

public class SettingsFragment extends NightModeFragment {
    /**
     * Root of the inflated layout; every findViewById here goes through it, so the helper methods
     * need onCreateView to have run first.
     */
    public View settingsView;
    /**
     * Window of the host activity, set in onCreateView only when an activity is attached;
     * BrightnessSeekListener passes it to setWindowBrightness.
     */
    public Window window;
    public TextView backlightTimeText;
    public TextView brightnessText;
    public TextView notificationIntervalText;
    public TextView notificationRepeatText;
    /**
     * One shared helper instance taken from its holder; it both saves the per-login preferences
     * and applies the screen timeout and window brightness.
     */
    public final JsonHelper preferences = JsonHelper.InstanceHolder.instance;
    public AppCompatSpinner languageSpinner;
    /**
     * Brightness last applied, 0 to 255; it is set from applySavedBrightness in onCreateView and
     * from the seek bar, and is saved as a whole value when a drag ends.
     */
    public int brightness;
    /**
     * Maps each shown label to the stored value. LinkedHashMap keeps insertion order, so index i
     * of keySet and of values name the same option: 0 is "single" and 1 is "several".
     */
    public LinkedHashMap<String, String> notificationOptions;
    /**
     * Fallback spinner position when a stored value is not found; NotificationSelectListener and
     * onCreateView also treat positions at or below it as the single-notification case.
     */
    public static final int defaultSelection = 0;

    /**
     * One listener for all five switches; it tells them apart by view id and writes the matching
     * AppSettings field and preference.
     */
    public final class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // setChecked calls from onStart also fire this listener, but with no press behind
            // them; this guard keeps them from saving values or running side effects again. Row
            // clicks set the pressed state by hand so that they still get through.
            if (!buttonView.isPressed()) return;

            AppSettings s = AtraxKT.serverConfig.getStandbyDriver();
            // Preference key shared by every write in this listener, derived from the current
            // login, so each login keeps its own settings.
            String prefKey = s.withConfigSuffix(s.login);

            if (buttonView.getId() == R.id.sett_auto_nightMode_switch) {
                s.nightModeAuto = isChecked;
                // The manual day and night row is hidden while automatic mode is on, so it cannot
                // be toggled then.
                SettingsFragment.this.settingsView.findViewById(R.id.sett_manual_nightMode_lay).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                SettingsFragment.this.preferences.saveBoolPref(SettingsFragment.this.getContext(), prefKey, "nightModeAuto", s.nightModeAuto);
                if (SettingsFragment.this.getActivity() != null)
                    ((KioskScreen) SettingsFragment.this.getActivity()).setKioskFlags(true, true);
            } else if (buttonView.getId() == R.id.sett_advancedMenuMode_switch) {
                s.advancedMenuMode = isChecked;
                SettingsFragment.this.updateOrdersConfirmationVisibility();
                SettingsFragment.this.preferences.saveBoolPref(SettingsFragment.this.getContext(), prefKey, "advancedMenuMode", isChecked);
                if (SettingsFragment.this.getActivity() != null)
                    ((KioskScreen) SettingsFragment.this.getActivity()).checkState();
                // This must run after checkState() so the list is built from the rebuilt app
                // list.
                SettingsFragment.this.loadMenuOptions();

                AppCompatSpinner menuSelect = settingsView.findViewById(R.id.sett_menuSelect);
                // When the stored start screen is not in the rebuilt list, the tag becomes 0 if
                // there are at least two entries. With one entry it becomes null, which makes
                // MenuSelectListener ignore every selection.
                if (!SettingsFragment.this.selectStartScreen(s, menuSelect))
                    menuSelect.setTag(menuSelect.getAdapter().getCount() > 1 ? defaultSelection : null);
            } else if (buttonView.getId() == R.id.sett_showConfirmInOrders_switch) {
                s.showOrdersConfirmations = isChecked;
                SettingsFragment.this.preferences.saveBoolPref(SettingsFragment.this.getContext(), prefKey, "orderConfirmationsMode", isChecked);
            } else if (buttonView.getId() == R.id.sett_vibrateInSilentMode_switch) {
                s.vibrateInSilentMode = isChecked;
                SettingsFragment.this.preferences.saveBoolPref(SettingsFragment.this.getContext(), prefKey, "vibrateInSilentMode", isChecked);
            } else if (buttonView.getId() == R.id.sett_backlightOnTriggerMode_switch) {
                s.backlightOnTriggerMode = isChecked;
                SettingsFragment.this.preferences.saveBoolPref(SettingsFragment.this.getContext(), prefKey, "backlightOnTriggerMode", isChecked);
            }
        }
    }

    /**
     * Handles taps on whole setting rows; most rows just forward the tap to their switch.
     */
    public final class SettingClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            AppSettings s = AtraxKT.serverConfig.getStandbyDriver();

            if (v.getId() == R.id.sett_manual_nightMode_lay) {
                // While automatic night mode is on, taps on the manual row do nothing.
                if (s.nightModeAuto) return;
                s.nightMode_DayNight = !s.nightMode_DayNight;

                SettingsFragment.this.updateNightModeText(s.nightMode_DayNight);
                SettingsFragment.this.preferences.saveBoolPref(SettingsFragment.this.getActivity(), s.withConfigSuffix(s.login), "dayNightMode", s.nightMode_DayNight);
                if (SettingsFragment.this.getActivity() != null)
                    ((KioskScreen) SettingsFragment.this.getActivity()).setKioskFlags(true, true);
            } else if (v.getId() == R.id.sett_vibrateInSilentMode_lay) {
                SwitchCompat vibrateInSilentModeSwitch = settingsView.findViewById(R.id.sett_vibrateInSilentMode_switch);
                // Marking the switch pressed before performClick lets the toggle pass the
                // isPressed guard in SwitchCheckedListener, just as a direct tap on the switch
                // would.
                vibrateInSilentModeSwitch.setPressed(true);
                vibrateInSilentModeSwitch.performClick();
            } else if (v.getId() == R.id.sett_backlightOnTriggerMode_lay) {
                SwitchCompat backlightOnTriggerModeSwitch = settingsView.findViewById(R.id.sett_backlightOnTriggerMode_switch);
                backlightOnTriggerModeSwitch.setPressed(true);
                backlightOnTriggerModeSwitch.performClick();
            } else if (v.getId() == R.id.sett_auto_nightMode_lay) {
                SwitchCompat nightModeAutoSwitch = settingsView.findViewById(R.id.sett_auto_nightMode_switch);
                nightModeAutoSwitch.setPressed(true);
                nightModeAutoSwitch.performClick();
            } else if (v.getId() == R.id.sett_advancedMenuMode_lay) {
                SwitchCompat advancedMenuModeSwitch = settingsView.findViewById(R.id.sett_advancedMenuMode_switch);
                advancedMenuModeSwitch.setPressed(true);
                advancedMenuModeSwitch.performClick();
            } else if (v.getId() == R.id.sett_reqOrdersConfirmation_lay) {
                SwitchCompat showOrdersConfirmationsSwitch = settingsView.findViewById(R.id.sett_showConfirmInOrders_switch);
                showOrdersConfirmationsSwitch.setPressed(true);
                showOrdersConfirmationsSwitch.performClick();
            }
        }
    }

    /**
     * Opens an authorization dialog if one is needed; otherwise asks for a yes or no confirmation.
     */
    public final class LogoutClickListener implements View.OnClickListener {
        public final SettingsFragment outer = SettingsFragment.this;

        @Override
        public final void onClick(View v) {
            AuthDialog dialogHost = new AuthDialog(SettingsFragment.this.getContext());
            // showIfNeeded returning true means the authorization dialog took over; its callback
            // calls onResumeScreen on the host activity once the action fires.
            if (dialogHost.showIfNeeded(new AuthDialog.ClickCallback() {
                @Override
                public final void onAction() {
                    if (SettingsFragment.this.getActivity() != null) {
                        ((KioskScreen) SettingsFragment.this.getActivity()).onResumeScreen();
                    }
                }
            }, SettingsFragment.this.getActivity(), ((Main_Activity) SettingsFragment.this.getActivity()).dialogHelper)) {
                return;
            } else {
                // No authorization dialog was needed, so the confirmation dialog is shown; its
                // clicks go to a SignatureClickListener that gets this listener, the dialog and
                // the code 7.
                DialogHelper confirmDialog = new DialogHelper();
                confirmDialog.showCustomDialog(SettingsFragment.this.getContext(), null,
                        SettingsFragment.this.getString(R.string.confirm), 1, true, true,
                        SettingsFragment.this.getString(R.string.btnYES_upperCase),
                        SettingsFragment.this.getString(R.string.btnNO_upperCase),
                        new SignatureClickListener(this, confirmDialog, 7), null, null);
            }
        }
    }

    /**
     * Start screen picker. The spinner tag holds the last accepted position; a null tag or -1
     * turns the listener off, and a selection equal to the tag is ignored.
     */
    public final class MenuSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Object previous = parent.getTag();
            if (previous == null) return;
            int prevPos = (int) previous;

            // Example: tag 2 and the user picks 4, so the tag becomes 4, the key of item 4 is
            // saved as startScreen and that screen is launched. Programmatic setSelection(2) with
            // tag 2 changes nothing.
            if (prevPos != position && prevPos != -1) {
                parent.setTag(position);
                DrawerMenuAdapter.MenuItem2 item = (DrawerMenuAdapter.MenuItem2) parent.getItemAtPosition(position);
                AppSettings s = AtraxKT.serverConfig.getStandbyDriver();

                s.startScreen = item.key;
                SettingsFragment.this.preferences.saveStringPref(SettingsFragment.this.getActivity(), s.withConfigSuffix(s.login), "startScreen", s.startScreen);
                if (SettingsFragment.this.getActivity() != null)
                    ((KioskScreen) SettingsFragment.this.getActivity()).launchApp(item.key);
            }
        }

        @Override
        public final void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Seek positions are indexes into FileTypes.backlightTimes, which holds timeouts in
     * milliseconds.
     */
    public final class BacklightTimeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                AppSettings s = AtraxKT.serverConfig.getStandbyDriver();
                s.backlightTimeOffset = progress;
                // The in-memory offset follows the thumb on every move, but the timeout and text
                // are applied only for indexes inside FileTypes.backlightTimes. The offset is saved
                // only when the drag ends.
                if (progress < (FileTypes.backlightTimes.length)) {
                    preferences.setScreenTimeout(SettingsFragment.this.getActivity(), FileTypes.backlightTimes[progress]);
                    SettingsFragment.this.updateBacklightTimeText(progress);
                }
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Saves the final thumb position, not the timeout it maps to; onStart turns it back into
         * the seek position and text.
         */
        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            AppSettings s = AtraxKT.serverConfig.getStandbyDriver();
            SettingsFragment.this.preferences.saveIntPref(SettingsFragment.this.getActivity(), s.withConfigSuffix(s.login), "backlightTimeOffset", seekBar.getProgress());
        }
    }

    /**
     * Brightness seek over 0..255. Each user move applies the value to the window at once, and the
     * value is saved when the drag ends.
     */
    public final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls from onStart report fromUser false, so they do not
            // re-apply the brightness.
            if (!fromUser) return;
            brightness = progress;
            SettingsFragment.this.brightnessText.setText(String.valueOf(progress));
            preferences.setWindowBrightness(window, brightness);
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            AppSettings s = AtraxKT.serverConfig.getStandbyDriver();
            // Saves the brightness field, which holds the last value reached by a user move.
            SettingsFragment.this.preferences.saveIntPref(SettingsFragment.this.getActivity(), s.withConfigSuffix(s.login), "brightness", brightness);
        }
    }

    /**
     * Language picker, using the same tag rule as the other spinners. The tag is set only in
     * onStart, so any selection that fires before then is ignored.
     */
    public final class LanguageSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Object previous = languageSpinner.getTag();
            if (previous == null) return;
            int prevPos = (int) previous;

            if (prevPos != position && prevPos != -1) {
                languageSpinner.setTag(position);
                // The spinner position is used as the index into languages_codes, so the shown
                // names must be in the same order as the codes.
                String code = SettingsFragment.this.getResources().getStringArray(R.array.languages_codes)[position];
                AppSettings s = AtraxKT.serverConfig.getStandbyDriver();

                SettingsFragment.this.preferences.saveStringPref(SettingsFragment.this.getActivity(), s.withConfigSuffix(s.login), "language", code);
                s.language = code;
                Main_Activity a = (Main_Activity) SettingsFragment.this.getActivity();
                if (a != null) {
                    // The extra is put on the intent before recreate, so the recreated activity
                    // can find it.
                    a.getIntent().putExtra("showConfigChangeMsg", true);
                    a.recreate();
                    a.refreshList();
                }
            }
        }

        @Override
        public final void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Chooses between single and several sound notifications and animates the extra options panel
     * to match.
     */
    public final class NotificationSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Object previous = parent.getTag();
            if (previous == null) return;
            int prevPos = (int) previous;

            if (prevPos != position && prevPos != -1) {
                HeightAnimations anim = new HeightAnimations();
                View subLay = SettingsFragment.this.settingsView.findViewById(R.id.sett_notification_view);
                // Position 0 ("single") collapses the panel with a 300 ms decelerate; any other
                // position expands it with a 400 ms overshoot.
                if (position == 0) {
                    anim.collapse(subLay, new DecelerateInterpolator(), 300, true);
                } else {
                    anim.expand(subLay, new OvershootInterpolator(), 400);
                }

                parent.setTag(position);
                AppSettings s = AtraxKT.serverConfig.getStandbyDriver();

                // A fresh list of the values is built so the spinner position can be used as an
                // index. Example: position 1 gives "several", which is saved under
                // soundNotificationSelection.
                s.soundNotification = new ArrayList<>(notificationOptions.values()).get(position);
                SettingsFragment.this.preferences.saveStringPref(SettingsFragment.this.getContext(), s.withConfigSuffix(s.login), "soundNotificationSelection", s.soundNotification);
            }
        }

        @Override
        public final void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Interval seek over 0..8. The step is stored in AppSettings on each user move and saved when
     * the drag ends.
     */
    public final class NotificationIntervalSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                AppSettings s = AtraxKT.serverConfig.getStandbyDriver();
                s.soundNotificationInterval = progress;
                SettingsFragment.this.notificationIntervalText.setText(FileTypes.formatInterval(progress));
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Saves the AppSettings field rather than seekBar.getProgress(), so the value stored is
         * whatever the last user move set.
         */
        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            AppSettings s = AtraxKT.serverConfig.getStandbyDriver();
            SettingsFragment.this.preferences.saveIntPref(SettingsFragment.this.getActivity(), s.withConfigSuffix(s.login), "soundNotificationInterval", s.soundNotificationInterval);
        }
    }

    /**
     * Repeat count seek over 0..29, shown as 1..30. Example: progress 4 is shown as 5 and stored
     * as 4.
     */
    public final class NotificationRepeatSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                AppSettings s = AtraxKT.serverConfig.getStandbyDriver();
                s.soundNotificationRepeat = progress;
                SettingsFragment.this.notificationRepeatText.setText(String.valueOf(progress + 1));
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            AppSettings s = AtraxKT.serverConfig.getStandbyDriver();
            SettingsFragment.this.preferences.saveIntPref(SettingsFragment.this.getActivity(), s.withConfigSuffix(s.login), "soundNotificationRepeat", s.soundNotificationRepeat);
        }
    }

    /**
     * Builds the screen and attaches the listeners. Switch states, the backlight position, the
     * language and the start screen are filled in later by onStart.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        settingsView = inflater.inflate(R.layout.fragment_settings, container, false);

        AppSettings s = AtraxKT.serverConfig.getStandbyDriver();

        // Without an attached activity the window stays null and brightness changes have no window
        // to apply to.
        if (getActivity() != null) window = getActivity().getWindow();

        settingsView.findViewById(R.id.sett_manual_nightMode_lay).setVisibility(s.nightModeAuto ? View.GONE : View.VISIBLE);
        updateOrdersConfirmationVisibility();

        SwitchCheckedListener checkedListener = new SwitchCheckedListener();
        SwitchCompat switchController = settingsView.findViewById(R.id.sett_auto_nightMode_switch);
        switchController.setOnCheckedChangeListener(checkedListener);
        switchController = settingsView.findViewById(R.id.sett_advancedMenuMode_switch);
        switchController.setOnCheckedChangeListener(checkedListener);
        switchController = settingsView.findViewById(R.id.sett_showConfirmInOrders_switch);
        switchController.setOnCheckedChangeListener(checkedListener);
        switchController = settingsView.findViewById(R.id.sett_vibrateInSilentMode_switch);
        switchController.setOnCheckedChangeListener(checkedListener);
        switchController = settingsView.findViewById(R.id.sett_backlightOnTriggerMode_switch);
        switchController.setOnCheckedChangeListener(checkedListener);

        SettingClickListener sCL = new SettingClickListener();
        settingsView.findViewById(R.id.sett_vibrateInSilentMode_lay).setOnClickListener(sCL);
        settingsView.findViewById(R.id.sett_backlightOnTriggerMode_lay).setOnClickListener(sCL);
        settingsView.findViewById(R.id.sett_auto_nightMode_lay).setOnClickListener(sCL);
        View advancedMenuModeLay = settingsView.findViewById(R.id.sett_advancedMenuMode_lay);
        // The advanced menu row is usable only when the statuses file exists on disk and the
        // statuses permission is on; otherwise it is hidden and gets no click listener.
        if (new File(StatusStore.getStatusesFilePath()).exists() && s.permissions.statusesEnabled) {
            advancedMenuModeLay.setOnClickListener(sCL);
        } else {
            advancedMenuModeLay.setVisibility(View.GONE);
        }
        settingsView.findViewById(R.id.sett_manual_nightMode_lay).setOnClickListener(sCL);
        settingsView.findViewById(R.id.sett_reqOrdersConfirmation_lay).setOnClickListener(sCL);

        // logout button
        Button button_logout = settingsView.findViewById(R.id.sett_btn_logout);
        button_logout.setOnClickListener(new LogoutClickListener());

        // backlight
        SeekBar backLightSeek = settingsView.findViewById(R.id.sett_backlight_time_seek);
        // The seek range is 0 to length-1, so each step is one index into FileTypes.backlightTimes.
        backLightSeek.setMax(FileTypes.backlightTimes.length - 1);
        // The listener is attached before the position is set; onStart's setProgress reports
        // fromUser false, so it is not taken as a user change.
        backLightSeek.setOnSeekBarChangeListener(new BacklightTimeSeekListener());
        backlightTimeText = settingsView.findViewById(R.id.sett_backlight_timeValue);

        // brightness
        SeekBar brightnessSeek = settingsView.findViewById(R.id.sett_backlight_brightness_seek);
        brightnessSeek.setMax(255);
        brightnessSeek.setOnSeekBarChangeListener(new BrightnessSeekListener());
        // Applies the stored brightness to the activity and keeps the returned value for the seek
        // bar and text in onStart.
        brightness = preferences.applySavedBrightness(getActivity());
        brightnessText = settingsView.findViewById(R.id.sett_backlight_brightnessValue);

        // language
        languageSpinner = settingsView.findViewById(R.id.sett_languageSelect);
        String[] languagesCodes = getResources().getStringArray(R.array.languages_codes);
        List<String> languages = new ArrayList<>();

        for (String code : languagesCodes) {
            // Each language name is shown in that language, with its first letter upper-cased;
            // empty names are left out.
            String languageSelected = new Locale(code).getDisplayLanguage(new Locale(code));
            if (languageSelected != null && !languageSelected.isEmpty())
                languages.add(languageSelected.substring(0, 1).toUpperCase().concat(languageSelected.substring(1, languageSelected.length())));
        }
        ArrayAdapter<String> languagesSpinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_dropdown_item_day_night, languages);
        languageSpinner.setAdapter(languagesSpinnerAdapter);
        // Called before the listener is attached and while the tag is still unset, so no selection
        // from this setup can be taken as a user change.
        languageSpinner.setSelection(Integer.MIN_VALUE, false);
        languageSpinner.setOnItemSelectedListener(new LanguageSelectListener());

        // menu
        loadMenuOptions();

        // notifications
        notificationOptions = new LinkedHashMap<>();
        notificationOptions.put(getString(R.string.single), "single");
        notificationOptions.put(getString(R.string.several), "several");
        ArrayAdapter<String> selectionAdapter = new ArrayAdapter<String>(getContext(), R.layout.simple_spinner_dropdown_item_day_night, new ArrayList<>(notificationOptions.keySet()));
        AppCompatSpinner notificationSelect = settingsView.findViewById(R.id.sett_notificationSelect);
        notificationSelect.setAdapter(selectionAdapter);
        notificationSelect.setSelection(Integer.MIN_VALUE, false);
        notificationSelect.setOnItemSelectedListener(new NotificationSelectListener());
        // Finds the position of the stored value; an unknown or missing value gives -1.
        int selectedPos = new ArrayList<>(notificationOptions.values()).indexOf(s.soundNotification);
        View subLay = settingsView.findViewById(R.id.sett_notification_view);
        if (selectedPos != -1) {
            notificationSelect.setTag(selectedPos);
            notificationSelect.setSelection(selectedPos);
        } else {
            // An unknown stored value falls back to position 0 and is reset to "single" and saved
            // at once.
            notificationSelect.setTag(defaultSelection);
            s.soundNotification = "single";
            SettingsFragment.this.preferences.saveStringPref(getContext(), s.withConfigSuffix(s.login), "soundNotificationSelection", s.soundNotification);
        }
        // The panel starts hidden for both -1 and 0; in the -1 case the value was just reset to
        // "single", which matches.
        subLay.setVisibility(selectedPos <= defaultSelection ? View.GONE : View.VISIBLE);

        notificationIntervalText = settingsView.findViewById(R.id.sett_notification_intervalValue);
        notificationIntervalText.setText(FileTypes.formatInterval(s.soundNotificationInterval));
        SeekBar notificationIntervalSeek = settingsView.findViewById(R.id.sett_notification_interval_seek);
        // The interval seek runs over 0..8, and FileTypes.formatInterval turns each step into its text.
        notificationIntervalSeek.setMax(8);
        notificationIntervalSeek.setOnSeekBarChangeListener(new NotificationIntervalSeekListener());
        // Set after the listener is attached; fromUser is false here, so nothing is saved.
        notificationIntervalSeek.setProgress(s.soundNotificationInterval);

        notificationRepeatText = settingsView.findViewById(R.id.sett_notification_repValue);
        // The stored count is zero-based, so the text shows one more than the stored value.
        notificationRepeatText.setText(String.valueOf(s.soundNotificationRepeat + 1));
        SeekBar notificationRepeatSeek = settingsView.findViewById(R.id.sett_notification_rep_seek);
        notificationRepeatSeek.setMax(29);
        notificationRepeatSeek.setOnSeekBarChangeListener(new NotificationRepeatSeekListener());
        notificationRepeatSeek.setProgress(s.soundNotificationRepeat);

        return settingsView;
    }

    /**
     * Pushes the current AppSettings values into the controls each time the fragment starts. The
     * spinners' tags are set before their selections so that the listeners do not treat these as
     * user changes.
     */
    @Override
    public final void onStart() {
        super.onStart();

        AppSettings s = AtraxKT.serverConfig.getStandbyDriver();

        // setChecked here makes no press, so SwitchCheckedListener ignores these calls and nothing
        // is saved again.
        SwitchCompat advancedMenuModeSwitch = settingsView.findViewById(R.id.sett_auto_nightMode_switch);
        advancedMenuModeSwitch.setChecked(s.nightModeAuto);
        advancedMenuModeSwitch = settingsView.findViewById(R.id.sett_advancedMenuMode_switch);
        advancedMenuModeSwitch.setChecked(s.advancedMenuMode);
        SwitchCompat showOrdersConfirmationsSwitch = settingsView.findViewById(R.id.sett_showConfirmInOrders_switch);
        showOrdersConfirmationsSwitch.setChecked(s.showOrdersConfirmations);
        SwitchCompat vibrateInSilentModeSwitch = settingsView.findViewById(R.id.sett_vibrateInSilentMode_switch);
        vibrateInSilentModeSwitch.setChecked(s.vibrateInSilentMode);
        SwitchCompat backlightOnTriggerModeSwitch = settingsView.findViewById(R.id.sett_backlightOnTriggerMode_switch);
        backlightOnTriggerModeSwitch.setChecked(s.backlightOnTriggerMode);

        SeekBar backLightSeek = settingsView.findViewById(R.id.sett_backlight_time_seek);
        // The position goes through setProgress, which reports fromUser false, so the text is
        // updated directly on the next line.
        backLightSeek.setProgress(s.backlightTimeOffset);
        updateBacklightTimeText(s.backlightTimeOffset);
        SeekBar brightnessSeek = settingsView.findViewById(R.id.sett_backlight_brightness_seek);
        brightnessSeek.setMax(255);
        brightnessText.setText(String.valueOf(brightness));
        brightnessSeek.setProgress(brightness);

        updateNightModeText(s.nightMode_DayNight);

        languageSpinner = settingsView.findViewById(R.id.sett_languageSelect);
        String[] languagesCodes = getResources().getStringArray(R.array.languages_codes);
        int pos = Arrays.asList(languagesCodes).indexOf(s.language);
        // The tag is set to the target position before setSelection, so LanguageSelectListener
        // sees an equal position and does not recreate the activity.
        if (pos != -1) {
            languageSpinner.setTag(pos);
            languageSpinner.setSelection(pos);
        } else {
            // A stored language not found among the codes is replaced by the first code, saved,
            // and the host's list is refreshed.
            languageSpinner.setTag(defaultSelection);
            s.language = languagesCodes[defaultSelection];
            SettingsFragment.this.preferences.saveStringPref(getActivity(), s.withConfigSuffix(s.login), "language", s.language);
            if (getActivity() != null) ((KioskScreen) getActivity()).refreshList();
        }

        // When the stored start screen is missing from the spinner, it is reset to the settings
        // screen and saved. The tag is set to 0 only when there are at least two entries;
        // otherwise it is left as it was.
        AppCompatSpinner menuSelect = settingsView.findViewById(R.id.sett_menuSelect);
        if (!selectStartScreen(s, menuSelect)) {
            if (menuSelect.getAdapter().getCount() > 1) menuSelect.setTag(defaultSelection);
            s.startScreen = "MENU_ID_SETTINGS";
            SettingsFragment.this.preferences.saveStringPref(getActivity(), s.withConfigSuffix(s.login), "startScreen", s.startScreen);
        }
    }

    /**
     * Rebuilds the start screen spinner from the host activity's app list. It builds a new adapter
     * and a new listener each time and does not touch the tag.
     */
    public final void loadMenuOptions() {
        ArrayAdapter<DrawerMenuAdapter.MenuItem2> selectionAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_dropdown_item_day_night);
        if (getActivity() != null) {
            // The start, documents and about screens cannot be picked as start screens; the copies
            // keep only the key and title and pass 0 for the other two values.
            for (DrawerMenuAdapter.MenuItem2 item : ((KioskScreen) getActivity()).getAppList())
                if (!"MENU_ID_START".equals(item.key) && !"MENU_ID_DOCUMENTS".equals(item.key) && !"MENU_ID_ABOUT".equals(item.key))
                    selectionAdapter.add(new DrawerMenuAdapter.MenuItem2(item.key, 0, item.title, 0));
        } else {
            // With no host activity, the list has one entry, the settings key with the status menu
            // title.
            selectionAdapter.add(new DrawerMenuAdapter.MenuItem2("MENU_ID_SETTINGS", 0, getString(R.string.menu_status), 0));
        }

        AppCompatSpinner menuSelect = settingsView.findViewById(R.id.sett_menuSelect);
        menuSelect.setAdapter(selectionAdapter);
        menuSelect.setOnItemSelectedListener(new MenuSelectListener());
    }

    // Shows the backlight timeout as days, hours, minutes and seconds, or "-" when there is none
    public final void updateBacklightTimeText(int progress) {
        // Positions past the end of the table show "-". A value of zero gives an empty result and
        // a negative value skips the formatting, so both also show "-".
        int[] times = FileTypes.backlightTimes;
        String text = "-";
        if (progress < times.length) {
            long millis = times[progress];
            if (millis >= 0L) {
                // The units are found by integer division, and each unit below is the remainder of
                // the next one up. Example: 5400000 ms gives 5400 s, 90 min and 1 h, so the text
                // is 1 hour plus 30 minutes with no seconds.
                long totalSeconds = millis / 1000L;
                long totalMinutes = totalSeconds / 60L;
                long totalHours = totalMinutes / 60L;
                long days = totalHours / 24L;
                String formatted;
                // Parts that come out as zero are left out, and a single space is put between the
                // parts that remain.
                if (days > 0L) {
                    formatted = String.valueOf(days).concat(FileTypes.daySuffix);
                } else {
                    formatted = "";
                }
                long hours = totalHours % 24L;
                if (hours > 0L)
                    formatted = formatted.concat(formatted.isEmpty() ? "" : " ").concat(String.valueOf(hours).concat(FileTypes.hourSuffix));
                long minutes = totalMinutes % 60L;
                if (minutes > 0L)
                    formatted = formatted.concat(formatted.isEmpty() ? "" : " ").concat(String.valueOf(minutes).concat(FileTypes.minuteSuffix));
                long seconds = totalSeconds % 60L;
                if (seconds > 0L)
                    formatted = formatted.concat(formatted.isEmpty() ? "" : " ").concat(String.valueOf(seconds).concat(FileTypes.secondSuffix));
                if (!formatted.isEmpty()) text = formatted;
            }
            this.backlightTimeText.setText(text);
        } else {
            this.backlightTimeText.setText("-");
        }
    }

    /**
     * True selects the daily label and false selects the night label for the manual row.
     */
    public final void updateNightModeText(boolean nightModeDayNight) {
        TextView manualNightMode = settingsView.findViewById(R.id.sett_manual_nightMode);
        manualNightMode.setText(getString(nightModeDayNight ? R.string.sett_manual_dayily : R.string.sett_manual_night));
    }

    // The orders confirmation row is always hidden
    public final void updateOrdersConfirmationVisibility() {
        // Reads the orders permission, but the visibility set below does not depend on it.
        View ordersConfirmationLay = settingsView.findViewById(R.id.sett_reqOrdersConfirmation_lay);
        AppSettings s = AtraxKT.serverConfig.getStandbyDriver();
        boolean ordersAccessEnabled = s.permissions.ordersEnabled;
        ordersConfirmationLay.setVisibility(View.GONE);
    }

    /**
     * Linear search for the item whose key equals s.startScreen. On a match the tag is set before
     * the selection, so MenuSelectListener sees equal positions and does not launch that screen
     * again.
     */
    public final boolean selectStartScreen(AppSettings s, AppCompatSpinner menuSelect) {
        for (int i = 0; i < menuSelect.getAdapter().getCount(); i++)
            if (((DrawerMenuAdapter.MenuItem2) menuSelect.getAdapter().getItem(i)).key.equals(s.startScreen)) {
                menuSelect.setTag(i);
                menuSelect.setSelection(i);
                return true;
            }
        // No item matches, which includes an empty adapter or a null startScreen; the selection
        // and tag are left unchanged.
        return false;
    }

    /**
     * Starts, on a worker thread, the root check that applies the firewall rules only when root
     * access is available (ActivityActionTask 13).
     */
    public final void applySettings(Context context) {
        new Thread(new ActivityActionTask(this, context, 13)).start();
    }

    /**
     * Runs commands[0] (the su shell) and writes commands[1] to its input. True only when the
     * shell could be started and ended with exit code 0, which needs root access.
     */
    public final boolean checkBinaries(String[] commands) {
        try {
            // Needs at least two elements in commands; a shorter array throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            Process process = Runtime.getRuntime().exec(commands[0]);
            // The bytes use the platform default charset. Closing the stream ends the process
            // input, so a shell that reads commands until end of input can exit and waitFor can
            // return.
            try (OutputStream os = process.getOutputStream()) {
                os.write(commands[1].getBytes());
                os.flush();
            }
            return process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            // A failure to start the process, a failed write, or an interrupt while waiting all
            // count as no root access.
            return false;
        }
    }
}
