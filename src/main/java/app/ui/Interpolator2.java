/*
 * Interpolator2 picks an interpolator from a mode number and sample points, and every subclass
 * fills caller-supplied arrays for a given position. ConstantInterpolator keeps a single sample
 * and ignores the position it is asked about.
 */
package app.ui;

public abstract class Interpolator2 {
    /**
     * Mode 0 gives ArrayInterpolator, mode 2 gives ConstantInterpolator from the first point, and
     * any other mode gives MultiValueInterpolator. For example, mode 0 with a one-element dArr
     * still yields a constant.
     */
    public static Interpolator2 create(int i, double[] dArr, double[][] dArr2) {
        // A single point is always treated as a constant
        if (dArr.length == 1) i = 2;
        if (i == 0) return new ArrayInterpolator(dArr, dArr2);
        if (i != 2) return new MultiValueInterpolator(dArr, dArr2);
        return new ConstantInterpolator(dArr[0], dArr2[0]);
    }

    public abstract void getFloatValues(double d, float[] fArr);

    public abstract void getValues(double d, double[] dArr);

    public abstract void zeroOut(double d, double[] dArr);

    public abstract double valueAt(double d);

    public static final class ConstantInterpolator extends Interpolator2 {
        public double value;
        public double[] values;

        public ConstantInterpolator(double d, double[] dArr) {
            this.value = d;
            this.values = dArr;
        }

        @Override
        public final void getValues(double d, double[] dArr) {
            // The destination must hold at least values.length entries.
            System.arraycopy(this.values, 0, dArr, 0, this.values.length);
        }

        @Override
        public final void getFloatValues(double d, float[] fArr) {
            for (int i = 0; i < this.values.length; i++) {
                fArr[i] = (float) this.values[i];
            }
        }

        @Override
        public final void zeroOut(double d, double[] dArr) {
            // Only the first values.length entries are zeroed; the rest of dArr is left as it was.
            for (int i = 0; i < this.values.length; i++) {
                dArr[i] = 0.0d;
            }
        }

        @Override
        public final double valueAt(double d) {
            // Returns the first stored value, not the value field.
            return this.values[0];
        }
    }
}
