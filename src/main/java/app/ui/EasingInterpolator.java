package app.ui;

import android.view.animation.Interpolator;

import androidx.constraintlayout.core.motion.utils.Easing;

/**
 * Adapts an Easing curve to Interpolator by narrowing its result to float.
 */
public final class EasingInterpolator implements Interpolator {
  public final Easing delegate;

  public EasingInterpolator(Easing delegate) {
    this.delegate = delegate;
  }

  @Override public float getInterpolation(float v) {
    return (float) delegate.get(v);
  }
}
