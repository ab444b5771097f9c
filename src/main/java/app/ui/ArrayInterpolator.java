/*
 * Adapts a library CurveFit to the Interpolator2 interface by forwarding every query to it. The
 * value methods read positions on the curve, and zeroOut reads slopes. The curve is set once in
 * the constructor and never replaced, so all calls read the same curve.
 */
package app.ui;

import androidx.constraintlayout.core.motion.utils.CurveFit;
import androidx.constraintlayout.core.motion.utils.MonotonicCurveFit;

/**
 * Mode 0 (spline) curve of Interpolator2.create: a monotonic spline through the points, computed by
 * the library's MonotonicCurveFit. Other curves of the library plug in through the second
 * constructor.
 */
public class ArrayInterpolator extends Interpolator2 {
    public final CurveFit curve;

    public ArrayInterpolator(double[] positions, double[][] values) {
        // MonotonicCurveFit takes one row of values for each entry in positions, and positions are
        // the curve's parameter values.
        this(new MonotonicCurveFit(positions, values));
    }

    public ArrayInterpolator(CurveFit curve) {
        this.curve = curve;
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
        // getPos with component index 0 returns only the first component and fills no array.
        return this.curve.getPos(d, 0);
    }
}
