/*
 * Rating bar that, once measured, widens itself to fit its star tiles. The constructor applies the
 * rating bar style and passes the attributes to a progress-bar helper, whose sample tile bitmap
 * then sets the measured width, while the height stays whatever the superclass measured.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RatingBar;
import pl.renrovel.atrax_kt_mobile.R;

public final class ScaledRatingBar extends RatingBar {

  public final AppCompatProgressBarHelper renderer;

  public ScaledRatingBar(Context context, AttributeSet attrs) {
    super(context, attrs, R.attr.ratingBarStyle);
    ThemeUtils.checkAppCompatTheme(this, getContext());

    renderer = new AppCompatProgressBarHelper(this);
    renderer.loadFromAttributes(attrs, R.attr.ratingBarStyle);
  }

  @Override
  public final synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    Bitmap sample = renderer.getSampleTile();
    // Without a tile, the superclass measurement is kept unchanged.
    if (sample == null) {
      return;
    }
    // width fits one sample tile per star
    int width = resolveSizeAndState(sample.getWidth() * getNumStars(), widthMeasureSpec, 0);
    int height = getMeasuredHeight();
    setMeasuredDimension(width, height);
  }
}
