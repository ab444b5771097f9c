/*
 * Process-wide free list of BufferSegment objects, guarded by the class lock. obtain pops the head
 * of the list or allocates a new segment. recycle pushes detached, unshared segments back and
 * resets their positions. poolSize grows by 8192 for each pooled segment and is capped at 65536,
 * so at most eight segments are kept.
 */
package app.ui;

import javax.annotation.Nullable;

public final class ObjectPool2 {

  public static @Nullable BufferSegment poolHead;
  public static long poolSize;

  public static BufferSegment obtain() {
    synchronized (ObjectPool2.class) {
      BufferSegment next = poolHead;
      if (next != null) {
        poolHead = next.next;
        next.next = null;
        poolSize -= 8192L;
        return next;
      }
    }
    return new BufferSegment();
  }

  public static void recycle(BufferSegment obj) {
    // Only segments that are unlinked from any list may be pooled.
    if (obj.next != null || obj.prev != null) {
      throw new IllegalArgumentException();
    }
    if (obj.shared) {
      return;
    }
    synchronized (ObjectPool2.class) {
      long newSize = poolSize + 8192;
      if (newSize > 65536) {
        // Pool is full; discard.
        return;
      }
      poolSize = newSize;
      obj.next = poolHead;
      obj.limit = 0;
      obj.pos = 0;
      poolHead = obj;
    }
  }
}
