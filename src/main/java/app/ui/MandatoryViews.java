/*
 * Holds a group of views together with a flag saying whether that group is mandatory; the list
 * reference is stored as passed in.
 */
package app.ui;

import android.view.View;

import java.util.List;

public final class MandatoryViews {
    private final boolean isMandatory;
    private final List<View> list;

    public MandatoryViews(boolean isMandatory, List<View> list) {
        this.isMandatory = isMandatory;
        this.list = list;
    }

    public final boolean isMandatory() {
        return isMandatory;
    }

    public final List<View> getList() {
        return list;
    }
}
