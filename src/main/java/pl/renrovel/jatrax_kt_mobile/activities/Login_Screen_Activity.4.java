package pl.renrovel.jatrax_kt_mobile.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;
import app.ui.ApiCallbacks;
import app.ui.AppHelper;
import app.ui.AppSettings;
import app.ui.InstallationId;
import app.ui.LogFiles;
import app.ui.LoginFlowHandler;
import app.ui.MapFragment;
import app.ui.MapSetup;
import app.ui.OverlayWidget;
import app.ui.SettingsFragment;
import app.ui.XiaomiPermissionChecker;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class Login_Screen_Activity extends BaseClass
        implements ApiCallbacks.LoginListener, ApiCallbacks.RodoListener{

    protected static final int PERM_REQUEST = 2;
    protected static final int DRAW_OVER_OTHER_APP_PERMISSION = 3;
    protected static final int XIAOMI_PERMISSIONS = 4;
    /**
     * onActivityResult tells requests apart only by code, so this value must stay distinct from 2,
     * 3 and 4.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 16061;
    public static final int USER_STEP_ID = 0;
    public static final int PSWD_STEP_ID = 1;
    private static final String SETTINGS_FILE = "common_cfg";
    private static final String LANGUAGE = "language";

    /**
     * Static, so it is shared by every instance and hasRequiredPermissions always checks against
     * the latest array stored here.
     */
    public static String[] cachedArgs; // holds permission request args

    public int driversCount;
    public int currentStep;

    // set once the overlay permission has been refused
    public static boolean overlayPermissionDenied;

    // flag to track if login process has been initiated
    public boolean loginInProgress;

    // set when the screen is closed because a permission was refused
    public boolean backgroundPermissionAsked;

    public ProgressDialog progressDialog;

    public AppHelper configStore;

    /**
     * Saves the selected language to settings
     */
    public final void saveLanguageSelection() {
        AppCompatSpinner langSpinner = findViewById(R.id.languageSelSpinner);
        // The spinner's tag holds the selected index. With no tag, nothing is saved.
        Object selectedIndex = langSpinner.getTag();

        if (selectedIndex != null) {
            int selectedIndexValue = (int) selectedIndex;
            String[] langCodes = getResources().getStringArray(R.array.languages_codes);
            AppSettings settings = AtraxKT.appSettingsHolder.getAppSettings();
            // The index must lie within languages_codes, or this lookup throws.
            settings.language = langCodes[selectedIndexValue];

            // The file name is built from the current login, so each login keeps its own language.
            configStore.saveStringPref(this, settings.withConfigSuffix(settings.login), LANGUAGE,
                    settings.language);
        }
    }

    /**
     * Starts the login flow by copying necessary files and initializing the map
     */
    public final void startLoginFlow() {
        // This is set first so that from here on the back button moves between steps instead of
        // exiting straight away.
        loginInProgress = true;

        // Ensure installation ID is loaded
        String id = InstallationId.getInstallationId();
        // A new installation ID is created only when none is loaded or it is empty.
        if (id == null || id.isEmpty()) {
            InstallationId installationId = new InstallationId();
            installationId.loadOrCreateId(this, LogFiles.internalDir);
        }

        // Initialize application settings
        SettingsFragment settings = new SettingsFragment();
        settings.applySettings(this);

        // Start map initialization tasks
        LoginFlowHandler actionAfter = new LoginFlowHandler(this, 1);
        int frameLayout = MapFragment.FRAME_LAYOUT;
        new MapSetup.MapCopyTask(this, actionAfter).execute();
    }

    /**
     * Displays a progress dialog with the given message
     */
    public final void showProgress(String message) {
        // Cancel any existing dialog
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(this);
        // The user cannot dismiss the dialog with back; it closes only through dismiss().
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * Checks if all required permissions are granted
     */
    public final boolean hasRequiredPermissions() {
        return ApiCallbacks.checkAllPermissions(this, cachedArgs);
    }

    /**
     * Handles the result of permission requests and completes login flow if all permissions granted
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle permission results
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == PERMISSIONS_REQUEST_CODE) {
                // If the initial permission request is denied, close the app
                if (!hasRequiredPermissions()) {
                    // A refused initial request closes the screen instead of asking again.
                    backgroundPermissionAsked = true;
                    this.finish();
                    return;
                }
                if (!checkSpecialPermissions()) {
                    return;
                }
            } else {
                // Check specific permission results
                if (requestCode == PERM_REQUEST && !Settings.System.canWrite(this) ||
                        requestCode == XIAOMI_PERMISSIONS && !new XiaomiPermissionChecker(this).isPopupOpAllowed()) {

                    // The && checks bind tighter than ||, so each request code is tested only
                    // against its own permission.
                    backgroundPermissionAsked = true;
                    this.finish();
                    return;
                }

                // Handle overlay permission
                if (!overlayPermissionDenied && requestCode == DRAW_OVER_OTHER_APP_PERMISSION) {
                    // The flag is static, so only the first overlay refusal in the process is
                    // counted.
                    if (!Settings.canDrawOverlays(this)) {
                        // Permission denied, update counter
                        overlayPermissionDenied = true;
                        // For example, a stored 0 becomes 1, and a stored 3 becomes 4 and is then
                        // capped back to 3.
                        int counter = configStore.getIntPref(this,
                                SETTINGS_FILE, "overlayPermDennyCounter",0
                        ) + 1;

                        // cap the counter at 3
                        if (counter > 3) {
                            counter = 3;
                        }

                        // Save the counter
                        configStore.saveIntPref(this,
                                SETTINGS_FILE, "overlayPermDennyCounter", counter
                        );
                    }

                    // Login continues even when the overlay was refused, as long as the special
                    // permissions pass.
                    if (!checkSpecialPermissions()) {
                        return;
                    }
                } else if (!checkSpecialPermissions()) {
                    return;
                }
            }

            // If all permissions are granted, proceed with login flow
            startLoginFlow();
        }
    }

    /**
     * Handles step completion during login process
     */
    @Override
    public final void onRequestStepDone(int step) {
        // After password step, check permissions and start login flow if all granted
        if (step == PSWD_STEP_ID && hasRequiredPermissions() && checkSpecialPermissions()) {
            // Login starts only after the password step, and only with every required and special
            // permission granted.
            startLoginFlow();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The floating widget stays hidden while this screen is in front.
        OverlayWidget.hideWidget(this);
    }

    /**
     * Animates the transition between login steps with smooth slide animations
     */
    public final void animateLoginLayout(final int toMode, boolean withAnim) {
        if (withAnim) {
            // Get reference to the layout for drivers list
            final LinearLayout layToAnimate = findViewById(R.id.loginLay);

            // Create outgoing animation
            ObjectAnimator animator = ObjectAnimator.ofFloat(layToAnimate, "translationX", -layToAnimate.getWidth());
            // The layout slides left by its own width over 200 ms before the new step is shown.
            animator.setDuration(200);
            animator.setInterpolator(new AccelerateInterpolator(1.0f));

            // Set animation listener to trigger incoming animation after outgoing completes
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // No action needed at start
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Update state and UI after outgoing animation completes
                    currentStep = toMode;
                    // The step changes only here, so while the outgoing slide runs, currentStep
                    // still holds the old step.
                    LinearLayout layToAnimate = findViewById(R.id.loginLay);
                    updateLoginMode(toMode);

                    // Start incoming animation
                    ObjectAnimator slideIn = ObjectAnimator.ofFloat(layToAnimate, "translationX", 0);
                    slideIn.setDuration(300);
                    slideIn.setInterpolator(new AccelerateInterpolator(1.0f));
                    slideIn.start();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    // No action needed on cancel
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    // No action needed on repeat
                }
            });

            animator.start();
        } else {
            // Direct transition without animation
            currentStep = toMode;
            updateLoginMode(toMode);
        }
    }

    @Override
    public final void onBackPressed() {
        // Handle initial login state
        if (!loginInProgress) {
            // Before login starts, back leaves the whole application.
            finish();
            AtraxKT.exitApplication();
            return;
        }

        // Handle list mode back navigation
        if (driversCount > 0 && currentStep == PSWD_STEP_ID) {
            // From the password step, back returns to user selection only when there are drivers
            // to choose from. Otherwise it exits.
            animateLoginLayout(USER_STEP_ID, true);
        } else {
            finish();
            AtraxKT.exitApplication();
        }
    }

    /**
     * Handles the result of runtime permission requests
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ApiCallbacks.handlePermissionResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Handles permission denial for login: marks the refusal and closes the screen.
     */
    @Override
    public final void onLoginDenied() {
        // A denial is handled the same way as a refused permission in onActivityResult.
        backgroundPermissionAsked = true;
        this.finish();
    }
}
