/*
 * Routes a key event from a window callback to the right handlers. From API 28 the event goes
 * straight to the given handler. Below API 28 the order of steps is replayed by hand. For an
 * Activity: user interaction, the action bar's menu-key hook, the window, the before-hierarchy
 * capture, then the activity's own callbacks. For a Dialog: its private key listener, then the
 * same window chain. Reflection lookups are cached in shared static fields, each paired with a
 * flag, so every lookup is attempted once per process.
 */
package app.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.core.view.KeyEventDispatcher;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import pl.renrovel.atrax_kt_mobile.R;

public final class KeyDispatchHelper {
    // Below API 28 the key dispatch of activities and dialogs is replayed by hand.
    public static boolean dispatchKeyEvent(
            KeyEventHandler keyHandler,
            View decor,
            Window.Callback callback,
            KeyEvent event
    ) {
        // A null handler returns false before any version check, so none of the paths below runs.
        if (keyHandler == null) {
            return false;
        }

        // On API 28 and later nothing is replayed; the handler's result is returned as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return keyHandler.handleKeyEvent(event);
        }

        if (callback instanceof Activity) {
            Activity activity = (Activity) callback;
            // The activity is told of user interaction before any handler sees the event, even if
            // the action bar consumes it.
            activity.onUserInteraction();

            final Window window = activity.getWindow();

            if (window.hasFeature(Window.FEATURE_ACTION_BAR)) {
                final ActionBar actionBar = activity.getActionBar();
                if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && actionBar != null) {
                    // The flag is set even when the lookup throws, so a null method afterwards
                    // means "not present" and later MENU presses skip reflection.
                    if (!onMenuKeyEventChecked) {
                        try {
                            //noinspection JavaReflectionMemberAccess
                            onMenuKeyEventMethod = actionBar.getClass()
                                    .getMethod("onMenuKeyEvent", KeyEvent.class);
                        } catch (NoSuchMethodException ignored) {
                        }
                        onMenuKeyEventChecked = true;
                    }
                    if (onMenuKeyEventMethod != null) {
                        try {
                            // Only a true result consumes the event; false or a failed invocation
                            // falls through to the window dispatch below.
                            if ((Boolean) onMenuKeyEventMethod.invoke(actionBar, event))
                                return true;
                        } catch (IllegalAccessException | InvocationTargetException ignored) {
                        }
                    }
                }
            }

            boolean handled;
            // The window passes the event to its view hierarchy first; the later steps run only
            // when nothing there handled it.
            if (window.superDispatchKeyEvent(event)) {
                handled = true;
            } else {
                final View decorView = window.getDecorView();
                // A view that captured this key code gets the event next; from API 28 this call
                // returns false.
                handled = KeyEventDispatcher.dispatchBeforeHierarchy(decorView, event);
                if (!handled) {
                    KeyEvent.DispatcherState keyDispatcherState = decorView == null ? null
                            : decorView.getKeyDispatcherState();
                    // As a last resort, KeyEvent.dispatch calls the activity's own key callbacks,
                    // tracked through the decor view's dispatcher state, which is null when there
                    // is no decor view.
                    handled = event.dispatch(activity, keyDispatcherState, activity);
                }
            }

            return handled;

        } else if (callback instanceof Dialog) {

            Dialog dialog = (Dialog) callback;
            // Once-only lookup of the dialog's non-public key listener field; setAccessible is
            // needed so that the get below can read it.
            if (!keyListenerChecked) {
                try {
                    onKeyListenerField = Dialog.class
                            .getDeclaredField("mOnKeyListener");
                    onKeyListenerField.setAccessible(true);
                } catch (NoSuchFieldException ignored) {
                }
                keyListenerChecked = true;
            }
            final DialogInterface.OnKeyListener listener;
            DialogInterface.OnKeyListener onKeyListener = null;
            if (onKeyListenerField != null) {
                try {
                    // A failed read leaves the listener null, so dispatch carries on as if the
                    // dialog had none.
                    onKeyListener = (DialogInterface.OnKeyListener) onKeyListenerField.get(dialog);
                } catch (IllegalAccessException ignored) {
                }
            }
            listener = onKeyListener;

            // Starts true so that a listener returning true ends the call with true without
            // touching the window.
            boolean handled = true;
            if (listener == null || !listener.onKey(dialog, event.getKeyCode(), event)) {
                final Window window = dialog.getWindow();
                if (window.superDispatchKeyEvent(event)) {
                    handled = true;
                } else {
                    final View decorView = window.getDecorView();
                    handled = KeyEventDispatcher.dispatchBeforeHierarchy(decorView, event);
                    if (!handled) {
                        KeyEvent.DispatcherState keyDispatcherState = decorView == null ? null : decorView.getKeyDispatcherState();
                        // Same fallback as for activities, with the dialog as both receiver and
                        // target of the key callbacks.
                        handled = event.dispatch(dialog, keyDispatcherState, dialog);
                    }
                }
            }
            return handled;
        }

        // Any other callback: a captured view under the decor gets the event first, and the
        // handler only runs if it declines. A null decor goes straight to the handler.
        return ((decor != null && KeyEventDispatcher.dispatchBeforeHierarchy(decor, event)) || keyHandler.handleKeyEvent(event));
    }

    /**
     * Cached reflection state, shared by all calls and written only inside dispatchKeyEvent.
     */
    public static Method onMenuKeyEventMethod;
    public static boolean onMenuKeyEventChecked;

    public static Field onKeyListenerField;
    public static boolean keyListenerChecked;

    /**
     * Receives the event directly on API 28 and later, and in the fallback for callbacks that are
     * neither activities nor dialogs.
     */
    public interface KeyEventHandler {
        /**
         * Handles a key event.
         *
         * @param event a key event
         * @return {@code true} if the event was handled
         */
        boolean handleKeyEvent(KeyEvent event);
    }

    /**
     * Below API 28, passes a key event once to the view that captured its key code.
     * A key-up event releases the capture.
     *
     * @return true if a captured view was found for the event, false otherwise
     */
    public static boolean dispatchUnhandledKeyEvent(View view,
                                                    KeyEvent event) {
        // ViewCompat keeps the one manager per view (in a view tag) whose fields and methods are
        // not public; below API 28 KeyEventDispatcher.dispatchBeforeHierarchy passes the event to
        // it exactly as described above, and from API 28 it returns false.
        return KeyEventDispatcher.dispatchBeforeHierarchy(view, event);
    }
}
