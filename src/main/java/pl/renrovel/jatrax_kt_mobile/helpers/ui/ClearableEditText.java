/*
 * Material text field that manages a clear icon in its end compound-drawable slot. The constructor
 * loads and sizes the icon and registers the field as its own TextWatcher. Focus and text changes
 * then toggle the icon, and touch handling treats an ACTION_UP inside the end padding as a tap on
 * it. Whether the icon is shown is judged by the end slot holding this exact drawable.
 */
package pl.renrovel.jatrax_kt_mobile.helpers.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.textfield.TextInputEditText;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * Text field of the login screen with a clear button: while the field has focus and holds text, a
 * cancel icon is shown at its end, and a tap on that icon empties the field.
 */
public class ClearableEditText extends TextInputEditText implements TextWatcher {

	public final Drawable clearIcon;

	public ClearableEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		clearIcon = AppCompatResources.getDrawable(context, R.drawable.cancel);
		// Bounds are set only when the resource loads; setCompoundDrawablesRelative requires
		// drawables whose bounds are already set, unlike its WithIntrinsicBounds variant.
		if (clearIcon != null)
			clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		addTextChangedListener(this);
	}

	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Losing focus always hides the icon; gaining focus shows it only when text is present.
		setClearIconVisible(focused && length() > 0);
	}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int lengthBefore, final int lengthAfter) {
		// Text set while the field has no focus (e.g. clearing both fields) leaves the icon hidden.
		if (isFocused())
			setClearIconVisible(s.length() > 0);
	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public final void afterTextChanged(final Editable s) {
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final Drawable end = getCompoundDrawablesRelative()[2];
		// The reference check with clearIcon ignores any other end drawable, and only the release
		// of a touch clears the field.
		if (end != null && end == clearIcon && event.getAction() == MotionEvent.ACTION_UP) {
			// The icon occupies the end padding: the right edge, or the left one in RTL layouts.
			final boolean onIcon = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
					? event.getX() <= getTotalPaddingStart()
					: event.getX() >= getWidth() - getTotalPaddingEnd();
			if (onIcon) {
				// The empty text triggers onTextChanged, which hides the icon while the field is
				// focused; returning true consumes the touch.
				setText("");
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	// Shows or hides the clear icon; the other three compound drawables are kept
	public void setClearIconVisible(final boolean visible) {
		final Drawable[] drawables = getCompoundDrawablesRelative();
		setCompoundDrawablesRelative(drawables[0], drawables[1], visible ? clearIcon : null, drawables[3]);
	}
}
