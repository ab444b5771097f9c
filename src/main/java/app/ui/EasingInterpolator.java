package app.ui;

import android.view.animation.Interpolator;

/**
 * Adapts an EasingCurve to Interpolator by narrowing its result to float.
 */
public final class EasingInterpolator implements Interpolator {
  public final EasingCurve delegate;

  public EasingInterpolator(EasingCurve delegate) {
    this.delegate = delegate;
  }

  @Override public float getInterpolation(float v) {
    return (float) delegate.interpolate(v);
  }
}
