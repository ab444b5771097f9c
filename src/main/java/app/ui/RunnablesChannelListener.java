/*
 * Stateless, so the one INSTANCE serves every observation; null values and values not holding a
 * Runnable are ignored, and the run goes through runIfFirst.
 */
package app.ui;

import androidx.lifecycle.Observer;

/**
 * Observer of {@code AppEvents.CHANNEL_RUNNABLES}: runs each posted Runnable once on the main
 * thread (UiTask case 3).
 */
public final class RunnablesChannelListener implements Observer<SingleUseValue> {
    public static final RunnablesChannelListener INSTANCE = new RunnablesChannelListener();

    @Override
    public void onChanged(SingleUseValue value) {
        if (value != null && value.object instanceof Runnable) {
            value.runIfFirst(new UiTask(value, 3));
        }
    }
}
