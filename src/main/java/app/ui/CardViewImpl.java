package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * Every per-card call takes the card's delegate, so one implementation can serve many cards.
 */
public interface CardViewImpl {

  /**
   * Receives the starting color, radius and elevations for one card.
   */
  void initialize(CardViewDelegate cardView, Context context,
                  ColorStateList backgroundColor, float radius,
                  float elevation, float maxElevation);

  void setMaxElevation(CardViewDelegate cardView, float maxElevation);

  float getMaxElevation(CardViewDelegate cardView);

  float getMinWidth(CardViewDelegate cardView);

  float getMinHeight(CardViewDelegate cardView);

  void setBackgroundColor(CardViewDelegate cardView, ColorStateList color);

  ColorStateList getBackgroundColor(CardViewDelegate cardView);

  /**
   * Takes no card, so it acts on the implementation as a whole.
   */
  void initStatic();

  void setRadius(CardViewDelegate cardView, float radius);

  float getRadius(CardViewDelegate cardView);

  void setElevation(CardViewDelegate cardView, float elevation);

  float getElevation(CardViewDelegate cardView);

  void updatePadding(CardViewDelegate cardView);

  void setCompatPadding(CardViewDelegate cardView);

  void refreshPadding(CardViewDelegate cardView);

}
