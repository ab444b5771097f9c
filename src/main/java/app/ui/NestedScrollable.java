package app.ui;

/**
 * Something whose nested scrolling can be queried and stopped.
 */
public interface NestedScrollable {
  /**
   * Ends any nested scroll currently running on this object.
   */
  void stopNestedScroll();

  boolean isNestedScrollingEnabled();
}
