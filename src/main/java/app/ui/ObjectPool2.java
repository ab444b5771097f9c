package app.ui;

import javax.annotation.Nullable;

/**
 * Keeps a linked stack of reusable objects shared by all callers and guarded by the class lock.
 */
public final class ObjectPool2 {

  public static @Nullable PooledObject poolHead;
  public static long poolSize;

  /**
   * Pops the pool head under the class lock, or builds a new object when the pool is empty.
   */
  public static PooledObject obtain() {
    synchronized (ObjectPool2.class) {
      PooledObject next = poolHead;
      if (next != null) {
        poolHead = next.next;
        next.next = null;
        poolSize -= 8192L;
        return next;
      }
    }
    return new PooledObject();
  }

  public static void recycle(PooledObject obj) {
    if (obj.next != null || obj.prev != null) {
      throw new IllegalArgumentException();
    }
    if (obj.isPooled) {
      return;
    }
    synchronized (ObjectPool2.class) {
      // Each pooled object counts 8192 toward the 65536 cap, so at most eight are kept.
      long newSize = poolSize + 8192;
      if (newSize > 65536) {
        // Pool is full; discard.
        return;
      }
      poolSize = newSize;
      obj.next = poolHead;
      obj.size = 0;
      obj.refCount = 0;
      poolHead = obj;
    }
  }
}
