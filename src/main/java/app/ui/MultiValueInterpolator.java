package app.ui;

import androidx.constraintlayout.core.motion.utils.LinearCurveFit;

/**
 * Curve of Interpolator2.create for modes other than 0 and 2: straight lines between the points,
 * computed by the library's LinearCurveFit.
 */
public final class MultiValueInterpolator extends ArrayInterpolator {
    public MultiValueInterpolator(double[] positions, double[][] values) {
        super(new LinearCurveFit(positions, values));
    }
}
