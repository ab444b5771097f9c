package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RatingBar;

public final class ScaledRatingBar extends RatingBar {

  public final RatingRenderer renderer;

  public ScaledRatingBar(Context context, AttributeSet attrs) {
    super(context, attrs, ThemeAttrs.ratingBarStyle);
    RatingBarHelper.attach(this, getContext());

    renderer = new RatingRenderer(this);
    renderer.init(attrs, ThemeAttrs.ratingBarStyle);
  }

  @Override
  public final synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    Bitmap sample = renderer.sampleBitmap;
    // Until the renderer has a sample bitmap, the size measured by RatingBar is kept.
    if (sample == null) {
      return;
    }
    // width fits one sample tile per star
    int width = resolveSizeAndState(sample.getWidth() * getNumStars(), widthMeasureSpec, 0);
    // Only the width is replaced. For example, a 24px tile and 5 stars request 120px, which the
    // spec may then limit.
    int height = getMeasuredHeight();
    setMeasuredDimension(width, height);
  }
}
