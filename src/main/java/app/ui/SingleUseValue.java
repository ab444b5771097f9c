package app.ui;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds a value and runs a given action at most once.
 */
public final class SingleUseValue {
    public final Object object;
    private final AtomicBoolean consumed = new AtomicBoolean(false);

    public SingleUseValue(Object object) {
        this.object = object;
    }

    public final void runIfFirst(Runnable runnable){
        // Only the first caller on any thread runs its runnable. Later calls do nothing.
        if(consumed.compareAndSet(false,true)){
            runnable.run();
        }
    }

}
