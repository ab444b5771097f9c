package app.ui;

import android.os.Build;
import android.widget.EdgeEffect;

/**
 * Helper for calling {@link EdgeEffect} APIs which were not available on all
 * platform SDK versions.
 */
public final class EdgeEffectHelper {
    /**
     * Version-safe way of calling
     * {@link EdgeEffect#onPull(float, float)} on an EdgeEffect.
     */
    public static void pullEdgeEffect(EdgeEffect edgeEffect, float deltaDistance,
            float displacement) {
        // The two-argument onPull only exists from API 21; older versions drop the displacement.
        if (Build.VERSION.SDK_INT >= 21) {
            edgeEffect.onPull(deltaDistance, displacement);
        } else {
            edgeEffect.onPull(deltaDistance);
        }
    }
}
