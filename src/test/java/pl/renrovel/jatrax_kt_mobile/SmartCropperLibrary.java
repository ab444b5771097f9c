/*
 * Robolectric shadow that routes PaperDetect's two native methods through SmartCropper. Each
 * method copies the source bitmap's pixels into an int array and hands them, with the size, to
 * scan or crop. The result goes back into the caller's Point array or output bitmap.
 */
package pl.renrovel.jatrax_kt_mobile;

import android.graphics.Bitmap;
import android.graphics.Point;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import pl.renrovel.jatrax_kt_mobile.helpers.paperDetect.PaperDetect;
import standin.smartcropper.SmartCropper;

/**
 * The native smart_cropper library for Robolectric: PaperDetect's native methods are carried out by
 * the pure-Java stand-in (stubs/smart-cropper) on the bitmaps' pixels. PaperDetect.loadLibrary
 * stays the code's own: under Robolectric System.loadLibrary in a shadowed class loads nothing and
 * returns. Use it in the test's {@code @Config(shadows = ...)}.
 */
@Implements(PaperDetect.class)
public class SmartCropperLibrary
{
    @Implementation
    protected static void nativeScan(Bitmap src, Point[] pointsOut, boolean fast)
    {
        // Corners come back flat as x0,y0,x1,y1 and so on, two ints per point.
        int[] corners = SmartCropper.scan(pixels(src), src.getWidth(), src.getHeight());
        // No paper found: the corners stay unset, as the library leaves them.
        if (corners == null)
            return;
        // At most four points are written, fewer if the caller's array is shorter; for example
        // corners[6] and corners[7] become pointsOut[3].
        for (int i = 0; i < 4 && i < pointsOut.length; i++)
            pointsOut[i] = new Point(corners[i * 2], corners[i * 2 + 1]);
    }

    @Implementation
    protected static void nativeCrop(Bitmap src, Point[] points, Bitmap out)
    {
        // The points are flattened in the same x,y order scan returns, so points must hold at
        // least four entries.
        int[] corners = new int[8];
        for (int i = 0; i < 4; i++)
        {
            corners[i * 2] = points[i].x;
            corners[i * 2 + 1] = points[i].y;
        }
        // The output bitmap's own size sets the crop size, and the whole buffer then replaces its
        // pixels row by row.
        int[] cropped = new int[out.getWidth() * out.getHeight()];
        SmartCropper.crop(pixels(src), src.getWidth(), src.getHeight(), corners, cropped, out.getWidth(), out.getHeight());
        out.setPixels(cropped, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
    }

    private static int[] pixels(Bitmap bitmap)
    {
        // One int per pixel, row by row with a stride equal to the width, so a 40x30 bitmap gives
        // 1200 values.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}
