/*
 * Runs doWork on the current thread while it carries a name formatted from the constructor's
 * format and arguments, then restores the previous name.
 */
package app.ui;

public abstract class NamedThreadTask implements Runnable {
	public final String threadName;

	public NamedThreadTask(String format, Object... args) {
		this.threadName = okhttp3.internal.Util.format(format, args);
	}

	public abstract void doWork();

	@Override
	public final void run() {
		String currentThreadName = Thread.currentThread().getName();
		Thread.currentThread().setName(this.threadName);
		try {
			doWork();
		} finally {
			// Restored in finally, so the name reverts even when doWork throws.
			Thread.currentThread().setName(currentThreadName);
		}
	}
}
