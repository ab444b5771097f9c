package app.ui;

/**
 * EMPTY is one static instance, created once and shared by every user.
 */
public interface Defaults {

  /**
   * The shared placeholder.
   */
  Placeholder EMPTY = new Placeholder() {};
}
