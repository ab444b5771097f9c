/*
 * Touch listener whose onTouch always returns false, so the event is never consumed and the view
 * still handles it.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * No op touch listener.
 */
public final class NoOpTouchListener implements View.OnTouchListener {
  public NoOpTouchListener() {
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    return false;
  }

}
