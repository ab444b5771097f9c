/*
 * Builds and starts ValueAnimators that drive a view's height through HeightUpdateListener. expand
 * measures the view's natural height at its parent's width, then animates from 1 up to that
 * height, and ResetHeightListener restores wrap_content at the end. collapse animates from the
 * current measured height down to 0, and CollapseListener decides whether to hide the view.
 */
package app.ui;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;

/** Expand and collapse animations that change a view's height. */
public final class HeightAnimations {

    public void expand(final View v, TimeInterpolator interpolator, int duration) {
        // The width is fixed to the parent's current width and the height is left unspecified, so
        // the measured height is what the content needs at that width. The parent must already be
        // laid out.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        ValueAnimator heightAnimator = ValueAnimator.ofInt(1, targetHeight);
        heightAnimator.addUpdateListener(new HeightUpdateListener(v, 0));
        heightAnimator.addListener(new ResetHeightListener(v));
        heightAnimator.setDuration(duration);
        heightAnimator.setInterpolator(interpolator);
        heightAnimator.start();
    }

    public void collapse(View v, TimeInterpolator interpolator, int duration, boolean gone) {
        // Uses the last measured height, so the view must have been measured before this call.
        int initialHeight = v.getMeasuredHeight();
        ValueAnimator heightAnimator = ValueAnimator.ofInt(initialHeight, 0);
        heightAnimator.addUpdateListener(new HeightUpdateListener(v, 1));
        heightAnimator.addListener(new CollapseListener(gone,v));
        heightAnimator.setDuration(duration);
        heightAnimator.setInterpolator(interpolator);
        heightAnimator.start();
    }
}
