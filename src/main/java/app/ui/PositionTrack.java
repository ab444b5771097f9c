/*
 * Keeps a list of position samples sorted in ascending order, with a period array kept parallel to
 * it. addSample finds each sample's slot by binary search, grows both arrays by one, and shifts
 * the tail so the pair lands in order.
 */
package app.ui;

import androidx.constraintlayout.core.motion.utils.MonotonicCurveFit;

import java.util.Arrays;

public final class PositionTrack {
    public double[] tempPositions;
    public int count;
    public MonotonicCurveFit segment;
    public float[] periods;
    public double[] positions;

    public PositionTrack() {
        count = 0;
        periods = new float[count];
        positions = new double[count];
    }

    @Override
    public final String toString() {
        return StringUtils.newStringBuilder("pos =").append(Arrays.toString(positions)).append(" period=").append(Arrays.toString(periods)).toString();
    }

    public final void addSample(double position, float period) {
        int i;
        int n = periods.length + 1;
        int index = Arrays.binarySearch(positions, position);
        if (index < 0) {
            // A miss returns -(insertionPoint)-1. With positions [1.0, 3.0], adding 2.0 returns
            // -2, so i = 1, and the result is [1.0, 2.0, 3.0]. An equal value goes in at the
            // matched index, ahead of the existing entry.
            i = -index - 1;
        } else {
            i = index;
        }
        // copyOf appends a zero slot at the end. The arraycopy below then moves the n-i-1 entries
        // from i onward into it.
        positions = Arrays.copyOf(positions, n);
        periods = Arrays.copyOf(periods, n);
        tempPositions = new double[n];
        // Shift the tail right to open the sorted insertion slot
        System.arraycopy(positions, i, positions, i + 1, (n - i) - 1);
        System.arraycopy(periods, i, periods, i + 1, (n - i) - 1);
        positions[i] = position;
        periods[i] = period;
    }
}
