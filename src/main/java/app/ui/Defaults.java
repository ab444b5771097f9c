/*
 * Provides one shared OkHttp EventListener that overrides no callbacks, so it ignores every event.
 */
package app.ui;

import okhttp3.EventListener;

public interface Defaults {

  /**
   * The shared placeholder.
   */
  EventListener EMPTY = new EventListener() {};
}
