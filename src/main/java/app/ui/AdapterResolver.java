/*
 * Decides, once per observer class, whether lifecycle callbacks go through generated adapter
 * constructors or reflection, and memoizes the answer in three static maps. computeKind first
 * checks kindCache, then looks for a generated adapter class by name, then scans the class's own
 * methods for OnLifecycleEvent, and finally recurses into LifecycleObserver superclasses and
 * interfaces to merge their constructor lists. newAdapterInstance then builds an adapter from one
 * of the constructors stored in constructorCache.
 */
package app.ui;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Determines how lifecycle callbacks of an observer class are dispatched and caches the result per class.
 * Kind 1 means reflective dispatch; kind 2 means generated adapter constructors, stored in constructorCache.
 */
public final class AdapterResolver {
    /**
     * All three caches are keyed by observer class, and this class never removes an entry.
     */
    public static HashMap kindCache = new HashMap();
    public static HashMap constructorCache = new HashMap();
    public static HashMap lifecycleMethodsCache = new HashMap();

    /**
     * Returns 1 or 2 and caches the answer in kindCache on every path that returns normally, so
     * repeated calls for one class do the lookup work only once.
     */
    public static int computeKind(Class<?> cls) {
        Constructor declaredConstructor;
        Integer num = (Integer) kindCache.get(cls);
        if (num != null) {
            return num.intValue();
        }
        int kind = 1;
        // getCanonicalName is null for anonymous and local classes, so those skip every lookup and
        // stay kind 1.
        if (cls.getCanonicalName() != null) {
            try {
                Package pkg = cls.getPackage();
                String canonicalName = cls.getCanonicalName();
                String name = pkg != null ? pkg.getName() : "";
                if (!name.isEmpty()) {
                    // For class a.b.Outer.Inner in package a.b, this strips "a.b." and leaves
                    // "Outer.Inner".
                    canonicalName = canonicalName.substring(name.length() + 1);
                }
                // Continuing the example, "Outer.Inner" becomes "Outer_Inner_LifecycleAdapter" and
                // then "a.b.Outer_Inner_LifecycleAdapter".
                String adapterName = toAdapterName(canonicalName);
                if (!name.isEmpty()) {
                    adapterName = name + "." + adapterName;
                }
                Class<?> adapterClass = Class.forName(adapterName);
                // The adapter must declare a constructor taking the observer class itself; an
                // adapter class without one ends in a RuntimeException rather than a fallback.
                declaredConstructor = adapterClass.getDeclaredConstructor(cls);
                if (!declaredConstructor.isAccessible()) {
                    declaredConstructor.setAccessible(true);
                }
            } catch (ClassNotFoundException unused) {
                // A missing adapter class is not an error; it just sends resolution to the
                // annotation scan below.
                declaredConstructor = null;
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
            if (declaredConstructor != null) {
                constructorCache.put(cls, Collections.singletonList(declaredConstructor));
                kind = 2;
            } else {
                HashMap infoCache = lifecycleMethodsCache;
                Boolean cached = (Boolean) infoCache.get(cls);
                boolean hasLifecycleMethods;
                if (cached == null) {
                    Method[] declaredMethods;
                    try {
                        declaredMethods = cls.getDeclaredMethods();
                    } catch (NoClassDefFoundError e) {
                        throw new IllegalArgumentException("The observer class has some methods that use newer APIs which are not available in the current OS version. Lifecycles cannot access even other methods so you should make sure that your observer classes only access framework classes that are available in your min API level OR use lifecycle:compiler annotation processor.", e);
                    }
                    hasLifecycleMethods = false;
                    for (Method method : declaredMethods) {
                        if (method.getAnnotation(OnLifecycleEvent.class) != null) {
                            infoCache.put(cls, Boolean.TRUE);
                            hasLifecycleMethods = true;
                            break;
                        }
                    }
                    // The negative result is stored here; a positive result was stored in the
                    // loop.
                    if (!hasLifecycleMethods) {
                        infoCache.put(cls, Boolean.FALSE);
                    }
                } else {
                    hasLifecycleMethods = cached;
                }
                // A class with its own annotated methods stays kind 1; only a class without them
                // can inherit adapters from its ancestors.
                if (!hasLifecycleMethods) {
                    Class superclass = cls.getSuperclass();
                    List list = null;
                    if (superclass == null || !LifecycleObserver.class.isAssignableFrom(superclass)) {
                        superclass = null;
                    }
                    if (superclass != null) {
                        // Any observer ancestor that needs reflection forces reflection for this
                        // class too, and that result is cached before the early return.
                        if (computeKind(superclass) == 1) {
                            kindCache.put(cls, 1);
                            return 1;
                        }
                        // The superclass is kind 2 here, so its constructorCache entry exists; it
                        // is copied so that appending interface constructors leaves the
                        // superclass's cached list unchanged.
                        list = new ArrayList((Collection) constructorCache.get(superclass));
                    }
                    for (Class interfaceClass : cls.getInterfaces()) {
                        if ((interfaceClass != null && LifecycleObserver.class.isAssignableFrom(interfaceClass) ? interfaceClass : null) != null) {
                            if (computeKind(interfaceClass) == 1) {
                                kindCache.put(cls, 1);
                                return 1;
                            }
                            if (list == null) {
                                list = new ArrayList();
                            }
                            // Constructors accumulate in order: superclass first, then each
                            // observer interface in getInterfaces order.
                            list.addAll((Collection) constructorCache.get(interfaceClass));
                        }
                    }
                    // No LifecycleObserver ancestor means nothing to combine, so the class stays kind
                    // 1.
                    if (list != null) {
                        constructorCache.put(cls, list);
                        kind = 2;
                    }
                }
            }
        }
        kindCache.put(cls, kind);
        return kind;
    }

    public static String toAdapterName(String name) {
        return name.replace(".", "_") + "_LifecycleAdapter";
    }

    /**
     * Passes the observer as the single constructor argument and wraps each checked reflection
     * exception in a RuntimeException.
     */
    public static GeneratedAdapter newAdapterInstance(Constructor<? extends GeneratedAdapter> constructor, Object obj) {
        try {
            return constructor.newInstance(obj);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
