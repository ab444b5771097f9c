package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

/**
 * The floating widget drawn over other apps with the unread message and order counters. Its two
 * cards open the messages or orders screen, its close button asks whether to hide it. All window
 * work runs on the main thread; the "visible" flag in the {@code msgsOrdersWidget_cfg} prefs keeps
 * whether the driver wants it shown.
 */
public final class OverlayWidget {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static WindowManager windowManager;
    private static View widgetView;

    /** Prepares the window manager the widget is added to. */
    public static void attach(Context context) {
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /** Stores whether the widget should be shown. */
    public static void setVisible(Context context, boolean visible) {
        SharedPreferences.Editor editor = context.getSharedPreferences("msgsOrdersWidget_cfg", Context.MODE_PRIVATE).edit();
        editor.putBoolean("visible", visible);
        editor.apply();
    }

    /** Shows the widget, or refreshes its counters when it is already shown. */
    public static void showWidget(Context context, View.OnClickListener messagesListener,
                                  View.OnClickListener ordersListener, View.OnClickListener closeListener) {
        mainHandler.post(new ClickDispatchTask(context, messagesListener, ordersListener, closeListener));
    }

    /**
     * Builds (once) and updates the widget; runs on the main thread. dialogId is always 1, the
     * messages and orders widget. Without the overlay permission nothing is drawn.
     */
    public static void buildOverlay(Context context, int dialogId, View.OnClickListener messagesListener,
                                    View.OnClickListener ordersListener, View.OnClickListener closeListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            return;
        }
        if (windowManager == null) {
            attach(context);
        }
        int messages = AtraxKT.counters.getMessagesCounterList().size();
        int orders = AtraxKT.counters.getOrdersCounterList().size();
        // Nothing to report: the widget goes away until the next message or order.
        if (messages == 0 && orders == 0) {
            removeView();
            return;
        }
        if (widgetView == null) {
            View view = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.widget_msgs_orders, null);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.END;
            try {
                windowManager.addView(view, params);
            } catch (RuntimeException e) {
                LogFiles.logMessage("(OverlayWidget:addView) ", e);
                return;
            }
            widgetView = view;
        }
        View messagesCard = widgetView.findViewById(R.id.widget_messageNotifyCard);
        View ordersCard = widgetView.findViewById(R.id.widget_orderNotifyCard);
        messagesCard.setOnClickListener(messagesListener);
        ordersCard.setOnClickListener(ordersListener);
        widgetView.findViewById(R.id.widget_close).setOnClickListener(closeListener);
        ((TextView) widgetView.findViewById(R.id.widget_messagesCounter)).setText(String.valueOf(messages));
        ((TextView) widgetView.findViewById(R.id.widget_ordersCounter)).setText(String.valueOf(orders));
        messagesCard.setVisibility(messages > 0 ? View.VISIBLE : View.GONE);
        ordersCard.setVisibility(orders > 0 ? View.VISIBLE : View.GONE);
    }

    /** Removes the widget from the screen (the stored "visible" flag is left as it is). */
    public static void hideWidget(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeView();
        } else {
            mainHandler.post(OverlayWidget::removeView);
        }
    }

    private static void removeView() {
        if (widgetView != null && windowManager != null) {
            try {
                windowManager.removeView(widgetView);
            } catch (RuntimeException e) {
                LogFiles.logMessage("(OverlayWidget:removeView) ", e);
            }
        }
        widgetView = null;
    }
}
