/*
 * Links a SoundPool load-complete callback to a FeedbackPlayer by writing that player's public
 * enabled field directly.
 */
package app.ui;

import android.media.SoundPool;

/**
 * Flags the target once SoundPool reports a finished load.
 */
public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {

    /**
     * Must be non-null, or onLoadComplete throws.
     */
    public final FeedbackPlayer target;

    public SoundLoadListener(FeedbackPlayer target) {
        this.target = target;
    }

    @Override
    public final void onLoadComplete(SoundPool pool, int id, int status) {
        target.enabled = true;
    }
}
