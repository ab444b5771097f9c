/*
 * Holds parallel color and position arrays for a gradient, where entry i of each array describes
 * the same stop.
 */
package app.ui;

import java.util.List;

public final class ColorStops {
    public final int[] colors;
    public final float[] positions;

    public ColorStops(int startColor, int endColor) {
    colors = new int[]{startColor, endColor};
    positions = new float[]{0.0f, 1.0f};
    }

    /**
     * Three colors get positions 0, 0.5 and 1, so the middle color sits halfway.
     */
    public ColorStops(int startColor, int midColor, int endColor) {
        this.colors = new int[]{startColor, midColor, endColor};
        this.positions = new float[]{0.0f, .5f, 1.0f};
    }

    /**
     * Array sizes follow colorList, so positionList needs at least as many entries or get throws;
     * extra positions are ignored, and null elements fail on unboxing.
     */
    public ColorStops(List<Integer> colorList, List<Float> positionList) {
        this.colors = new int[colorList.size()];
        this.positions = new float[colorList.size()];
        for (int i = 0; i < colorList.size(); i++) {
            colors[i] = colorList.get(i);
            positions[i] = positionList.get(i);
        }
    }
}
