package app.ui;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Stores progress and the onShow/onHide flags read from XML. The interface callbacks do nothing.
 */
public final class MotionHelper extends ConstraintHelper
		implements MotionLayout.KV21bPRSgrj7fJfWDBVwyJWWxQfXCEsSvVsTrDbIJ857NA6C6U {
	public boolean onHide;
	public boolean onShow;
	public float progress;
	public View[] referencedViews;
	
	public float getProgress() {
		return this.progress;
	}
	
	@Override
	public final void Azqe0Kg82Ks4alzE8QowgG1kr2eGXj5kThvAYRGbuYH4jD0f57f2tIupl0fn() {
	}
	
	@Override
	public final void bFnKpuKAYnvpW0CDUZ3n2gpxTii7bsGtHy3rkMTH3FZqRYq4PylVNXv5Dkfl() {
	}
	
	@Override
	public final void n8EMnIx1XgLMHkCCf0J0gZmuiqzABz7ZgUrMHIhj6W9mDb5cABbETuH6y6hO() {
	}
	
	public void setProgress(final float progress) {
		this.progress = progress;
		// mCount is the number of referenced ids. With none, the parent's children are walked
		// instead.
		if (super.mCount > 0) {
			// The parent must be a ConstraintLayout here, or the cast throws.
			final ConstraintLayout constraintLayout = (ConstraintLayout) this.getParent();
			View[] views1;
			// Reallocated only when the length differs from mCount, so repeated calls reuse the
			// array.
			if ((views1 = this.mViews) == null || views1.length != super.mCount) {
				this.mViews = new View[super.mCount];
			}
			
			for (int i = 0; i < super.mCount; ++i) {
				this.mViews[i] = constraintLayout.getViewById(super.mIds[i]);
			}
			this.referencedViews = this.mViews;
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
		// Without attributes, both flags keep their default of false.
		if (set == null) {
			return;
		}
		final TypedArray obtainStyledAttributes = this.getContext().obtainStyledAttributes(set, Styleable.MotionHelper);
		// getIndex yields only attributes actually set, so unset flags keep their current values.
		for (int indexCount = obtainStyledAttributes.getIndexCount(), i = 0; i < indexCount; ++i) {
			final int index = obtainStyledAttributes.getIndex(i);
			if (index == Styleable.MotionHelper_onShow) {
				this.onShow = obtainStyledAttributes.getBoolean(index, this.onShow);
			}
			else if (index == Styleable.MotionHelper_onHide) {
				this.onHide = obtainStyledAttributes.getBoolean(index, this.onHide);
			}
		}
		// The TypedArray must be recycled after reading.
		obtainStyledAttributes.recycle();
	}
	
	protected MotionHelper() {
		super(null);
	}
}
