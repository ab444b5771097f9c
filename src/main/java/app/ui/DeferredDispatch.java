/*
 * Checks the player's enabled flag each time it runs, plays once the flag is set, and otherwise
 * posts itself again on the same handler.
 */
package app.ui;

import android.os.Handler;

/**
 * Plays the feedback sound for a sent SOS SMS once the FeedbackPlayer has loaded its sounds:
 * while it is not enabled yet, it checks again every 100 ms, for at most 5 s.
 */
public final class DeferredDispatch implements Runnable {
    public final FeedbackPlayer player;
    public final Handler handler;
    public int attempts;

    public DeferredDispatch(FeedbackPlayer player, Handler handler) {
        this.player = player;
        this.handler = handler;
    }

    @Override
    public final void run() {
        if (player.enabled) {
            player.playFeedback(1, null, 0, 0);
        } else if (++attempts < 50) {
            handler.postDelayed(this, 100L);
        }
    }
}
