/*
 * A constraint helper that also receives MotionLayout transition callbacks, holding a progress
 * value and two flags read from layout attributes. init fills onShow and onHide from the
 * MotionHelper styleable, and setProgress stores the value and, when views are referenced,
 * resolves them against the parent ConstraintLayout.
 */
package app.ui;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;
import pl.renrovel.atrax_kt_mobile.R;

public final class MotionHelper extends ConstraintHelper
		implements MotionLayout.TransitionListener {
	public boolean onHide;
	public boolean onShow;
	public float progress;
	public View[] referencedViews;
	
	public float getProgress() {
		return this.progress;
	}
	
	@Override
	public final void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
	}
	
	@Override
	public final void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {
	}
	
	@Override
	public final void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
	}
	
	@Override
	public final void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {
	}
	
	public void setProgress(final float progress) {
		this.progress = progress;
		// mCount is the number of views this helper references; with none, the parent's direct
		// children are examined instead.
		if (super.mCount > 0) {
			// The parent must be a ConstraintLayout here or the cast throws ClassCastException.
			final ConstraintLayout constraintLayout = (ConstraintLayout) this.getParent();
			// getViews reallocates its array only when the length differs from mCount, so repeated
			// calls reuse the array.
			this.referencedViews = this.getViews(constraintLayout);
			for (int i = 0; i < super.mCount; ++i) {
				View view = this.referencedViews[i];
			}
		}
		else {
			final ViewGroup viewGroup = (ViewGroup) this.getParent();
			for (int childCount = viewGroup.getChildCount(), j = 0; j < childCount; ++j) {
				View child = viewGroup.getChildAt(j);
				if (!(child instanceof MotionHelper)) {
				}
			}
		}
	}
	
	@Override
	public final void init(final AttributeSet set) {
		super.init(set);
		// With no attribute set, onShow and onHide keep their false defaults.
		if (set == null) {
			return;
		}
		final TypedArray obtainStyledAttributes = this.getContext().obtainStyledAttributes(set, R.styleable.MotionHelper);
		// Only indices present in the set are visited, and each field's current value is the
		// getBoolean fallback, so absent attributes leave the fields unchanged.
		for (int indexCount = obtainStyledAttributes.getIndexCount(), i = 0; i < indexCount; ++i) {
			final int index = obtainStyledAttributes.getIndex(i);
			if (index == R.styleable.MotionHelper_onShow) {
				this.onShow = obtainStyledAttributes.getBoolean(index, this.onShow);
			}
			else if (index == R.styleable.MotionHelper_onHide) {
				this.onHide = obtainStyledAttributes.getBoolean(index, this.onHide);
			}
		}
		// Returns the TypedArray to its pool, so it must follow the last read.
		obtainStyledAttributes.recycle();
	}
	
	protected MotionHelper() {
		super(null);
	}
}
