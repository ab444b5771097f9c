/*
 * Immutable value holding four inset sizes, built through of or fromRect so that all-zero values
 * share the EMPTY instance, converted to the platform Insets by toInsets and compared field by
 * field.
 */
package app.ui;

import android.graphics.Insets;
import android.graphics.Rect;

public final class ScreenInsets {
    public static final ScreenInsets EMPTY = new ScreenInsets(0, 0, 0, 0);

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public ScreenInsets(int l, int t, int r, int b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
    }

    /**
     * Takes the Rect's four fields unchanged and passes them through of, so an all-zero Rect
     * yields EMPTY.
     */
    public static ScreenInsets fromRect(Rect r) {
        return of(r.left, r.top, r.right, r.bottom);
    }

    public static ScreenInsets of(int left, int top, int right, int bottom) {
        // The OR is zero only when all four values are zero: of(0, 0, 0, 0) returns EMPTY, while
        // of(0, 8, 0, 0) gives an OR of 8 and a new instance.
        return (left | top | right | bottom) == 0 ? EMPTY : new ScreenInsets(left, top, right, bottom);
    }

    public Insets toInsets() {
        return Insets.of(left, top, right, bottom);
    }

    @Override
    public String toString() {
        return "Insets{"
                + "left=" + left
                + ", top=" + top
                + ", right=" + right
                + ", bottom=" + bottom
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ScreenInsets.class != o.getClass()) return false;
        ScreenInsets insets = (ScreenInsets) o;
        if (bottom != insets.bottom) return false;
        if (left != insets.left) return false;
        if (right != insets.right) return false;
        return top == insets.top;
    }

    @Override
    public int hashCode() {
        int result = left;
        result = 31 * result + top;
        result = 31 * result + right;
        result = 31 * result + bottom;
        return result;
    }
}
