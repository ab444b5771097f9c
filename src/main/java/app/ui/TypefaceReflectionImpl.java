/*
 * Typeface compat implementation that reaches the Typeface method createFromFamiliesWithDefault by
 * reflection and calls it with a single font family.
 */
package app.ui;

import android.graphics.Typeface;

import androidx.core.graphics.TypefaceCompatApi26Impl;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class TypefaceReflectionImpl extends TypefaceCompatApi26Impl {
    @Override
    public Method obtainCreateFromFamiliesWithDefaultMethod(Class<?> familyArrayClass)
            throws NoSuchMethodException {
        // A one-element array is made only to obtain the array class for the method signature.
        final Object array = Array.newInstance(familyArrayClass, 1);
        final Method m = Typeface.class.getDeclaredMethod("createFromFamiliesWithDefault", array.getClass(),
                String.class, int.class, int.class);
        // The method is not public, so access must be enabled before invoking it.
        m.setAccessible(true);
        return m;
    }

    @Override
    public Typeface createFromFamiliesWithDefault(Object family)  {
        try {
            // mFontFamily is the family class set up by the parent; the single family is wrapped
            // in an array of it.
            final Object array = Array.newInstance(mFontFamily, 1);
            Array.set(array, 0, family);
            // The static method is invoked with null as receiver, "sans-serif" as the default name
            // and -1 for both int arguments.
            return (Typeface) mCreateFromFamiliesWithDefault.invoke(null, array, "sans-serif", -1, -1);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflective failures are rethrown unchecked, since this override declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }
}
