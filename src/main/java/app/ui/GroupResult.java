package app.ui;

/**
 * What one group of the order stage dialog added: its last form element (which may get the Done
 * key) and the number of views it holds.
 */
public final class GroupResult {
    private final FormElement lastElement;
    private final int fieldCount;

    public GroupResult(FormElement lastElement, int fieldCount) {
        this.lastElement = lastElement;
        this.fieldCount = fieldCount;
    }

    public final FormElement getLastElement() {
        return lastElement;
    }

    public final int getFieldCount() {
        return fieldCount;
    }
}
