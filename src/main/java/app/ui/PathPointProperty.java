package app.ui;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.util.Property;

/**
 * A {@link Property} that maps a fraction of a path's length, via a {@link PathMeasure},
 * to the point at that distance and applies it to a {@link PointF} property.
 */
public final class PathPointProperty<T> extends Property<T, Float> {
    public final PathMeasure pathMeasure;
    public final float pathLength;
    public final Property<T, PointF> sourceProperty;
    public final float[] position = new float[2];
    public final PointF point = new PointF();

    public float currentValue;

    public PathPointProperty(Property<T, PointF> sourceProperty, Path path) {
        super(Float.class, sourceProperty.getName());

        this.sourceProperty = sourceProperty;
        this.pathMeasure = new PathMeasure(path, false);
        this.pathLength = pathMeasure.getLength();
    }

    @Override
    public Float get(T object) {
        // Returns the last fraction set, not a value read from the target object.
        return currentValue;
    }

    @Override
    public void set(T object, Float value) {
        this.currentValue = value;
        // The fraction scales the path length, so 0.5 on a 200-long path gives the point at
        // distance 100. The same PointF is passed on every call.
        pathMeasure.getPosTan(pathLength * value, position, null);
        point.x = position[0];
        point.y = position[1];
        sourceProperty.set(object, point);
    }
}
