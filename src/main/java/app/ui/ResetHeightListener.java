/*
 * Listener that sets the view's layout height back to wrap_content when the animation ends, so the
 * view then sizes to its content. Start, cancel and repeat events are ignored.
 */
package app.ui;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

final class ResetHeightListener implements Animator.AnimatorListener {
    private final View v;

    ResetHeightListener(View v) {
        this.v = v;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
