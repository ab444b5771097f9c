/*
 * Maps the checked radio button to a report type, stores it in the fragment, and compares it with
 * the type kept in the section's tag to decide between expanding, collapsing or leaving the
 * section; the two signature blocks are shown or hidden on every change.
 */
package app.ui;

import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RadioGroup;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * The report type radio group of the acceptance report: giving back the vehicle (type 1), picking
 * it up (type 2), or both at once (type 0). A single direction collapses the combined section and
 * hides the other direction's signature block; type 0 expands it and shows both. The section's tag
 * holds the type shown, so the section is only animated when it changes between open and closed.
 */
public final class ReportTypeCheckedListener implements RadioGroup.OnCheckedChangeListener {
    public final AcceptanceReportFragment fragment;
    public final View pickingStateLayout;
    public final HeightAnimations animations;
    public final View rootView;

    public ReportTypeCheckedListener(AcceptanceReportFragment fragment, View pickingStateLayout, HeightAnimations animations, View rootView) {
        this.fragment = fragment;
        this.pickingStateLayout = pickingStateLayout;
        this.animations = animations;
        this.rootView = rootView;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        int reportType;
        if (checkedId == R.id.acceptanceReport_giveBackVehicleRb) {
            reportType = 1;
        } else if (checkedId == R.id.acceptanceReport_pickingUpVehicleRb) {
            reportType = 2;
        } else {
            // Any other id, including -1 when the group is cleared, falls back to the combined
            // type 0.
            reportType = 0;
        }
        Object tag = pickingStateLayout.getTag();
        // An untagged section counts as type 0, that is open, so the first switch to 1 or 2
        // collapses it and the first switch to 0 does nothing.
        int shownType = tag instanceof Integer ? (Integer) tag : 0;
        fragment.reportType = reportType;
        // The tag is updated before animating, so the next call compares with the new type even
        // while an animation is still running.
        pickingStateLayout.setTag(reportType);
        // Only crossings between 0 and non-zero animate: 1 to 2 swaps the signature blocks without
        // moving the section, 2 to 0 expands it, 0 to 1 collapses it.
        if (reportType == 0 && shownType != 0) {
            animations.expand(pickingStateLayout, new LinearInterpolator(), 300);
        } else if (reportType != 0 && shownType == 0) {
            animations.collapse(pickingStateLayout, new LinearInterpolator(), 300, false);
        }
        // Type 1 hides only the pick-up block, type 2 only the give-back block, and type 0 shows
        // both.
        rootView.findViewById(R.id.giveBackSignatureLayout).setVisibility(reportType == 2 ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.pickingUpSignatureLayout).setVisibility(reportType == 1 ? View.GONE : View.VISIBLE);
    }
}
