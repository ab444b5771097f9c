package app.ui;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Holder of a lazily created main-looper Handler for MainThreadPoster, with the lock that guards
 * its creation.
 */
public final class MainHandler {
   public final Object lock = new Object();
   public volatile Handler handler;

   // An asynchronous handler is not held back by sync barriers; before API 28 a plain one is used.
   public static Handler forLooper(Looper looper) {
      if (Build.VERSION.SDK_INT >= 28) {
         return Handler.createAsync(looper);
      }
      return new Handler(looper);
   }
}
