/*
 * Bridges Java to the smart_cropper native library. loadLibrary must return true before nativeScan
 * or nativeCrop is called, because these native methods are bound only once the library is loaded.
 * Scanning fills a caller-supplied Point array, and cropping uses those points on a source bitmap.
 */
package pl.renrovel.jatrax_kt_mobile.helpers.paperDetect;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;

import app.ui.LogFiles;

public class PaperDetect {
    /**
     * Loads the smart_cropper native library (API 21 and above only).
     */
    public static boolean loadLibrary() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                System.loadLibrary("smart_cropper");
                return true;
            } catch (Exception e) {
                LogFiles.logMessage("(PaperDetect:loadLibrary() error ) ", e);
                return false;
            } catch (UnsatisfiedLinkError e) {
                LogFiles.logMessage("(PaperDetect:loadLibrary() error ) ", e);
                return false;
            }
        }
        return false;
    }

    public static native void nativeScan(Bitmap src, Point[] pointsOut, boolean fast);

    public static native void nativeCrop(Bitmap src, Point dst[], Bitmap testBitmap);

}
