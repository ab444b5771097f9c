/*
 * Gives read and write access to a named float on any object through two abstract methods, and can
 * wrap a platform FloatProperty.
 */
package app.ui;

import android.util.FloatProperty;

public abstract class FloatPropertyCompat<T> {
    public final String mPropertyName;

    public FloatPropertyCompat(String string) {
        this.mPropertyName = string;
    }


    public abstract float getValue(T object);


    public abstract void setValue(T object, float f);


    /**
     * Copies the platform property's name and forwards both calls. get returns a boxed Float, so a
     * null result throws NullPointerException when unboxed.
     */
    public static <T> FloatPropertyCompat<T> createFloatPropertyCompat(final FloatProperty<T> floatProperty) {
        return new FloatPropertyCompat<T>(floatProperty.getName()){

            @Override
            public final float getValue(T object) {
                return ((Float)floatProperty.get(object)).floatValue();
            }

            @Override
            public final void setValue(T object, float f) {
                floatProperty.setValue(object, f);
            }
        };
    }
}
