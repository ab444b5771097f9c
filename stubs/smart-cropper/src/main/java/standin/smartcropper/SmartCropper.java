package standin.smartcropper;

import java.util.ArrayDeque;

/**
 * Stand-in for the native smart_cropper library (PaperDetect.nativeScan / nativeCrop), which
 * can't be had here. Plain Java over ARGB pixel arrays:
 * <ul>
 * <li>{@link #scan}: finds a sheet of paper lying on a darker background. The pixels' luminance is
 * split into dark and bright with Otsu's threshold, the largest 4-connected bright region is taken
 * as the paper, and its corners are the region's extreme points along the diagonals (top left:
 * least x + y, top right: greatest x - y, bottom right: greatest x + y, bottom left: least
 * x - y).</li>
 * <li>{@link #crop}: straightens the quadrilateral with the perspective transform that maps the
 * output rectangle onto it, sampling the source bilinearly.</li>
 * </ul>
 */
public final class SmartCropper
{
    /** A region smaller than this share of the picture (1/N) is not taken for a sheet. */
    private static final int MIN_AREA_DIVISOR = 50;

    private SmartCropper()
    {
    }

    /**
     * The paper's corners as {x0, y0, ..., x3, y3} in the order top left, top right, bottom right,
     * bottom left, or null when the picture shows no bright region apart from a dark background.
     */
    public static int[] scan(int[] argb, int width, int height)
    {
        int[] luma = new int[argb.length];
        int[] histogram = new int[256];
        for (int i = 0; i < argb.length; i++)
        {
            int p = argb[i];
            luma[i] = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
            histogram[luma[i]]++;
        }
        int threshold = otsu(histogram, argb.length);
        if (threshold < 0)
            return null;

        // Largest 4-connected region brighter than the threshold.
        int[] label = new int[argb.length];
        int bestLabel = 0;
        int bestSize = 0;
        int next = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < argb.length; start++)
        {
            if (luma[start] <= threshold || label[start] != 0)
                continue;
            next++;
            int size = 0;
            label[start] = next;
            queue.add(start);
            while (!queue.isEmpty())
            {
                int i = queue.poll();
                size++;
                int x = i % width;
                int y = i / width;
                if (x > 0) visit(i - 1, next, threshold, luma, label, queue);
                if (x < width - 1) visit(i + 1, next, threshold, luma, label, queue);
                if (y > 0) visit(i - width, next, threshold, luma, label, queue);
                if (y < height - 1) visit(i + width, next, threshold, luma, label, queue);
            }
            if (size > bestSize)
            {
                bestSize = size;
                bestLabel = next;
            }
        }
        if (bestSize * MIN_AREA_DIVISOR < argb.length)
            return null;

        int[] corners = new int[8];
        long minSum = Long.MAX_VALUE, maxSum = Long.MIN_VALUE, minDiff = Long.MAX_VALUE, maxDiff = Long.MIN_VALUE;
        for (int i = 0; i < argb.length; i++)
        {
            if (label[i] != bestLabel)
                continue;
            int x = i % width;
            int y = i / width;
            if (x + y < minSum) { minSum = x + y; corners[0] = x; corners[1] = y; }
            if (x - y > maxDiff) { maxDiff = x - y; corners[2] = x; corners[3] = y; }
            if (x + y > maxSum) { maxSum = x + y; corners[4] = x; corners[5] = y; }
            if (x - y < minDiff) { minDiff = x - y; corners[6] = x; corners[7] = y; }
        }
        return corners;
    }

    private static void visit(int i, int region, int threshold, int[] luma, int[] label, ArrayDeque<Integer> queue)
    {
        if (label[i] == 0 && luma[i] > threshold)
        {
            label[i] = region;
            queue.add(i);
        }
    }

    /** Otsu's threshold of the histogram; -1 when all pixels have one luminance. */
    static int otsu(int[] histogram, int total)
    {
        long sumAll = 0;
        for (int i = 0; i < 256; i++)
            sumAll += (long) i * histogram[i];
        long sumDark = 0;
        int dark = 0;
        double best = -1;
        int threshold = -1;
        for (int t = 0; t < 255; t++)
        {
            dark += histogram[t];
            sumDark += (long) t * histogram[t];
            int bright = total - dark;
            if (dark == 0 || bright == 0)
                continue;
            double meanDark = (double) sumDark / dark;
            double meanBright = (double) (sumAll - sumDark) / bright;
            double between = (double) dark * bright * (meanDark - meanBright) * (meanDark - meanBright);
            if (between > best)
            {
                best = between;
                threshold = t;
            }
        }
        return threshold;
    }

    /**
     * Fills dst (dstWidth x dstHeight) with the quadrilateral of src given by corners ({x0, y0,
     * ..., x3, y3}: top left, top right, bottom right, bottom left) straightened to a rectangle.
     */
    public static void crop(int[] src, int srcWidth, int srcHeight, int[] corners, int[] dst, int dstWidth, int dstHeight)
    {
        double[] h = squareToQuad(corners);
        for (int row = 0; row < dstHeight; row++)
        {
            double v = dstHeight == 1 ? 0 : (double) row / (dstHeight - 1);
            for (int col = 0; col < dstWidth; col++)
            {
                double u = dstWidth == 1 ? 0 : (double) col / (dstWidth - 1);
                double w = h[6] * u + h[7] * v + 1;
                double x = (h[0] * u + h[1] * v + h[2]) / w;
                double y = (h[3] * u + h[4] * v + h[5]) / w;
                dst[row * dstWidth + col] = sample(src, srcWidth, srcHeight, x, y);
            }
        }
    }

    /**
     * The projective map of the unit square onto the quadrilateral, as {a, b, c, d, e, f, g, h}
     * with x = (a u + b v + c) / (g u + h v + 1) and y = (d u + e v + f) / (g u + h v + 1).
     */
    static double[] squareToQuad(int[] q)
    {
        double x0 = q[0], y0 = q[1], x1 = q[2], y1 = q[3], x2 = q[4], y2 = q[5], x3 = q[6], y3 = q[7];
        double dx3 = x0 - x1 + x2 - x3;
        double dy3 = y0 - y1 + y2 - y3;
        if (dx3 == 0 && dy3 == 0)
            return new double[]{x1 - x0, x3 - x0, x0, y1 - y0, y3 - y0, y0, 0, 0};
        double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
        double det = dx1 * dy2 - dx2 * dy1;
        double g = (dx3 * dy2 - dx2 * dy3) / det;
        double h = (dx1 * dy3 - dx3 * dy1) / det;
        return new double[]{x1 - x0 + g * x1, x3 - x0 + h * x3, x0, y1 - y0 + g * y1, y3 - y0 + h * y3, y0, g, h};
    }

    /** The source's colour at (x, y), interpolated between the four nearest pixels. */
    private static int sample(int[] src, int width, int height, double x, double y)
    {
        x = Math.max(0, Math.min(width - 1, x));
        y = Math.max(0, Math.min(height - 1, y));
        int x0 = (int) x, y0 = (int) y;
        int x1 = Math.min(x0 + 1, width - 1), y1 = Math.min(y0 + 1, height - 1);
        double fx = x - x0, fy = y - y0;
        int p00 = src[y0 * width + x0], p10 = src[y0 * width + x1], p01 = src[y1 * width + x0], p11 = src[y1 * width + x1];
        int out = 0;
        for (int shift = 0; shift <= 24; shift += 8)
        {
            double top = ((p00 >>> shift) & 0xff) * (1 - fx) + ((p10 >>> shift) & 0xff) * fx;
            double bottom = ((p01 >>> shift) & 0xff) * (1 - fx) + ((p11 >>> shift) & 0xff) * fx;
            out |= ((int) Math.round(top * (1 - fy) + bottom * fy) & 0xff) << shift;
        }
        return out;
    }
}
