package app.ui;

import android.animation.Animator;

/**
 * Ends the given {@link Animator} when a cancellation is signalled.
 */
public final class AnimatorEndAdapter implements CancelGuard.OnCancelListener {
    public final Animator animator;

    public AnimatorEndAdapter(final Animator animator) {
        this.animator = animator;
    }

    /**
     * end() jumps the animation to its final values.
     */
    @Override
    public final void onCancel() {
        this.animator.end();
    }
}
