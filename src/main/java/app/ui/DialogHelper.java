/*
 * Builds and shows the app's custom dialogs from layouts, with tinted icons, buttons hidden by a
 * null text, and buttons that dismiss by default. The public show methods check the context and
 * hand a task to runOnMainThread. The tasks then call showCustomAlert or the shared steps
 * createDialog, tryInflate, setButtonText and setButtonClickListener, which all work through the
 * dialog and dialogView fields. Each builder must call createDialog, then tryInflate, then
 * setContentView, and must show the dialog before setting its cancel flags. Several wrappers
 * reorder their arguments before passing them on, so a parameter's name does not always tell which
 * button it ends up on.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.HashMap;

import pl.renrovel.atrax_kt_mobile.R;
import androidx.core.content.ContextCompat;

/**
 * Holds the state of one dialog at a time: each createDialog call replaces dialog and each
 * inflation replaces dialogView, so a builder that is reused loses its handle to the earlier
 * dialog.
 */
public final class DialogHelper {

    /**
     * Null until createDialog runs; dismiss() and DismissClickListener read it without a null
     * check.
     */
    public Dialog dialog;

    /**
     * Replaced on every tryInflate call. The builders look up text views and buttons in it after
     * show(), so those lookups always refer to the most recently inflated layout.
     */
    public View dialogView;

    public int dialogType;

    /**
     * Read only by showCustomListDialog; false by default, which keeps the window width from the
     * theme.
     */
    public boolean fullWidth;

    public static final HashMap cache = new HashMap();

    /**
     * Checks the context on the calling thread, then builds the dialog inside the task on the main
     * thread.
     */
    public final void showCancelableDialog(final Context context, final String msg, final boolean manual, final String title, final View.OnClickListener yesListener, final DialogInterface.OnCancelListener cancelListener) {
        if(isContextInvalid(context)) {
            return;
        } else {
            // Arguments keep their order into CancelableDialogTask: msg becomes the message,
            // manual decides whether the back key cancels, title labels the single button and
            // yesListener is its action. So title is button text here, not a heading.
            runOnMainThread(new CancelableDialogTask(this, context, msg, manual, title, yesListener, cancelListener));
        }
    }

    public final void showMessageDialog(final Context context, final String msg, final View.OnClickListener leftListener, final View.OnClickListener rightListener, final View.OnClickListener neutralListener) {
        if(isContextInvalid(context)) {
            return;
        } else {

            runOnMainThread(new SignatureDialogTask(this, context, msg, leftListener, rightListener, neutralListener));
        }
    }

    public final void showSingleButtonDialog(final Context context, final String msg, final View.OnClickListener yesListener) {
        if (isContextInvalid(context)) {
            return;
        } else {
            // msg ends up as the bold header of the note-with-attachments dialog, not as body
            // text, and yesListener is bound to that dialog's accept view.
            runOnMainThread(new SingleButtonDialogTask(this, context, msg, yesListener));
        }
    }

    public final void showListDialog(final Context context, final BaseAdapter adapter, final boolean searchEnable, final String title, final AdapterView.OnItemClickListener onItemClick) {
        if(isContextInvalid(context)) {
            return;
        } else {
            // Unlike showActivityListDialog, the layout here is fixed to alertdialog_customlist,
            // and the task gets 1 as its last argument where the activity variant passes 0.
            runOnMainThread(
                new ItemClickTask(
                        this,
                        context,
                        R.layout.alertdialog_customlist,
                        adapter,
                        searchEnable,
                        title,
                        onItemClick,
                        1));
        }
    }

    public final void showActivityListDialog(final Activity activity, final int layout, final BaseAdapter adapter, final boolean iconType, final String context, final AdapterView.OnItemClickListener onItemClick) {
        // These two checks match what isContextInvalid does for an activity: a null or finishing
        // activity shows nothing.
        if(activity == null) {
            return;
        }
        if(activity.isFinishing()) {
            return;
        }
        runOnMainThread(
                new ItemClickTask(
                        this,
                        activity,
                        layout,
                        adapter,
                        iconType,
                        context,
                        onItemClick,
                        0
                )
        );
    }

    /**
     * Needs a dialog to have been created first, and acts only on the most recently created one.
     */
    public final void dismiss() {
        dialog.dismiss();
    }

    public final void showActivityDialog(Activity activity, String msg, int image, boolean manual,
                                          boolean showNeutralBtn, String neutralBtn, String okBtn, View.OnClickListener yesListener, View.OnClickListener noListener, View.OnClickListener onDismiss) {

        // Traced through showDetailedDialog, DetailedDialogTask and showCustomAlert, the two swaps
        // cancel out. The positive button shows neutralBtn and runs yesListener, and the negative
        // button shows okBtn and runs noListener. manual sets back-key cancelling, showNeutralBtn
        // sets outside-touch cancelling, and onDismiss becomes the neutral image button's click
        // listener.
        if (activity != null && !activity.isFinishing()) {
            // Shown without a title; texts and the first two listeners are passed in swapped order
            showDetailedDialog(activity, null, msg, image, manual, showNeutralBtn, okBtn, neutralBtn, noListener, yesListener, onDismiss);

        }
    }

    public final void showDetailedDialog(final Context context, final String detail, final String title, final int image, final boolean manual, final boolean showNeutralBtn, final String neutralBtn, final String okBtn,
                                          final View.OnClickListener yesListener, final View.OnClickListener noListener, final View.OnClickListener onDismissListener) {
        if(isContextInvalid(context)) {
                return;
        } else {
            // When called directly, detail becomes the bold title and title the message. okBtn
            // labels the positive button, which runs noListener, and neutralBtn labels the
            // negative button, which runs yesListener. manual and showNeutralBtn become the
            // back-key and outside-touch cancel flags.
            runOnMainThread(new DetailedDialogTask(
                    this,
                    context,
                    detail,
                    title,
                    image,
                    manual,
                    showNeutralBtn,
                    neutralBtn,
                    okBtn,
                    yesListener,
                    noListener,
                    onDismissListener));
        }
    }

    public final void showFullDialog(final Context context, final int icon, final int title, final boolean manual, final boolean showNeutralBtn, final String neutralBtn,
                                  final String rightBtn, final View.OnClickListener leftListener, final View.OnClickListener rightListener, final DialogInterface.OnShowListener strongManual) {
        runOnMainThread(new DialogShower(this, context, icon, title, manual, showNeutralBtn, neutralBtn, rightBtn, leftListener, rightListener, strongManual));
    }

    public final void showCustomDialog(final Context context, final String title, final String msg, final int image, final boolean manual,
                                    final boolean showNeutralBtn, final String neutralBtn, final String okBtn,
                                    final View.OnClickListener yesListener, final View.OnClickListener noListener, final View.OnClickListener onDismissListener) {
        // After the swap below, the positive button shows neutralBtn and runs yesListener, and the
        // negative button shows okBtn and runs noListener; title is the bold heading and msg the
        // message.
        if(isContextInvalid(context)) {
            return;
        } else {
            // Button texts and the first two listeners are passed in swapped order
            showDetailedDialog(context, title, msg, image, manual, showNeutralBtn, okBtn, neutralBtn, noListener, yesListener, onDismissListener);
        }
    }

    /**
     * Builds views directly instead of going through runOnMainThread, so it must be called on the
     * main thread.
     */
    public final void showCustomAlert(final Context context, final String title, final String msg, final int image,
                                       final boolean showNeutralBtn, final boolean canceledOnTouchOutside, final boolean neutralBtn, final String mode,
                                       final String okBtn, final View.OnClickListener positiveListener, final View.OnClickListener negativeListener,
                                       final View.OnClickListener customview, final boolean yesListener) {
        // Parameters by their use below: showNeutralBtn is the back-key cancel flag, neutralBtn
        // picks the frameless positive button, mode and okBtn are the positive and negative button
        // texts, customview is the neutral button's listener, and yesListener switches on the
        // overlay window.
        if(isContextInvalid(context)) {
            return;
        } else {
            // The title bar is always removed and the window background made transparent for this
            // alert, whether or not it becomes an overlay.
            createDialog(context, 0, true);

            // Show as a system overlay window
            if (yesListener) {
                // The theme is applied to the context before inflation so that the inflated views
                // pick up appTheme.
                context.getTheme().applyStyle(R.style.appTheme, true);
                // Before API 26 the overlay type is TYPE_SYSTEM_ALERT; from API 26 on, apps must
                // use TYPE_APPLICATION_OVERLAY. Either type needs the overlay permission to be
                // granted.
                dialog.getWindow().setType(Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                // The custom animation style is applied only to overlay windows; a dialog in an
                // activity window keeps its theme's animations.
                dialog.getWindow().getAttributes().windowAnimations = R.style.customAlertStyle;
            }

            int layout = R.layout.alertdialog_customview;
            // If inflation gives no view, the dialog has already been created but is never shown.
            if (tryInflate(context, layout))
                return;

            dialog.setContentView(dialogView);

            // Checked again just before show(), because the activity may have started finishing
            // since the first check, and showing a dialog for a finishing activity fails.
            if(isContextInvalid(context)) {
                return;
            } else {
                dialog.show();
            }

            // These flags are set after show() and take effect while the dialog is open.
            dialog.setCancelable(showNeutralBtn);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

            // The view is cast to AppCompatTextView, so the layout's dialog_message must be one or
            // the cast throws.
            TextView descr = (AppCompatTextView)dialogView.findViewById(R.id.dialog_message);
            descr.setGravity(Gravity.CENTER);
            descr.setText(msg);
            Button view;

            // A null or empty title leaves the bold title view at whatever visibility the layout
            // gives it.
            if(title != null && !title.isEmpty()) {
                AppCompatTextView boldTitle = (AppCompatTextView)dialogView.findViewById(R.id.dialog_boldTitle);
                boldTitle.setText(title);
                boldTitle.setVisibility(View.VISIBLE);
            }

            // applyIconType both sets the drawable and returns the tint, so it has to run before
            // the filter is built. SRC_ATOP paints the colour only where the icon is opaque.
            if(image != 0) {
                ImageView imgDialog = (ImageView)dialogView.findViewById(R.id.dialog_image);
                imgDialog.setVisibility(View.VISIBLE);
                imgDialog.setColorFilter(new PorterDuffColorFilter(applyIconType(context, image, imgDialog), PorterDuff.Mode.SRC_ATOP));
            }

            // One dismiss listener is shared by every button that has no listener of its own.
            DismissClickListener onDismissListener = new DismissClickListener();
            AppCompatImageButton neutralButton = (AppCompatImageButton) dialogView.findViewById(R.id.dialog_neutral_btn);
            Button noFrameButton = (Button) dialogView.findViewById(R.id.dialog_positive_btn_noFrame);
            Button okButton = (Button) dialogView.findViewById(R.id.dialog_positive_btn);
            Button cancelButton = (Button) dialogView.findViewById(R.id.dialog_negative_btn);

            // The positive action uses either the frameless or the framed button
            if (neutralBtn) {
                // In the frameless case the framed button is hidden outright, so it stays gone
                // whatever the positive text is.
                noFrameButton.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.GONE);
                view = noFrameButton;
            } else {
                noFrameButton.setVisibility(View.GONE);
                // In the framed case okButton's visibility is left to setButtonText, so a null
                // positive text hides it too.
                view = okButton;
            }

            // A null text hides the button, so a null mode or okBtn removes that button from the
            // layout.
            setButtonText(mode, view);
            setButtonText(okBtn, cancelButton);
            view.setOnClickListener(positiveListener);
            cancelButton.setOnClickListener(negativeListener);
            // These calls override the plain setOnClickListener calls above. A null listener
            // becomes dismiss-only, while a non-null listener does not dismiss the dialog unless
            // it does so itself.
            setButtonClickListener(positiveListener, view, onDismissListener);
            setButtonClickListener(negativeListener, cancelButton, onDismissListener);
            // The neutral image button gets customview, or dismisses when that is null. Its
            // visibility is never changed here, so the layout decides whether it shows.
            setButtonClickListener(customview, neutralButton, onDismissListener);

        }
    }

    /**
     * The back button is always hidden. The positive button either runs noListener or only
     * dismisses.
     */
    public final void showCustomListDialog(final Context context, final int layout, final BaseAdapter adapter, final int image,
                                            final boolean altTheme, final boolean searchEnable,
                                            final boolean showNeutralBtn, final String neutralBtn, final AdapterView.OnItemClickListener yesListener,
                                            final View.OnClickListener noListener) {
        if(isContextInvalid(context)) {
            return;
        } else {

            if (altTheme) {
                // Only the alternate theme removes the title bar and gets a transparent window
                // background.
                createDialog(context, R.style.customDialogTheme2, true);
            } else {
                // No window feature is requested here, so the title and window background are
                // whatever customDialogTheme defines.
                createDialog(context, R.style.customDialogTheme, false);
            }

            if (tryInflate(context, layout))
                return;

            ListView listView = dialogView.findViewById(R.id.customList);
            // If the layout has no customList view, the method returns without showing the dialog.
            if (listView == null) {
                return;
            }

            // Without an item listener, tapping a row does nothing.
            if(yesListener != null) {
                listView.setOnItemClickListener(yesListener);
            }

            listView.setAdapter(adapter);
            // Text filtering is turned off, so typed keys do not narrow the adapter's rows.
            listView.setTextFilterEnabled(false);
            dialog.setContentView(dialogView);
            // The attributes are copied before show() but applied after it, so the width change
            // replaces what show() sets up.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            if(fullWidth) {
                // -1 is MATCH_PARENT, which stretches the window to the screen width.
                params.width = -1;
            }

            if(isContextInvalid(context)) {
                return;
            } else {
                dialog.show();
            }

            // searchEnable decides whether the back key cancels the dialog, and showNeutralBtn
            // decides whether a touch outside it cancels it.
            dialog.setCancelable(searchEnable);
            dialog.setCanceledOnTouchOutside(showNeutralBtn);
            dialog.getWindow().setAttributes(params);

            // Image 0 leaves both the icon and its separator line at the layout's visibility. Any
            // other code shows both, even a code that applyIconType does not map.
            if(image != 0) {
                ImageView icon = (ImageView)dialogView.findViewById(R.id.dialog_image);
                icon.setVisibility(View.VISIBLE);
                icon.setColorFilter(new PorterDuffColorFilter(applyIconType(context, image, icon), PorterDuff.Mode.SRC_ATOP));
                View iconLine = dialogView.findViewById(R.id.dialog_image_line);
                iconLine.setVisibility(View.VISIBLE);
            }

            DismissClickListener onDismissListener = new DismissClickListener();

            Button okButton = (Button) dialogView.findViewById(R.id.dialog_positive_btn);
            Button backButton = (Button) dialogView.findViewById(R.id.dialog_negative_btn);
            // neutralBtn labels the positive button. A null text hides it, and since the back
            // button is hidden too, the dialog can then be closed only through the two cancel
            // flags or the item listener.
            setButtonText(neutralBtn, okButton);
            setButtonText(null, backButton);
            // A non-null noListener replaces dismissal on that button, so it has to close the
            // dialog itself if it should.
            setButtonClickListener(noListener, okButton, onDismissListener);
        }
    }

    /**
     * Returns true when inflation failed, so callers stop on true. The string is the standard
     * layout-inflater service name. The view is inflated without a parent.
     */
    public final boolean tryInflate(Context context, int layout) {
        // The cast throws if the service is not a LayoutInflater. Because no parent is given, the
        // layout root's width and height attributes are not resolved here.
        Object dialogLayout = context.getSystemService("layout_inflater");
        dialogView = ((LayoutInflater) dialogLayout).inflate(layout, null, false);
        return dialogView == null;
    }

    /**
     * Accepts any object; anything that is not a View, including null, is ignored.
     */
    public final void setButtonClickListener(View.OnClickListener yesListener, Object okBtn, DismissClickListener dismissListener) {
        // A view missing from the layout arrives here as null and is skipped.
        if (okBtn == null) {
            return;
        }

        // Without a listener the button just dismisses the dialog
        if (yesListener == null) {
            // Button and AppCompatImageButton are both Views, so the last branch would cover them
            // too. The earlier checks only narrow the cast.
            if (okBtn instanceof Button) {
                ((Button) okBtn).setOnClickListener(dismissListener);
            } else if (okBtn instanceof AppCompatImageButton) {
                ((AppCompatImageButton) okBtn).setOnClickListener(dismissListener);
            } else if (okBtn instanceof View) {
                ((View) okBtn).setOnClickListener(dismissListener);
            } else {
                return;
            }
        } else {
            // setOnClickListener replaces any listener the view already had, including one the
            // caller set just before.
            if (okBtn instanceof Button) {
                ((Button) okBtn).setOnClickListener(yesListener);
            } else if (okBtn instanceof AppCompatImageButton) {
                ((AppCompatImageButton) okBtn).setOnClickListener(yesListener);
            } else if (okBtn instanceof View) {
                ((View) okBtn).setOnClickListener(yesListener);
            } else {
                return;
            }
            return;
        }
    }

    /**
     * A null text hides the button with GONE, so it takes up no space. Any non-null text, even an
     * empty one, makes it visible.
     */
    public final void setButtonText(String msg, Button button) {

        // A button missing from the layout is null and is left alone.
        if (button != null) {

            if (msg != null) {
                button.setText(msg);
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the builder's dialog field at click time, not at creation. If the builder has since
     * made another dialog, this closes the newer one.
     */
    public final class DismissClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            // DialogHelper.this ties the listener to the builder it was created from, which is why
            // the tasks create it with owner.new rather than a plain new.
            DialogHelper.this.dialog.dismiss();
        }
    }

    public final void showSimpleDialog(final Context context, final int icon, final String title, final boolean manual,
                                        final String rightBtn, final View.OnClickListener yesListener,
                                        final DialogInterface.OnShowListener leftListener) {

        if(isContextInvalid(context)) {
            return;
        } else {
            runOnMainThread(new DialogShower2(this, context, icon, title, manual, rightBtn, yesListener, leftListener));
        }
    }

    /**
     * Because each dialog's state lives in fields, a fresh builder per dialog keeps dialogs from
     * replacing each other.
     */
    public static DialogHelper create() {
        return new DialogHelper();
    }

    /**
     * Only null contexts and finishing activities are rejected; any other non-null context counts
     * as valid.
     */
    public final boolean isContextInvalid(Context context) {
        // A non-activity context such as a service passes whenever it is non-null, which lets
        // TwoButtonDialogTask reach its overlay path from a service.
        if(context instanceof Activity) {
            Activity activity = (Activity)context;
            if(activity.isFinishing()) {

                return true;
            }
        } else if(context == null) {

            return true;
        }

        return false;
    }

    public final void showOptionDialog(final Context context, final int mainIcon, final int title, final String msg, final int optionIcon, final boolean manual, final boolean clickEnable, final String middleIcon, final String rightIcon, final View.OnClickListener leftIcon) {
        if(isContextInvalid(context)) {
            return;
        } else {
            runOnMainThread(new DialogRunnable(this, context, mainIcon, title, msg, optionIcon, manual, clickEnable, middleIcon, rightIcon, leftIcon));
        }
    }

    /**
     * Traced through TwoButtonDialogTask and showCustomAlert, the positive button ends up with
     * neutralBtn as its text and runs yesListener. The negative button shows secondBtn and runs
     * noListener, and onDismissListener becomes the neutral image button's listener.
     */
    public final void showTwoButtonDialog(final Context context, final String title, final String msg, final int image, final String neutralBtn,
                                       final String secondBtn, final View.OnClickListener yesListener , final View.OnClickListener noListener, View.OnClickListener onDismissListener) {
        if(isContextInvalid(context)) {
            return;
        } else {
            // Button texts and the first two listeners are passed in swapped order
            runOnMainThread(new TwoButtonDialogTask(this, context, title, msg, image, secondBtn, neutralBtn, noListener, yesListener, onDismissListener));
        }
    }

    /**
     * On the main thread the task runs synchronously before this returns. From any other thread it
     * is posted, so the dialog appears later and the caller cannot rely on it being shown yet.
     */
    public final void runOnMainThread(Runnable runnable) {
        // Comparing loopers tells whether this is the UI thread. A thread without a looper gets
        // null from myLooper and so always posts.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // A new Handler on the main looper is created for each call; tasks posted from one
            // thread run in the order they were posted.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }

    /**
     * Must be called before setContentView, because window features can only be requested before
     * content is added.
     */
    public final void createDialog(Context context, int theme, boolean showTitle) {
        // Theme 0 makes the Dialog use the context's default dialog theme.
        dialog = new Dialog(context, theme);
        dialog.setOnDismissListener(new DialogDismissListener(this));
        if (showTitle) {
            // Feature 1 is Window.FEATURE_NO_TITLE.
            dialog.requestWindowFeature(1);
            // Color 0 is fully transparent ARGB, so only the layout's own background is drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    /**
     * Maps codes 1 to 4 to an icon and a color resource. For example, 3 sets ic_alert and resolves
     * color3 to use as the tint.
     */
    public final int applyIconType(Context context, int image, ImageView image1) {
        // color holds a resource id inside the switch and is turned into an ARGB value only at the
        // end, for use as the filter colour.
        int color;
        switch(image) {
            case 1:
                image1.setImageResource(R.drawable.ic_question);
                color = R.color.color2;
                break;
            case 2:
                image1.setImageResource(R.drawable.ic_info);
                color = R.color.yellow;
                break;
            case 3:
                image1.setImageResource(R.drawable.ic_alert);
                color = R.color.color3;
                break;
            case 4:
                image1.setImageResource(R.drawable.ic_check_circle);
                color = R.color.green2;
                break;
            // Any other code leaves the image unchanged and returns 0 as the filter color.
            default:
                // Returning here skips the colour lookup, so an unknown code never reaches
                // getColor.
                return 0;
        }
        // ContextCompat.getColor resolves the resource against the context's theme where the
        // platform supports it.
        return ContextCompat.getColor(context, color);
    }

    /**
     * Builds the standard message dialog (alertdialog_customview) on the main thread: an optional
     * bold title, the message, an optional icon code (see applyIconType) and up to three buttons.
     * A null button text hides that button; a button without a listener only dismisses.
     */
    public static final class DetailedDialogTask implements Runnable {
        public final DialogHelper owner;
        public final Context context;
        public final String title;
        public final String message;
        public final int image;
        /**
         * Passed on as showCustomAlert's showNeutralBtn argument, which is the back-key cancel
         * flag.
         */
        public final boolean cancelable;
        public final boolean canceledOnTouchOutside;
        public final String negativeText;
        public final String positiveText;
        public final View.OnClickListener negativeListener;
        public final View.OnClickListener positiveListener;
        public final View.OnClickListener neutralListener;

        public DetailedDialogTask(DialogHelper owner, Context context, String title, String message, int image,
                                  boolean cancelable, boolean canceledOnTouchOutside, String negativeText, String positiveText,
                                  View.OnClickListener negativeListener, View.OnClickListener positiveListener,
                                  View.OnClickListener neutralListener) {
            this.owner = owner;
            this.context = context;
            this.title = title;
            this.message = message;
            this.image = image;
            this.cancelable = cancelable;
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            this.negativeText = negativeText;
            this.positiveText = positiveText;
            this.negativeListener = negativeListener;
            this.positiveListener = positiveListener;
            this.neutralListener = neutralListener;
        }

        /**
         * positiveText fills showCustomAlert's mode slot and so labels the positive button.
         * negativeText fills okBtn and labels the negative one, and neutralListener becomes the
         * neutral image button's listener.
         */
        @Override
        public final void run() {
            // The framed positive button, in the activity's own window.
            owner.showCustomAlert(context, title, message, image, cancelable, canceledOnTouchOutside, false, positiveText,
                    negativeText, positiveListener, negativeListener, neutralListener, false);
        }
    }

    /**
     * Message dialog that may be shown from a context that is not an activity (a service or a
     * receiver): there it is shown as an application overlay window through showCustomAlert.
     * The back key and outside touches do not close it, so one of its buttons has to.
     */
    public static final class TwoButtonDialogTask implements Runnable {
        public final DialogHelper owner;
        public final Context context;
        public final String title;
        public final String message;
        public final int image;
        public final String negativeText;
        public final String positiveText;
        public final View.OnClickListener negativeListener;
        public final View.OnClickListener positiveListener;
        public final View.OnClickListener neutralListener;

        public TwoButtonDialogTask(DialogHelper owner, Context context, String title, String message, int image,
                                   String negativeText, String positiveText, View.OnClickListener negativeListener,
                                   View.OnClickListener positiveListener, View.OnClickListener neutralListener) {
            this.owner = owner;
            this.context = context;
            this.title = title;
            this.message = message;
            this.image = image;
            this.negativeText = negativeText;
            this.positiveText = positiveText;
            this.negativeListener = negativeListener;
            this.positiveListener = positiveListener;
            this.neutralListener = neutralListener;
        }

        @Override
        public final void run() {
            // The framed positive button is used, and the texts and listeners fill
            // showCustomAlert's slots in the same way as in DetailedDialogTask.
            owner.showCustomAlert(context, title, message, image, false, false, false, positiveText, negativeText,
                    positiveListener, negativeListener, neutralListener, !(context instanceof Activity));
        }
    }

    /**
     * Message dialog with a single button labelled buttonText (hidden when null) that runs
     * buttonListener, or only dismisses without one; cancelListener runs when the dialog is
     * cancelled, which the back key does only when cancelable is set.
     */
    public static final class CancelableDialogTask implements Runnable {
        public final DialogHelper owner;
        public final Context context;
        public final String message;
        public final boolean cancelable;
        public final String buttonText;
        public final View.OnClickListener buttonListener;
        public final DialogInterface.OnCancelListener cancelListener;

        public CancelableDialogTask(DialogHelper owner, Context context, String message, boolean cancelable,
                                    String buttonText, View.OnClickListener buttonListener,
                                    DialogInterface.OnCancelListener cancelListener) {
            this.owner = owner;
            this.context = context;
            this.message = message;
            this.cancelable = cancelable;
            this.buttonText = buttonText;
            this.buttonListener = buttonListener;
            this.cancelListener = cancelListener;
        }

        @Override
        public final void run() {
            // Checked again because, when the show method was called off the main thread, this
            // runs later and the activity may have started finishing in the meantime.
            if (owner.isContextInvalid(context)) {
                return;
            }
            // Built on the owner's fields in the same way as showCustomAlert, but with one button
            // and a cancel listener, which showCustomAlert never sets.
            owner.createDialog(context, 0, true);
            if (owner.tryInflate(context, R.layout.alertdialog_customview)) {
                return;
            }
            owner.dialog.setContentView(owner.dialogView);
            // The cancel listener is attached before show(), so it is in place for any cancel once
            // the dialog is visible.
            owner.dialog.setOnCancelListener(cancelListener);
            if (owner.isContextInvalid(context)) {
                return;
            }
            owner.dialog.show();
            owner.dialog.setCancelable(cancelable);
            owner.dialog.setCanceledOnTouchOutside(false);

            TextView descr = (AppCompatTextView) owner.dialogView.findViewById(R.id.dialog_message);
            descr.setGravity(Gravity.CENTER);
            descr.setText(message);

            DismissClickListener dismissListener = owner.new DismissClickListener();
            Button noFrameButton = (Button) owner.dialogView.findViewById(R.id.dialog_positive_btn_noFrame);
            Button okButton = (Button) owner.dialogView.findViewById(R.id.dialog_positive_btn);
            Button cancelButton = (Button) owner.dialogView.findViewById(R.id.dialog_negative_btn);
            // The frameless button is hidden directly and the framed positive one through a null
            // text. That leaves the negative-position button as the only button the dialog shows.
            if (noFrameButton != null) {
                noFrameButton.setVisibility(View.GONE);
            }
            owner.setButtonText(null, okButton);
            owner.setButtonText(buttonText, cancelButton);
            owner.setButtonClickListener(buttonListener, cancelButton, dismissListener);
        }
    }

    /**
     * Note dialog with attachments (alertdialog_attach_note_file): shows title in its header and
     * binds buttonListener to its accept button (stageAccept), which does not dismiss by itself.
     * Callers fill the note field, the attachment counters and the step labels afterwards through
     * dialogView, so it has to be called on the main thread.
     */
    public static final class SingleButtonDialogTask implements Runnable {
        public final DialogHelper owner;
        public final Context context;
        public final String title;
        public final View.OnClickListener buttonListener;

        public SingleButtonDialogTask(DialogHelper owner, Context context, String title, View.OnClickListener buttonListener) {
            this.owner = owner;
            this.context = context;
            this.title = title;
            this.buttonListener = buttonListener;
        }

        @Override
        public final void run() {
            if (owner.isContextInvalid(context)) {
                return;
            }
            // No window feature is requested, so the title and background come from
            // customDialogTheme, unlike the alert builders.
            owner.createDialog(context, R.style.customDialogTheme, false);
            if (owner.tryInflate(context, R.layout.alertdialog_attach_note_file)) {
                return;
            }
            owner.dialog.setContentView(owner.dialogView);
            if (owner.isContextInvalid(context)) {
                return;
            }
            owner.dialog.show();
            owner.dialog.setCancelable(true);
            owner.dialog.setCanceledOnTouchOutside(false);

            TextView titleView = owner.dialogView.findViewById(R.id.dialog_boldTitle);
            // Only a null title hides the header; an empty string keeps it visible and blank.
            if (title != null) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
            // The accept view is looked up by id when the listener is bound. If the layout lacks
            // it, setButtonClickListener receives null and binds nothing.
            owner.setButtonClickListener(buttonListener, owner.dialogView.findViewById(R.id.stageAccept), owner.new DismissClickListener());
        }
    }
}
