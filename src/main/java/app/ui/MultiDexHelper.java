package app.ui;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Installs the secondary dex files of the APK (classes2.dex, classes3.dex, ...) into the app's
 * class loader for MultiDexApplication. A VM that loads them itself (ART, Dalvik 2.1 and later)
 * needs nothing; on an older Dalvik (API 19/20) each one is extracted into
 * code_cache/secondary-dexes and appended to the class loader's dex elements.
 */
public final class MultiDexHelper {

    public static volatile boolean installed;

    public static synchronized void install(Context context, File sourceApk, File dataDir) throws IOException,
            NoSuchFieldException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (installed) {
            return;
        }
        if (isVmMultidexCapable(System.getProperty("java.vm.version"))) {
            installed = true;
            return;
        }
        File dexDir = new File(new File(dataDir, "code_cache"), "secondary-dexes");
        if (!dexDir.isDirectory() && !dexDir.mkdirs()) {
            throw new IOException("Failed to create dex directory " + dexDir.getPath());
        }
        ArrayList<File> files = new ArrayList<>();
        try (ZipFile apk = new ZipFile(sourceApk)) {
            for (int i = 2; ; i++) {
                ZipEntry dex = apk.getEntry("classes" + i + ".dex");
                if (dex == null) {
                    break;
                }
                // Each dex goes into a zip of its own as "classes.dex", the form DexFile loads.
                File extracted = new File(dexDir, sourceApk.getName() + ".classes" + i + ".zip");
                try (InputStream in = apk.getInputStream(dex);
                     ZipOutputStream out = new ZipOutputStream(new FileOutputStream(extracted))) {
                    ZipEntry entry = new ZipEntry("classes.dex");
                    entry.setTime(dex.getTime());
                    out.putNextEntry(entry);
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    out.closeEntry();
                }
                files.add(extracted);
            }
        }
        if (!files.isEmpty()) {
            // BaseDexClassLoader.pathList.dexElements gets the new elements appended.
            ClassLoader loader = context.getClassLoader();
            Object pathList = findField(loader, "pathList").get(loader);
            ArrayList<IOException> suppressed = new ArrayList<>();
            Method makeDexElements = findMethod(pathList, "makeDexElements", ArrayList.class, File.class, ArrayList.class);
            Object[] added = (Object[]) makeDexElements.invoke(pathList, files, dexDir, suppressed);
            Field elementsField = findField(pathList, "dexElements");
            Object[] original = (Object[]) elementsField.get(pathList);
            Object[] combined = (Object[]) Array.newInstance(original.getClass().getComponentType(), original.length + added.length);
            System.arraycopy(original, 0, combined, 0, original.length);
            System.arraycopy(added, 0, combined, original.length, added.length);
            elementsField.set(pathList, combined);
            if (!suppressed.isEmpty()) {
                throw suppressed.get(0);
            }
        }
        installed = true;
    }

    // Dalvik 2.1 and later (and every ART) load all classesN.dex of the APK themselves.
    public static boolean isVmMultidexCapable(String vmVersion) {
        if (vmVersion == null) {
            return false;
        }
        String[] parts = vmVersion.split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1].replaceAll("\\D.*", "")) : 0;
            return major > 2 || (major == 2 && minor >= 1);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static Field findField(Object instance, String name) throws NoSuchFieldException {
        for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name + " not found in " + instance.getClass());
    }

    public static Method findMethod(Object instance, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(name + " not found in " + instance.getClass());
    }
}
