/*
 * Holds one fixed-size chunk of bytes with its readable bounds and links to its neighbours. pop
 * takes a chunk out of its circular list by joining the neighbours to each other, and returns the
 * chunk that followed it.
 */
package app.ui;

import javax.annotation.Nullable;

/**
 * One 8192-byte piece of a buffer, linked to its neighbours in a circular list. Bytes from pos up
 * to limit are readable; a shared segment's data is also used by another segment and is never
 * written or pooled.
 */
public final class BufferSegment {
  public final byte[] data;
  public int pos;
  public int limit;
  public boolean shared;
  public boolean owner;
  public @Nullable BufferSegment next;
  public @Nullable BufferSegment prev;

  public BufferSegment() {
    this.data = new byte[8192];
    this.owner = true;
    this.shared = false;
  }

  /**
   * Unlinks this segment from its list and returns the next one, or null when it was the only
   * segment.
   */
  public final @Nullable BufferSegment pop() {
    // A segment whose next points to itself is alone in its list, so null is returned instead of
    // the segment itself.
    BufferSegment result = next != this ? next : null;
    if (prev != null) {
      prev.next = next;
    }
    if (next != null) {
      next.prev = prev;
    }
    next = null;
    prev = null;
    return result;
  }
}
