/*
 * Custom view that draws a ring of stacked progress arcs inside a centred square. The constructor
 * reads styled attributes and sets up the paints, and addItem appends an item and recomputes every
 * sweep angle. onSizeChanged works out the square's offset and the arc rectangle. onDraw then
 * paints the optional background disc, the full outer ring and the item arcs. arcBounds stays null
 * until onSizeChanged has run.
 */
package pl.renrovel.jatrax_kt_mobile.helpers.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;


import java.util.ArrayList;

import pl.renrovel.atrax_kt_mobile.R;
import androidx.core.content.ContextCompat;

public class CircleProgress extends View {

  public int diameter;
  public RectF arcBounds;
  public int offsetX;
  public int offsetY;
  public int startAngle = -90;
  public int itemsLineWidth;
  public boolean shadowEnabled;
  public ArrayList<ProgressItem> items;
  public Paint backgroundPaint;
  public Paint progressPaint;
  public Paint outerCirclePaint;

  /**
   * Sweep angles in degrees, matched to items by index; only addItem rebuilds them.
   */
  public ArrayList<Float> angles;

  public CircleProgress(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgress, 0, 0);

    // Attributes are read by index: 1 line width (default 25 px), 0 background colour, 2 shadow
    // flag, 3 outer ring colour.
    int lineWidth = a.getDimensionPixelSize(1, 25);
    setItemsLineWidth(lineWidth);

    int backgroundColor = a.getColor(0, Color.WHITE);
    // White counts as unset: no background paint is created, so onDraw draws no disc.
    if(backgroundColor != Color.WHITE) {
      setBackgroundColor(backgroundColor);
    }

    shadowEnabled = a.getBoolean(2, false);
    items = new ArrayList<ProgressItem>();
    angles = new ArrayList<Float>();

    progressPaint = new Paint();
    progressPaint.setStyle(Paint.Style.STROKE);
    progressPaint.setStrokeWidth(lineWidth);
    progressPaint.setAntiAlias(true);

    outerCirclePaint = new Paint();
    outerCirclePaint.setColor(ContextCompat.getColor(context, R.color.OrdersProgress));
    outerCirclePaint.setStyle(Paint.Style.STROKE);
    outerCirclePaint.setStrokeWidth(lineWidth);
    outerCirclePaint.setAntiAlias(true);

    int outerColor = a.getColor(3, Color.WHITE);
    if(outerColor != Color.WHITE) {
      setOuterCircleBackgroundColor(outerColor);
    }
    if (shadowEnabled) {
      int color = ContextCompat.getColor(context, R.color.green);
      // blend green 42% towards white for the shadow ring
      float v = 0.42f;
      float r = Color.red(color);
      float g = Color.green(color);
      float b = Color.blue(color);
      float k = 1-v;
      // Each channel c becomes 0.58*c + 0.42*255; e.g. c=0 gives 107 and c=100 gives 165, a
      // lighter green with unchanged alpha.
      int darkerHunderedGreen = Color.argb(Color.alpha(color), (int) ((k * r / 255.0f + v) * 255.0f), (int)(
          (k * g / 255.0f + v) * 255.0f), (int) ((k * b / 255.0f + v) * 255.0f));
      // Both shadow items start at percent 0, so their sweeps stay 0 until angles are rebuilt by a
      // later addItem.
      addItem(new ProgressItem(darkerHunderedGreen));

      int green = ContextCompat.getColor(context, R.color.green);
      ProgressItem item = new ProgressItem(green);
      addItem(item);
    }
  }

  public final void addItem(ProgressItem item) {
    items.add(item);
    angles.clear();
    for (int i = 0; i < items.size(); i++) {
      // E.g. percent 25 gives 90 degrees; changing percent afterwards has no effect until addItem
      // runs again.
      float angle = 360f * items.get(i).percent / 100f;
      angles.add(angle);
    }

    this.invalidate();
  }

  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    canvas.translate(offsetX, offsetY);

    if (backgroundPaint != null) {
      canvas.drawCircle(arcBounds.centerX(), arcBounds.centerY(), arcBounds.width() / 2, backgroundPaint);
    }

    canvas.drawArc(arcBounds, startAngle, 360f, false, outerCirclePaint);

    if (items.size() > 0) {
      int n = items.size();
      // Iterates in reverse so items[0] is painted last and lies on top where arcs overlap; every
      // arc starts at startAngle.
      for (int i = n - 1; i >= 0; i--) {
        progressPaint.setColor(items.get(i).color);
        canvas.drawArc(arcBounds, startAngle, angles.get(i), false, progressPaint);
      }
    }
  }

  @Override
  public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);

    int h = getMeasuredHeight();
    int w = getMeasuredWidth();

    // E.g. 300x500 px gives diameter 300, offsetX 0 and offsetY 100, centring the square
    // vertically.
    diameter = Math.min(getMeasuredWidth(), getMeasuredHeight());

    int maxSize = Math.max(getMeasuredWidth(), getMeasuredHeight());

    if (w <= h) {
      offsetX = 0;
      offsetY = (maxSize - diameter) / 2;
    } else {
      offsetX = (maxSize - diameter) / 2;
      offsetY = 0;
    }

    int offset = itemsLineWidth;
    // Inset by the line width so the stroke, centred on the arc path, stays in the square;
    // diameter 300 and width 25 give 25..275.
    arcBounds = new RectF(offset, offset, diameter - offset, diameter - offset);
  }

  public void setAngleOffset(int angleOffset) {
    // Takes effect only on the next redraw, since no invalidate is issued.
    this.startAngle = angleOffset;
  }

  /**
   * Overrides View's method, so the colour fills only the drawn disc, not the view's own
   * background.
   */
  @Override public void setBackgroundColor(int backgroundColor) {
    setBackgroundColor_noInvalidate(backgroundColor);
    this.invalidate();
  }

  public void setBackgroundColor_noInvalidate(int backgroundColor) {
    backgroundPaint = new Paint();
    backgroundPaint.setColor(backgroundColor);
  }

  public void setItemsLineWidth(int itemsLineWidth) {
    // Non-positive widths fall back to 2 px; the paints' stroke widths are untouched and the new
    // inset applies from the next onSizeChanged.
    if (itemsLineWidth <= 0) {
      itemsLineWidth = 2;
    }
    this.itemsLineWidth = itemsLineWidth;
    this.invalidate();
  }

  public void setOuterCircleBackgroundColor(int color) {
    outerCirclePaint.setColor(color);
    this.invalidate();
  }

  public final class ProgressItem {
    public int color;
    /**
     * Share of a full turn: 100 maps to 360 degrees.
     */
    public float percent = 0f;

    public ProgressItem(int color) {
      this.color = color;
    }
  }
}
