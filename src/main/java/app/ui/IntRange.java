/*
 * Mutable integer pair; setBound writes lower for index 1, upper otherwise.
 */
package app.ui;

public final class IntRange {
    public int lower;
    public int upper;

    public final void setBound(int value, int index) {
        if (index == 1) {
            this.lower = value;
        } else {
            this.upper = value;
        }
    }
}
