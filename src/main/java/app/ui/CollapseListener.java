/*
 * Listener for a collapse animation: when the animation ends and hiding was requested, it sets the
 * view to GONE and resets its layout height to wrap_content. Every other animation event is
 * ignored.
 */
package app.ui;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

final class CollapseListener implements Animator.AnimatorListener {
    /**
     * When true, the view is hidden at the end of the animation. When false, the view keeps its
     * collapsed height.
     */
    private final boolean gone;
    private final View v;

    CollapseListener(boolean gone, View v) {
        this.gone = gone;
        this.v = v;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (gone) {
            v.setVisibility(View.GONE);
            // Restore wrap_content so the view shows its full height
            // if it is made visible again.
            v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * No work is done here. An Animator that is cancelled still calls onAnimationEnd, so a
     * cancelled collapse also hides the view.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
