/*
 * An autocomplete field that shows a tinted search icon at its start while focused and drives a
 * separate ImageView that switches between a clear button and a drop-down arrow. Focus and text
 * changes call updateDropDownIcon to pick the icon and its click listener, while showDropDown and
 * onDismiss rotate the arrow. When the popup closes while the field has focus, onDismiss puts back
 * the selected item's name, refilters the adapter and moves focus to the root layout. The image
 * view and both listeners take effect only once set through the setters.
 */
package pl.renrovel.jatrax_kt_mobile.helpers.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ui.MessagesFragment;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import app.ui.ClearButtonListener;
import app.ui.FilterableArrayAdapter;

import pl.renrovel.atrax_kt_mobile.R;
import androidx.core.content.ContextCompat;
import androidx.appcompat.content.res.AppCompatResources;

public class ClearableAppCompatAutoCompleteTextView extends AppCompatAutoCompleteTextView implements TextWatcher, View.OnClickListener, AutoCompleteTextView.OnDismissListener {

	public interface Callbacks {}

	public Callbacks callbacks;
	public ImageView dropDownImageView;
	public View.OnClickListener clearTextListener;
	public View.OnClickListener dropDownListener;
	public Context context;
	public Drawable searchIcon;

	public void setDropDownImageView(final ImageView _dropDownImageView) { dropDownImageView = _dropDownImageView; }
	public void setClearTextListener(final View.OnClickListener _listener) { clearTextListener = _listener; }
	public void setDropDownListener(final View.OnClickListener _listener) { dropDownListener = _listener; }
	public void setCallbacks(final Callbacks _callbacks) { callbacks = _callbacks; }

	/**
	 * Both rotations pivot on the view's centre: expand turns the arrow from 0 to 180 degrees,
	 * collapse turns it back.
	 */
	public final RotateAnimation expandAnimation = new RotateAnimation(0,180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	public final RotateAnimation collapseAnimation = new RotateAnimation(180,0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	/**
	 * Stays at Long.MAX_VALUE until the first dismissal stores the wall-clock time; the dismissed
	 * flag is set there and cleared on every focus change.
	 */
	public long dismissTime = Long.MAX_VALUE;
	public boolean dismissed = false;

	public ClearableAppCompatAutoCompleteTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		searchIcon = AppCompatResources.getDrawable(context, R.drawable.ic_search);
		// A 1 ms duration with fillAfter makes the arrow snap to its end angle and stay there
		// instead of springing back.
		expandAnimation.setDuration(1);
		expandAnimation.setFillAfter(true);
		collapseAnimation.setDuration(1);
		collapseAnimation.setFillAfter(true);
		// The search icon is hidden until the field gains focus.
		setMagnificationIconVisible(false);
		// The view listens to its own text changes and popup dismissal.
		addTextChangedListener(this);
		setOnDismissListener(this);
	}

	@Override
	public final void onClick(final View _view) {
	}

	@Override
	public final void onFocusChanged(final boolean _hasFocus, final int _direction, final Rect _previouslyFocusedRect) {
		super.onFocusChanged(_hasFocus, _direction, _previouslyFocusedRect);
		dismissed = false;
		setMagnificationIconVisible(_hasFocus);
		updateDropDownIcon(_hasFocus);
	}

	@Override
	public final void onTextChanged(final CharSequence _s, final int _start, final int _lengthBefore, final int _lengthAfter) {
		// Only while focused, so text set while unfocused leaves the icon as it is.
		if (isFocused())
			updateDropDownIcon(_s.length() > 0);
	}

	@Override
	public final void afterTextChanged(final Editable _s) {
	}

	@Override
	public final void beforeTextChanged(final CharSequence _s, final int _start, final int _count, final int _after) {
	}

	public void setMagnificationIconVisible(final boolean _visible) {
		final Drawable image = _visible ? searchIcon : null;
		// The relative array is ordered start, top, end, bottom; only the first slot is replaced
		// and the other three are passed back unchanged.
		final Drawable[] oldDrawables = getCompoundDrawablesRelative();
		setCompoundDrawablesWithIntrinsicBounds(image, oldDrawables[1], oldDrawables[2], oldDrawables[3]);
		// The tint is applied only when the icon is shown, because a hidden icon is null.
		if (image != null)
			image .setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color7), PorterDuff.Mode.SRC_IN));
	}

	// Shows the clear button while there is text being edited, otherwise the drop-down arrow
	public final void updateDropDownIcon(final boolean _editing) {
		if (dropDownImageView != null) {
			// Both conditions are needed: a focused but empty field still shows the arrow.
			if (_editing && getText().length() > 0) {
				dropDownImageView.setImageResource(R.drawable.cancel);
				dropDownImageView.setOnClickListener(clearTextListener);
			} else {
				dropDownImageView.setImageResource(R.drawable.ic_arrow_switch);
				dropDownImageView.setOnClickListener(dropDownListener);
			}
		}
	}

	@Override
	public final void showDropDown() {
		super.showDropDown();
		// Only the expand rotation runs here; onDismiss runs the collapse.
		if (dropDownImageView != null)
			dropDownImageView.startAnimation(expandAnimation);
	}

	@Override
	public final void dismissDropDown () {
		super.dismissDropDown();
	}

	@Override
	public final void onDismiss() {
		dismissed = true;
		dismissTime = System.currentTimeMillis();
		if (dropDownImageView != null)
			dropDownImageView.startAnimation(collapseAnimation);
		// callbacks is cast to ClearButtonListener, so it must be that type whenever it is set and
		// the field has focus.
		if (callbacks != null && hasFocus()) {
			final ClearButtonListener listener = (ClearButtonListener)callbacks;
			final MessagesFragment holder = listener.holder;
			final ClearableAppCompatAutoCompleteTextView textView = listener.view;
			final FilterableArrayAdapter adapter = listener.callback;
			// Passing false sets the text without starting filtering; the next line filters
			// explicitly with the same name.
			textView.setText(holder.selectedSpeditor.getName(), false);
			adapter.filter.filter(holder.selectedSpeditor.getName());
			// Clearing focus runs onFocusChanged with false, which hides the search icon and
			// restores the arrow.
			textView.clearFocus();
			((LinearLayout)holder.rootView.findViewById(R.id.messagesRoot)).requestFocus();
		}
	}
}
