package app.ui;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;

public final class ResourceCache {

  public final HashMap<String, CloseableTagStore> caches = new HashMap<>();

  /**
   * Marks every store as cleared, closes all {@link Closeable} values they hold and empties this cache.
   *
   * @throws RuntimeException wrapping an {@link IOException} if closing a value fails.
   */
  public final void closeAll() {
    for (CloseableTagStore tagStore : caches.values()) {
      // Set before any close runs, so the store reads as cleared even if a close below throws.
      tagStore.cleared = true;
      if (tagStore.tagMap != null) {
        synchronized (tagStore.tagMap) {
          for (Object value : tagStore.tagMap.values()) {
            if (value instanceof Closeable) {
              try {
                ((Closeable) value).close();
              } catch (IOException e) {
                // A failing close stops the loop, so later values and stores stay open and the map
                // keeps its entries.
                throw new RuntimeException(e);
              }
            }
          }
        }
      }
      tagStore.onCleared();
    }
    caches.clear();
  }

}
