package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Applies each animated height of HeightAnimations to the view. mode says which animation drives
 * it (0 expand, 1 collapse); both set the height the same way.
 */
final class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final View v;
    private final int mode;

    HeightUpdateListener(View v, int mode) {
        this.v = v;
        this.mode = mode;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
        v.requestLayout();
    }
}
