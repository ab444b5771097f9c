/*
 * Shows the status of a DDD read in a fragment and updates it from local broadcasts with the
 * action "ACTION_DDD_FILES". onCreateView inflates the layout and loads the last read time and
 * driver from per-login shared preferences into a ReadState. It then picks the starting screen
 * from the KioskScreen activity's locked and kiosk-active flags and the "dddReadingProgress"
 * argument, registers statusReceiver and checks for USB host support. statusReceiver switches the
 * views according to which extra an intent carries, and updateProgress turns a step count from 0
 * to 17 into a percentage. Tapping the reading area either asks whether to stop (when locked) or
 * ends kiosk mode; the receiver is unregistered in onDestroyView.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DddFilesFragment extends NightModeFragment {
    public static final int defaultIndex = 0;

    public TextView startStopButton;
    public TextView messageView;
    public ProgressBar progressBar;
    public TextView percentView;
    public RelativeLayout backgroundLayout;
    public LinearLayout readingLayout;
    public ImageView onOffIcon;
    /**
     * Shared JsonHelper instance; only its toServerTime is used here, to put the current time on
     * the same clock as the stored last read time.
     */
    public JsonHelper timeConverter;
    public ReadState readState;
    public View rootView;
    /**
     * Read from the "dddReadingProgress" argument, with -1 when the key is missing; it stays 0
     * when there is no arguments bundle at all.
     */
    public int readingProgress;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.rootView = inflater.inflate(R.layout.fragment_ddd_files, container, false);

        this.timeConverter = JsonHelper.InstanceHolder.instance;
        this.readState = new ReadState();
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A value other than -1 makes a locked activity reopen straight into the reading
            // screen at this step.
            this.readingProgress = arguments.getInt("dddReadingProgress", -1);
        }

        Context context = getContext();
        // Works on a local copy, so the preference loading below is skipped when there is no
        // context.
        ReadState readState = this.readState;
        if (context != null && readState != null) {
            AppSettings settings = AtraxKT.serverConfig.getStandbyDriver();
            // The preference file name comes from the standby driver's login plus its config
            // suffix, so each login keeps its own last read record.
            String sharedPreferencesName = settings.withConfigSuffix(settings.login);
            SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
            DataCodec codec = new DataCodec(4);
            // A stored 0, also the default, means no read has happened yet; the status panel is
            // then hidden further down.
            readState.lastReadTime = preferences.getLong("ddd_lastRead", 0);
            // The driver name is stored encoded and is decoded with DataCodec; a missing key
            // decodes from an empty string.
            readState.lastDriver = codec.decodeDefault(preferences.getString("ddd_lastDriver", ""));
        }

        if (getContext() != null) {
            // The receiver is registered before the views are looked up, but it only reaches them
            // through later broadcasts, after this method has filled the fields.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.statusReceiver, new IntentFilter("ACTION_DDD_FILES"));
            this.backgroundLayout = rootView.findViewById(R.id.ddd_background);
            this.percentView = rootView.findViewById(R.id.ddd_percent);
            this.startStopButton = rootView.findViewById(R.id.ddd_start_stop);
            this.messageView = rootView.findViewById(R.id.ddd_message);
            this.progressBar = rootView.findViewById(R.id.ddd_progress);
            this.readingLayout = rootView.findViewById(R.id.ddd_reading);
            this.onOffIcon = rootView.findViewById(R.id.ddd_onOff);
            // Scale of 100 matches the percentage that updateProgress computes.
            this.progressBar.setMax(100);
            this.readingLayout.setOnClickListener(new StopClickListener());

            // Locked with a known step means a read is still running, so it restores the reading
            // screen rather than one of the idle states.
            if (((KioskScreen) getActivity()).isLocked() && this.readingProgress != -1) {
                readingLayout.setEnabled(true);
                onOffIcon.setImageResource(R.drawable.ic_ddd_off);
                backgroundLayout.setBackgroundResource(R.drawable.ddd_background_on);
                messageView.setText(getString(R.string.reading_data));
                startStopButton.setText(getString(R.string.STOP_upperCase));
                startStopButton.setVisibility(View.VISIBLE);
                updateProgress(this.readingProgress);
                percentView.setVisibility(View.VISIBLE);
            } else if (((KioskScreen) getActivity()).isKioskActive()) {
                showReaderConnected();
            } else {
                showReaderMissing();
            }

            // With no recorded read there is nothing to show, so the whole status panel is removed
            // from the layout.
            if (readState.lastReadTime == 0) {
                RelativeLayout statusLayout = rootView.findViewById(R.id.ddd_status_view);
                statusLayout.setVisibility(View.GONE);
            } else {
                TextView readTimeView = rootView.findViewById(R.id.ddd_readTime);
                TextView daysAgoView = rootView.findViewById(R.id.ddd_readTimeDays);
                TextView driverNameView = rootView.findViewById(R.id.ddd_drvierName);
                // The non-breaking space keeps date and time on one line in the text view.
                readTimeView.setText(
                        DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss",
                                readState.lastReadTime).toString());
                driverNameView.setText(readState.lastDriver);
                // Integer division truncates, so partial days drop. Example: a difference of
                // 90,000,000 ms gives 90,000 s, then 25 h, then 1 day.
                long days = (timeConverter.toServerTime(System.currentTimeMillis()) - readState.lastReadTime)
                        / 1000 / 3600 / 24;
                // 0 days shows the today text. 1 builds "1 (" plus the single-day text plus ")".
                // Any other count, such as 3, uses the plural text in the same pattern.
                daysAgoView.setText(
                        days == 0
                                ? getString(R.string.ddd_today)
                                : String.format(
                                        "%d (".concat(getString(days == 1
                                                ? R.string.ddd_dayAgo
                                                : R.string.ddd_daysAgo))
                                                .concat(")"),
                                        days, Locale.getDefault()));
            }

            final RelativeLayout buttonLayout = rootView.findViewById(R.id.ddd_buttonLay);
            ViewTreeObserver observer = buttonLayout.getViewTreeObserver();
            // Squares the button area once its real size is known after the first layout pass.
            observer.addOnGlobalLayoutListener(new LayoutListener(buttonLayout));
        }

        // Runs after the views are set up, because on a device without USB host support it writes
        // to messageView and opens a dialog.
        checkUsbHost(true);

        return this.rootView;
    }

    /**
     * Only the first extra that matches in this chain is handled, so an intent that carries
     * several extras acts on the earliest one checked.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.hasExtra("dddReaderConnected")) {
                    if (intent.getBooleanExtra("dddReaderConnected", false)) {
                        showReaderConnected();
                    } else {
                        showReaderMissing();
                    }

                } else if (intent.hasExtra("dddConnecting")) {
                    DddFilesFragment.this.readingLayout.setEnabled(true);
                    DddFilesFragment.this.onOffIcon.setImageResource(R.drawable.ic_ddd_off);
                    DddFilesFragment.this.messageView.setText(getString(R.string.connecting));
                    DddFilesFragment.this.startStopButton.setText(getString(R.string.STOP_upperCase));
                    DddFilesFragment.this.startStopButton.setVisibility(View.VISIBLE);
                    updateProgress(0);
                    DddFilesFragment.this.percentView.setVisibility(View.GONE);

                } else if (intent.hasExtra("dddReadStart")) {
                    // A false value cancels the read start and falls back to the connected or
                    // missing screen, depending on whether kiosk mode is active.
                    if (intent.getBooleanExtra("dddReadStart", false)) {
                        DddFilesFragment.this.readingLayout.setEnabled(true);
                        DddFilesFragment.this.backgroundLayout.setBackgroundResource(R.drawable.ddd_background_on);
                        DddFilesFragment.this.messageView.setText(getString(R.string.reading_data));
                        updateProgress(0);
                        DddFilesFragment.this.percentView.setVisibility(View.VISIBLE);
                    } else {
                        if (getActivity() != null) {
                            if (((KioskScreen) getActivity()).isKioskActive()) {
                                showReaderConnected();
                            } else {
                                showReaderMissing();
                            }
                        }
                    }

                } else if (intent.hasExtra("dddFinishing")) {
                    // Disabled so the reading area ignores taps while the read is being finished.
                    DddFilesFragment.this.readingLayout.setEnabled(false);
                    DddFilesFragment.this.messageView.setText(getString(R.string.ddd_finishing));
                } else if (intent.hasExtra("dddRFinish")) {
                    DddFilesFragment.this.readingLayout.setEnabled(true);
                    DddFilesFragment.this.onOffIcon.setImageResource(R.drawable.ic_ddd_on);
                    DddFilesFragment.this.backgroundLayout.setBackgroundResource(R.drawable.ddd_background_on);
                    DddFilesFragment.this.messageView.setText(getString(R.string.ddd_readingSucess));
                    DddFilesFragment.this.startStopButton.setText(getString(R.string.START_upperCase));
                    DddFilesFragment.this.startStopButton.setVisibility(View.VISIBLE);
                    DddFilesFragment.this.percentView.setVisibility(View.GONE);
                    // Passing 17 fills the bar: 17 * 100 / 17 = 100.
                    updateProgress(17);

                } else if (intent.hasExtra("dddProgress")) {
                    // Integer.parseInt throws NumberFormatException for null as well as for
                    // non-numeric text, so either case keeps -1 and updateProgress ignores it.
                    int percent = -1;
                    try {
                        percent = Integer.parseInt(intent.getStringExtra("dddProgress"));
                    } catch (NumberFormatException e) {
                        // keeps -1, which leaves the progress unchanged
                    }
                    updateProgress(percent);
                }
            }
        }

    };

    /**
     * Handles taps on the reading area. What happens depends on whether the activity is currently
     * locked.
     */
    public final class StopClickListener implements View.OnClickListener {
        /**
         * Reference to the enclosing fragment, kept as a public field.
         */
        public final DddFilesFragment outer = DddFilesFragment.this;

        @Override
        public final void onClick(View v) {
            if (getActivity() != null) {
                // In the locked state a yes/no confirmation is shown; the answer is handled by
                // SignatureClickListener, built with this listener and the dialog.
                if (((KioskScreen) getActivity()).isLocked()) {
                    //if device is locked ask about stop
                    final DialogHelper dialog = new DialogHelper();
                    SignatureClickListener listener = new SignatureClickListener(this, dialog, 5);
                    dialog.showActivityDialog(getActivity(),
                            getString(R.string.ddd_stopReading), 1, false, false,
                            getString(R.string.btnYES_upperCase), getString(R.string.btnNO_upperCase), listener, null, null);
                } else {
                    //if not check usb otg feature and turns off kiosk mode
                    if (checkUsbHost(false)) {
                        ((KioskScreen) getActivity()).stopKiosk();
                    }
                }
            }
        }
    }

    /**
     * Returns true only when an activity is attached and the device reports the USB host feature.
     * Otherwise it returns false, and on a missing feature it also sets the message and, when
     * asked, shows a close-only dialog.
     */
    public final boolean checkUsbHost(boolean showDialog) {
        if (getActivity() == null) {
            return false;
        }
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            messageView.setText(getString(R.string.usg_otgNotSupported));
            if (showDialog) {
                final DialogHelper dialog = new DialogHelper();
                SignatureClickListener listener = new SignatureClickListener(this, dialog, 4);
                dialog.showActivityDialog(getActivity(), getString(R.string.usg_otgNotSupported), 2, true, false,
                        null, getString(R.string.btnCLOSE_upperCase), listener, listener, listener);
            }
            return false;
        }
        return true;
    }

    /**
     * Idle state with the reader attached: START is offered, the bar is empty and the percentage
     * is hidden.
     */
    public final void showReaderConnected() {
        this.readingLayout.setEnabled(true);
        this.onOffIcon.setImageResource(R.drawable.ic_ddd_on);
        this.backgroundLayout.setBackgroundResource(R.drawable.ddd_background_on);
        this.messageView.setText(getString(R.string.ddd_reader_connected));
        this.startStopButton.setText(getString(R.string.START_upperCase));
        this.startStopButton.setVisibility(View.VISIBLE);
        updateProgress(0);
        this.percentView.setVisibility(View.GONE);
    }

    /**
     * Idle state without a reader: the start/stop text is hidden but the reading area stays
     * enabled, so a tap still reaches StopClickListener.
     */
    public final void showReaderMissing() {
        this.readingLayout.setEnabled(true);
        this.onOffIcon.setImageResource(R.drawable.ic_ddd_off);
        this.backgroundLayout.setBackgroundResource(R.drawable.ddd_background_off);
        this.percentView.setVisibility(View.GONE);
        this.messageView.setText(getString(R.string.ddd_reader_missing_connect));
        this.startStopButton.setVisibility(View.GONE);
        updateProgress(0);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onCreateView so that broadcasts stop reaching views that
        // are being destroyed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.statusReceiver);
    }

    /**
     * Takes a step count where 17 means done and shows it as a percentage on the bar and in text;
     * -1 means no change.
     */
    public final void updateProgress(int seg) {
        if (seg == -1) {
            return;
        }
        // Integer math truncates. Example: step 5 gives 500 / 17 = 29, so the bar is set to 29 and
        // the text reads "29%".
        seg = seg * 100 / 17;
        this.progressBar.setProgress(seg);
        this.percentView.setText(String.valueOf(seg).concat("%"));
    }

    /**
     * After the first layout, makes the round start/stop button square: both sides take the
     * smaller of its measured width and height. Removes itself.
     */
    public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        public final View buttonLayout;

        public LayoutListener(View buttonLayout) {
            this.buttonLayout = buttonLayout;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed first so the resize below runs once; setLayoutParams starts another layout
            // pass that would otherwise call this again.
            buttonLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            int size = Math.min(buttonLayout.getWidth(), buttonLayout.getHeight());
            // A size of 0 means the view was not measured yet; because the listener is already
            // removed, no later retry happens.
            if (size <= 0) {
                return;
            }
            ViewGroup.LayoutParams params = buttonLayout.getLayoutParams();
            params.width = size;
            params.height = size;
            buttonLayout.setLayoutParams(params);
        }
    }

    /**
     * Inner class holds the state of DDD reading
     */
    public static final class ReadState {

        /**
         * The defaults match the "never read" values that onCreateView checks before showing the
         * status panel.
         */
        public ReadState() {
            this.lastReadTime = 0;
            this.lastDriver = "";
        }

        public long lastReadTime;
        public String lastDriver;
    }
}
