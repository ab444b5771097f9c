package app.ui;

import androidx.core.provider.FontsContractCompat;

/**
 * Reads the style of a font for matching (the library's own style extractor interface is private).
 * Each state passed in must be a FontsContractCompat.FontInfo, or the cast throws.
 */
public final class ItemStateAccessor {
  public boolean isSelected(Object state) {
    return ((FontsContractCompat.FontInfo) state).isItalic();
  }

  public int getPosition(Object state) {
    return ((FontsContractCompat.FontInfo) state).getWeight();
  }
}
