/*
 * Click handler that first dismisses the dialog helper and then, only when the fragment's
 * getActivity() is non-null, triggers that activity's back handling.
 */
package app.ui;

import android.view.View;

import java.util.Objects;

public final class BackButtonListener implements View.OnClickListener {
    public final int variant;
    public final NightModeFragment mFragment;
    public final DialogHelper navigator;

    // Every variant behaves the same: notify the helper, then go back.
    @Override
    public final void onClick(View view) {
        // A null fragment throws NullPointerException here, before the helper is dismissed.
        Objects.requireNonNull(mFragment);
        navigator.dismiss();
        if (mFragment.getActivity() != null) {
            mFragment.getActivity().onBackPressed();
        }

    }

    public BackButtonListener(NightModeFragment fragment, DialogHelper helper, int variant) {
        this.variant = variant;
        this.mFragment = fragment;
        this.navigator = helper;
    }
}
