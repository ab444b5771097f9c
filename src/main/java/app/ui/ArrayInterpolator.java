package app.ui;

import androidx.constraintlayout.core.motion.utils.MonotonicCurveFit;

/**
 * Mode 0 (spline) curve of Interpolator2.create: a monotonic spline through the points, computed by
 * the library's MonotonicCurveFit.
 */
public final class ArrayInterpolator extends Interpolator2 {
    public final MonotonicCurveFit curve;

    public ArrayInterpolator(double[] positions, double[][] values) {
        this.curve = new MonotonicCurveFit(positions, values);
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
