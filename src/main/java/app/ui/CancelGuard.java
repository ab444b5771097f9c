/*
 * Runs a one-time cancellation. cancel() calls the current listener and then the
 * CancellationSignal outside the lock. setCancelListener first waits for that call to finish, then
 * calls a newly set listener at once if cancel already happened.
 */
package app.ui;

import android.os.CancellationSignal;

public final class CancelGuard {
	public interface OnCancelListener {
		void onCancel();
	}
	public OnCancelListener listener;
	public CancellationSignal signal;
	public boolean cancelRequested;
	public boolean busy;
	public final void setCancelListener(OnCancelListener l) {
		synchronized (this) {
			// wait until a running cancel() has finished notifying
			while (busy) {
				try {
					wait();
				} catch (InterruptedException ignored) {
				}
			}

			if (listener == l) {
				return;
			}
			listener = l;
			if (!cancelRequested || l == null) {
				return;
			}
		}
		l.onCancel();
	}
	public final void cancel() {
		OnCancelListener l;
		CancellationSignal s;
		synchronized (this) {
			// Only the first cancel() goes on; later calls return at once.
			if (cancelRequested) {
				return;
			}

			cancelRequested = true;
			busy = true;
			l = listener;
			s = signal;
		}
		try {

			if (l != null) {
				l.onCancel();
			}

			if (s != null) {
				s.cancel();
			}
		} finally {
			synchronized (this) {
				busy = false;
				notifyAll();
			}
		}
	}
}
