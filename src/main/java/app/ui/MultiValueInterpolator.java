package app.ui;

import androidx.constraintlayout.core.motion.utils.LinearCurveFit;

/**
 * Curve of Interpolator2.create for modes other than 0 and 2: straight lines between the points,
 * computed by the library's LinearCurveFit.
 */
public final class MultiValueInterpolator extends Interpolator2 {
    public final LinearCurveFit curve;

    public MultiValueInterpolator(double[] positions, double[][] values) {
        this.curve = new LinearCurveFit(positions, values);
    }

    @Override
    public final void getFloatValues(double d, float[] fArr) {
        this.curve.getPos(d, fArr);
    }

    @Override
    public final void getValues(double d, double[] dArr) {
        this.curve.getPos(d, dArr);
    }

    /**
     * Writes the slopes at d (all 0 for a constant curve).
     */
    @Override
    public final void zeroOut(double d, double[] dArr) {
        this.curve.getSlope(d, dArr);
    }

    /**
     * The first value at d.
     */
    @Override
    public final double valueAt(double d) {
        return this.curve.getPos(d, 0);
    }
}
