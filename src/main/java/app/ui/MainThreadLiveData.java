package app.ui;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

public class MainThreadLiveData<T> extends MutableLiveData<T> {
    public MainThreadLiveData() {
    }

    @Override
    public void setValue(T value) {
        // Must run on the main thread. Bumping the version makes each observer treat the value as new.
        super.setValue(value);
    }

    public final void dispatchValue(T value) {
        // A later value replaces a pending one, so observers see only the latest.
        // Only one post to the main thread is made while an earlier value is still waiting.
        postValue(value);
    }

    /**
     * Observes for owner. A shared observer still held by an older screen (a Main_Activity that
     * is finishing while its successor is created) moves over to the new owner.
     */
    public final void start(LifecycleOwner owner, Observer<? super T> observer) {
        removeObserver(observer);
        observe(owner, observer);
    }
}
