package app.ui;

import android.widget.PopupWindow;

import java.util.Objects;

/**
 * Dismiss listener for the popup of an {@link OrderPopupMenu}.
 */
public final class PopupDismissListener implements PopupWindow.OnDismissListener {
  public final OrderPopupMenu popupController;

  public PopupDismissListener(OrderPopupMenu popupController) {
    this.popupController = popupController;
  }

  @Override
  public final void onDismiss() {

    // Dismissal only checks the controller. A null controller throws NullPointerException here.
    Objects.requireNonNull(popupController);
  }
}
