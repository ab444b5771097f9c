/*
 * Abstract base for a per-view constraint change holding view id, width, tag and custom
 * attributes. Subclasses supply cloning, XML loading, dependency collection and application to
 * view splines.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.motion.utils.ViewSpline;
import androidx.constraintlayout.widget.ConstraintAttribute;

import java.util.HashMap;
import java.util.HashSet;

public abstract class ConstraintDelta {
    public HashMap<String, ConstraintAttribute> customAttributes;
    public int viewId = -1;
    public int width = -1;
    public String tag = null;

    @Override
    public abstract ConstraintDelta clone();

    public abstract void collectDependencies(HashSet<String> hashSet);

    public abstract void loadFromXml(Context context, AttributeSet attributeSet);

    public abstract void applyTo(HashMap<String, ViewSpline> hashMap);

    public void collectIntAttributes(HashMap<String, Integer> hashMap) {
    }

    /**
     * customAttributes is copied by reference, so both deltas share one map afterwards; returns
     * this for chaining.
     */
    public ConstraintDelta copyFrom(ConstraintDelta constraintSet) {
        this.viewId = constraintSet.viewId;
        this.width = constraintSet.width;
        this.tag = constraintSet.tag;
        this.customAttributes = constraintSet.customAttributes;
        return this;
    }
}
