/*
 * State is the bitmap plus four corner Points in bitmap pixels. setImageToCrop seeds the corners
 * from PaperDetect.nativeScan or from the full bitmap bounds. onDraw maps them through the image
 * matrix plus padding to draw the mask, frame and handles. Touch picks the nearest handle on DOWN,
 * moves it on MOVE and releases it on UP or CANCEL. getCroppedImage sizes an output bitmap that
 * PaperDetect.nativeCrop fills.
 */
package pl.renrovel.jatrax_kt_mobile.model.smartCropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import pl.renrovel.jatrax_kt_mobile.helpers.paperDetect.PaperDetect;

/**
 * The image view of the crop screen: shows the photo with a four-corner crop frame the user drags
 * into place. The frame starts at the paper edges found by the native smart_cropper scan (or at
 * the photo's corners), and getCroppedImage cuts the framed quadrilateral out as a flat image.
 * Corners are kept in bitmap coordinates in the order top left, top right, bottom right, bottom
 * left.
 */
public class CropImageView extends AppCompatImageView {

    /**
     * Null with no bitmap. Once set, every reader indexes it 0 to 3, so it must hold four non-null
     * Points, which isCropValid checks.
     */
    public Point[] mCropPoints;
    public Bitmap mBitmap;

    // index of the corner being dragged, -1 when none
    public int mDraggedCorner = -1;

    public final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path mFramePath = new Path();
    public final Path mMaskPath = new Path();
    public final float mDensity;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Turns dp sizes into pixels: at a density of 2.0 the line is 4 px wide, the handles have
        // an 16 px radius and the touch radius is 48 px.
        mDensity = getResources().getDisplayMetrics().density;
        setScaleType(ScaleType.FIT_CENTER);
        mLinePaint.setColor(Color.rgb(0, 255, 255));
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2 * mDensity);
        mCornerPaint.setColor(Color.WHITE);
        mCornerPaint.setStyle(Paint.Style.FILL);
        mMaskPaint.setColor(Color.argb(0x66, 0, 0, 0));
        mMaskPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Shows the bitmap and places the frame on the paper edges the native scan finds; when the
     * scan finds no usable quadrilateral the frame covers the whole bitmap.
     */
    public void setImageToCrop(Bitmap bitmap) {
        mBitmap = bitmap;
        setImageBitmap(bitmap);
        if (bitmap == null) {
            mCropPoints = null;
            invalidate();
            return;
        }
        // Slots still null after the scan make isCropValid fail, and the frame then falls back to
        // the full bitmap.
        Point[] scanned = new Point[4];
        PaperDetect.nativeScan(bitmap, scanned, true);
        mCropPoints = isCropValid(scanned) ? scanned : getFullImagePoints(bitmap);
        invalidate();
    }

    public Point[] getFullImagePoints(Bitmap bitmap) {
        // Width - 1 and height - 1 are the last valid pixel indices: a 100 x 50 bitmap gives
        // (0,0), (99,0), (99,49) and (0,49).
        int right = bitmap.getWidth() - 1;
        int bottom = bitmap.getHeight() - 1;
        return new Point[]{new Point(0, 0), new Point(right, 0), new Point(right, bottom), new Point(0, bottom)};
    }

    /**
     * True when there are exactly four corners and none is missing.
     */
    public boolean isCropValid(Point[] points) {
        if (points == null || points.length != 4) {
            return false;
        }
        for (Point point : points) {
            if (point == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Which side of the line from lineStart to lineEnd the point lies on: the sign of the cross
     * product of (lineEnd - lineStart) and (point - lineStart); 0 when the three are on one line.
     */
    public long crossProduct(Point lineStart, Point lineEnd, Point point) {
        return crossProductAt(lineStart, lineEnd, point.x, point.y);
    }

    public long crossProductAt(Point lineStart, Point lineEnd, int x, int y) {
        return (long) (lineEnd.x - lineStart.x) * (y - lineStart.y) - (long) (lineEnd.y - lineStart.y) * (x - lineStart.x);
    }

    /**
     * Cuts the framed quadrilateral out of the bitmap and straightens it. The output is as wide as
     * the longer of the top and bottom edges and as high as the longer of the left and right
     * edges.
     */
    public Bitmap getCroppedImage() {
        if (mBitmap == null) {
            throw new IllegalArgumentException("no image to crop");
        }
        if (!isCropValid(mCropPoints)) {
            throw new IllegalArgumentException("crop points are not valid");
        }
        Point topLeft = mCropPoints[0];
        Point topRight = mCropPoints[1];
        Point bottomRight = mCropPoints[2];
        Point bottomLeft = mCropPoints[3];
        // Example: corners (0,0), (300,0), (310,400), (0,400) give top and bottom edges of 300 and
        // 310, so the width is 310. The side edges are 400 and about 400.1, which truncates to a
        // height of 400.
        int width = (int) Math.max(distance(topLeft, topRight), distance(bottomLeft, bottomRight));
        int height = (int) Math.max(distance(topLeft, bottomLeft), distance(topRight, bottomRight));
        // The int cast truncates, so corners that coincide or lie less than a pixel apart give 0.
        // They are refused here, before createBitmap, which rejects zero sizes.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("crop area is empty");
        }
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        PaperDetect.nativeCrop(mBitmap, mCropPoints, cropped);
        return cropped;
    }

    public static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * The matrix from bitmap coordinates to view coordinates, padding included.
     */
    public Matrix getBitmapToViewMatrix() {
        // Copied because getImageMatrix returns the view's own matrix, which postTranslate must
        // not alter. The image matrix excludes padding, so the padding is added here.
        Matrix matrix = new Matrix(getImageMatrix());
        matrix.postTranslate(getPaddingLeft(), getPaddingTop());
        return matrix;
    }

    public float[] getViewPoints() {
        float[] points = new float[8];
        for (int i = 0; i < 4; i++) {
            points[i * 2] = mCropPoints[i].x;
            points[i * 2 + 1] = mCropPoints[i].y;
        }
        getBitmapToViewMatrix().mapPoints(points);
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || !isCropValid(mCropPoints)) {
            return;
        }
        float[] points = getViewPoints();
        mFramePath.reset();
        mFramePath.moveTo(points[0], points[1]);
        for (int i = 1; i < 4; i++) {
            mFramePath.lineTo(points[i * 2], points[i * 2 + 1]);
        }
        mFramePath.close();
        // darken everything outside the frame
        mMaskPath.reset();
        // EVEN_ODD fills only the area covered once by the view rectangle and the frame, so the
        // inside of the frame stays clear while everything outside is darkened.
        mMaskPath.setFillType(Path.FillType.EVEN_ODD);
        mMaskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mMaskPath.addPath(mFramePath);
        canvas.drawPath(mMaskPath, mMaskPaint);
        canvas.drawPath(mFramePath, mLinePaint);
        float radius = 8 * mDensity;
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(points[i * 2], points[i * 2 + 1], radius, mCornerPaint);
            canvas.drawCircle(points[i * 2], points[i * 2 + 1], radius, mLinePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a valid frame, touches get plain ImageView handling.
        if (mBitmap == null || !isCropValid(mCropPoints)) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDraggedCorner = findCorner(event.getX(), event.getY());
                // A DOWN away from every handle leaves mDraggedCorner at -1, so the MOVE and UP of
                // that gesture also fall through.
                if (mDraggedCorner < 0) {
                    return super.onTouchEvent(event);
                }
                // Keeps a scrolling parent from taking over the gesture while a corner is dragged;
                // this is undone on UP or CANCEL.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDraggedCorner < 0) {
                    return super.onTouchEvent(event);
                }
                moveCorner(mDraggedCorner, event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDraggedCorner < 0) {
                    return super.onTouchEvent(event);
                }
                mDraggedCorner = -1;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The corner nearest to the touch, if it lies within the touch radius (24 dp), else -1.
     */
    public int findCorner(float x, float y) {
        float[] points = getViewPoints();
        float touchRadius = 24 * mDensity;
        int nearest = -1;
        double nearestDistance = touchRadius;
        for (int i = 0; i < 4; i++) {
            double d = Math.hypot(points[i * 2] - x, points[i * 2 + 1] - y);
            // Starting at the touch radius and using <= keeps only handles within reach, and on a
            // tie the later index wins. At density 2, handles 30 px and 40 px from the touch give
            // the first one, while a handle 50 px away is out of reach.
            if (d <= nearestDistance) {
                nearestDistance = d;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * Moves a corner to the touched view position, converted to bitmap coordinates and kept
     * inside the bitmap.
     */
    public void moveCorner(int corner, float x, float y) {
        Matrix inverse = new Matrix();
        // If the matrix cannot be inverted there is no bitmap position for the touch, so the
        // corner stays where it is.
        if (!getBitmapToViewMatrix().invert(inverse)) {
            return;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        // Clamped to 0 .. size - 1 before rounding: on a 100 px wide bitmap, a touch mapping to x
        // = -5.3 gives 0 and one mapping to 120.7 gives 99.
        int bitmapX = Math.round(Math.max(0, Math.min(point[0], mBitmap.getWidth() - 1)));
        int bitmapY = Math.round(Math.max(0, Math.min(point[1], mBitmap.getHeight() - 1)));
        // Mutates the Point already held in mCropPoints, so the array stored by setImageToCrop
        // changes in place.
        mCropPoints[corner].set(bitmapX, bitmapY);
    }
}
