/*
 * Lazily created shared instance that posts Runnables to the Android main thread through one
 * lazily built main-looper handler, and tells callers whether they already run on that thread.
 */
package app.ui;

import android.os.Looper;

public final class MainThreadPoster {
   public static volatile MainThreadPoster instance;
   public MainHandler handlerHolder;
   public MainHandler mainHandler = this.handlerHolder = new MainHandler();

   public MainThreadPoster() {
   }

   public final boolean isMainThread() {
      return Looper.getMainLooper().getThread() == Thread.currentThread();
   }

   public final void postToMainThread(Runnable runnable) {
      MainHandler holder = this.mainHandler;
      // Create the main-looper handler lazily, at most once.
      if (holder.handler == null) {
         synchronized(holder.lock) {
            if (holder.handler == null) {
               holder.handler = MainHandler.forLooper(Looper.getMainLooper());
            }
         }
      }

      // Posting happens even when the caller is already on the main thread, so the runnable is
      // queued to run later, not inline.
      holder.handler.post(runnable);
   }

   public static MainThreadPoster getInstance() {
      // The volatile field lets this unlocked check and the locked recheck together create only
      // one instance.
      if (instance == null) {
         synchronized(MainThreadPoster.class) {
            if (instance == null) {
               MainThreadPoster created = new MainThreadPoster();
               instance = created;
               return created;
            }
         }
      }

      return instance;
   }
}
