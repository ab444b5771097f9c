/*
 * Implements the ViewUtilsBase operations by forwarding each call unchanged to the View method of
 * the same name, so none of them adds checks or state.
 */
package androidx.transition;

import android.graphics.Matrix;
import android.view.View;

public final class TransitionViewImpl
extends ViewUtilsBase {

    @Override
    public final float getTransitionAlpha(View view) {
        return view.getTransitionAlpha();
    }

    @Override
    public final void transformMatrixToLocal(View view, Matrix matrix) {
        view.transformMatrixToLocal(matrix);
    }

    @Override
    public final void setTransitionAlpha(View view, float f) {
        view.setTransitionAlpha(f);
    }

    @Override
    public final void setTransitionVisibility(View view, int n) {
        view.setTransitionVisibility(n);
    }

    @Override
    public final void transformMatrixToGlobal(View view, Matrix matrix) {
        view.transformMatrixToGlobal(matrix);
    }

    @Override
    public final void setLeftTopRightBottom(View view, int n, int n2, int n3, int n4) {
        view.setLeftTopRightBottom(n, n2, n3, n4);
    }
}
