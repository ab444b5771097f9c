package app.ui;

import androidx.lifecycle.LiveData;

public class MainThreadLiveData<T> extends LiveData<T> {
    public MainThreadLiveData() {
    }

    @Override
    public void setValue(T value) {
        assertMainThread("setValue");
        // Bumping the version makes each observer treat the value as new.
        mVersion++;
        mData = value;
        dispatchingValue(null);
    }

    public final void dispatchValue(T value) {
        boolean dispatchRequested;
        synchronized (mDataLock) {
            // A later value replaces a pending one, so observers see only the latest.
            dispatchRequested = mPendingData == LiveData.NOT_SET;
            mPendingData = value;
        }
        // Only post when no earlier value is still waiting to be dispatched
        if (dispatchRequested) {
            MainThreadPoster.getInstance()
                    .postToMainThread(mPostValueRunnable);
        }
    }
}
