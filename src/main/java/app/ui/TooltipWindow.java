/*
 * Holds a tooltip view, inflated from the AppCompat tooltip layout, together with the
 * WindowManager layout parameters used to show it as a sub-panel window. The constructor sets the
 * parameters for a translucent window that wraps its content and takes no focus or touch. hide
 * removes the view from the window manager, but only when the view is attached.
 */
package app.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import pl.renrovel.atrax_kt_mobile.R;

public final class TooltipWindow {

  public final Context context;

  public final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
  public final Rect bounds = new Rect();
  public final int[] location = new int[2];
  public final int[] screenLocation = new int[2];

  public final View view;
  public final TextView messageView;

  public TooltipWindow(Context context) {
    this.context = context;
    // The view is inflated with no parent, so it has a parent only while it is added to a window.
    // hide relies on this to tell whether the tooltip is showing.
    view = LayoutInflater.from(context).inflate(R.layout.abc_tooltip, null);
    messageView = view.findViewById(R.id.message);
    params.setTitle(TooltipWindow.class.getSimpleName());
    params.packageName = context.getPackageName();
    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    params.format = PixelFormat.TRANSLUCENT;
    params.windowAnimations = R.style.Animation_AppCompat_Tooltip;
    // Because the window is neither focusable nor touchable, the tooltip never takes input, and
    // touches reach the window beneath it.
    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
  }

  public void hide() {
    if (view.getParent() == null) {
      return; // Window is already hidden.
    }
    WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    manager.removeView(view);
  }
}
